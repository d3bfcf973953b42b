/*
 * Runs the menu commands of the object modeller. Each extension gets its own instance, learns its
 * command word from its id, and dispatches execute to the Controller singleton by that word. Most
 * commands simply forward. Open, generate-from-XML and new view first ask the user through
 * dialogs, and remove-evidences runs through the editing domain as an undoable command. The undo
 * and redo instances also listen to the command stack so their enabled state tracks it.
 */
package ics.eaat.concretemodeller.controller.actions;

import ics.eaat.abstractmodeller.model.PrmClass;
import ics.eaat.abstractmodeller.model.ViewPoint;
import ics.eaat.concretemodeller.controller.Controller;
import ics.eaat.concretemodeller.model.IPrm;
import ics.eaat.concretemodeller.model.IPrmAttribute;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Hashtable;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.HandlerEvent;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListDialog;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * The default handler of every menu command but the toggle: the command's id names the Controller
 * job it runs. Undo and Redo follow the command stack.
 */
public class MenuCommandHandler extends AbstractHandler implements IExecutableExtension, CommandStackListener {

	/**
	 * Last segment of the extension's id, such as "undo" for an id ending in ".undo"; a word not
	 * matched below makes execute do nothing.
	 */
	private String command;

	@Override
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
		String id = config.getAttribute("id");
		command = id.substring(id.lastIndexOf('.') + 1);
		if (command.equals("undo") || command.equals("redo")) {
			// Only these two depend on the stack's state, so only they register as listeners.
			controller().getEditingDomain().addToCommandStackListener(this);
		}
	}

	private static Controller controller() {
		return Controller.getIntance(PlatformUI.getWorkbench());
	}

	@Override
	public boolean isEnabled() {
		if (command.equals("undo")) {
			return controller().getEditingDomain().canUnDo();
		} else if (command.equals("redo")) {
			return controller().getEditingDomain().canReDo();
		}
		return true;
	}

	@Override
	public void commandStackChanged(EventObject event) {
		// Marks the enabled state as changed, so the framework asks isEnabled again after each
		// undo, redo or executed command.
		fireHandlerChanged(new HandlerEvent(this, true, false));
	}

	@Override
	public Object execute(ExecutionEvent event) {
		Controller c = controller();
		if (command.equals("open")) {
			// A cancelled dialog gives null, and the current project stays open.
			String path = c.openDialog("Open", new String[] { "*.eaat;*.iEaat" });
			if (path != null) {
				c.clearAndOpenProject(new File(path));
			}
		} else if (command.equals("save")) {
			c.save();
		} else if (command.equals("saveAs")) {
			c.saveAs();
		} else if (command.equals("saveMetaModel")) {
			c.saveMetaModel();
		} else if (command.equals("refreshMetaModel")) {
			c.refreshMetaModel(true);
		} else if (command.equals("exportExcel")) {
			c.exportToExcel();
		} else if (command.equals("generateFromXml")) {
			String xml = c.openDialog("XML Data File", new String[] { "*.xml" });
			// The mapping dialog opens only if a data file was chosen; cancelling either dialog
			// ends the command.
			String mapping = xml == null ? null : c.openDialog("XML Mapping File", new String[] { "*.xml" });
			if (mapping != null) {
				try {
					c.generateModelByMapping(xml, mapping);
					// Invokes the handler that the workbench advisor registers as the command
					// stack listener, passing null for the event.
					c.CommandStackChangedhandler(null);
				} catch (Exception e) {
					Status status = new Status(IStatus.ERROR, "ics.eaat.concretemodeller.main", "Generate from XML: " + e.getMessage(), e);
					// Failures are only written to the log; no dialog is shown.
					StatusManager.getManager().handle(status, StatusManager.LOG);
				}
			}
		} else if (command.equals("clear")) {
			c.clear();
		} else if (command.equals("exit")) {
			c.getWorkbench().close();
		} else if (command.equals("undo")) {
			c.getEditingDomain().undo();
		} else if (command.equals("redo")) {
			c.getEditingDomain().redo();
		} else if (command.equals("newView")) {
			ArrayList<Object> choices = new ArrayList<Object>();
			choices.add("none");
			choices.addAll(IPrm.getIPrm().getMetaModel().getViewPoints());
			ListDialog dialog = new ListDialog(c.getShell());
			dialog.setTitle("New View");
			dialog.setMessage("Viewpoint of the new view:");
			dialog.setContentProvider(ArrayContentProvider.getInstance());
			dialog.setLabelProvider(new LabelProvider());
			dialog.setInput(choices);
			// The "none" entry is listed first and preselected; choosing it opens a view with a
			// null viewpoint.
			dialog.setInitialSelections(new Object[] { "none" });
			if (dialog.open() == Window.OK && dialog.getResult().length > 0) {
				Object choice = dialog.getResult()[0];
				c.addNewEditor(Controller.DEFAULT_EDITOR_ID, choice instanceof ViewPoint ? (ViewPoint) choice : null, null);
			}
		} else if (command.equals("calculate")) {
			c.calculate();
		} else if (command.equals("removeEvidences")) {
			c.getEditingDomain().executeCommand(new Command("Remove Evidences") {
				// Filled by execute with each cleared attribute and its previous evidence, which
				// undo writes back.
				private Hashtable<IPrmAttribute, String> removed;

				@Override
				public void execute() {
					// GEF's default redo calls execute again, which refills this map with the
					// evidences removed at that point.
					removed = c.removePOCLEvidences();
					c.setSaved(false);
				}

				@Override
				public void undo() {
					for (IPrmAttribute attribute : removed.keySet()) {
						IPrm.getIPrm().setEvidence(attribute, removed.get(attribute));
					}
					c.setSaved(false);
				}
			});
		} else if (command.equals("statistics")) {
			Hashtable<PrmClass, Integer> byClass = c.getTotalObjectsByPrmClass();
			ArrayList<PrmClass> classes = new ArrayList<PrmClass>(byClass.keySet());
			// PrmClass sorts by name, so the per-class lines come out alphabetically: "Objects: 3"
			// followed by "    Host: 2" and then "    User: 1".
			Collections.sort(classes);
			String text = "Objects: " + c.getTotalObjects() + "\n";
			for (PrmClass prmClass : classes) {
				text += "    " + prmClass.getName() + ": " + byClass.get(prmClass) + "\n";
			}
			text += "Relations: " + c.getTotalNumberOfNonDerivedRelations() + "\nDerived relations: "
					+ c.getTotalNumberOfDerivedRelations();
			MessageDialog.openInformation(c.getShell(), "Statistics", text);
		}
		return null;
	}
}
