package ics.eaat.concretemodeller.tests;

import static org.junit.Assert.*;

import ics.eaat.abstractcanvas.CanvasView;
import ics.eaat.concretemodeller.controller.Controller;
import ics.eaat.concretemodeller.model.IPrm;
import ics.eaat.concretemodeller.model.IPrmAttribute;
import ics.eaat.concretemodeller.views.ViewsList;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.commands.Command;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.Before;
import org.junit.Test;

/** Issue 6: the views list, Undo/Redo and the menus joined to their handlers. */
public class ViewsListTest {
	Controller c = Controller.getIntance(PlatformUI.getWorkbench());
	IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	ViewsList list;
	TreeViewer viewer;

	@Before
	public void openSample() throws Exception {
		c.clearAndOpenProject(new File("../../samples/sample.eaat").getAbsoluteFile());
		list = (ViewsList) page.showView(ViewsList.class.getName());
		viewer = (TreeViewer) list.getSite().getSelectionProvider();
	}

	private TreeItem item(String label) {
		TreeItem root = viewer.getTree().getItem(0);
		assertEquals(c.toString(), root.getText());
		for (TreeItem item : root.getItems()) {
			if (item.getText().equals(label)) {
				return item;
			}
		}
		return null;
	}

	@Test
	public void listFollowsAddRenameDelete() {
		CanvasView cv = c.addNewEditor(Controller.DEFAULT_EDITOR_ID, null, "A");
		assertNotNull(item("A"));
		assertTrue(list.rename(cv, "B"));
		assertEquals("B", cv.getXmlDescriptor().getName());
		assertNull(item("A"));
		assertNotNull(item("B"));
		c.deleteView(cv);
		assertNull(item("B"));
		assertNotNull(item("Class Model"));
	}

	@Test
	public void renameRefusedForTakenOrEmptyName() {
		c.addNewEditor(Controller.DEFAULT_EDITOR_ID, null, "A");
		CanvasView b = c.addNewEditor(Controller.DEFAULT_EDITOR_ID, null, "B");
		assertFalse(list.rename(b, "A"));
		assertFalse(list.rename(b, ""));
		assertEquals("B", b.getName());
		c.closeView(b);
		assertFalse(list.rename(b, "C"));
	}

	@Test
	public void doubleClickRestoresClosedClassModelView() {
		CanvasView cv = c.getAbstractEditors().get(0);
		assertNull(cv.getCanvasBase());
		TreeItem item = item("Class Model");
		assertNotEquals(viewer.getTree().getForeground(), item.getForeground(0));
		viewer.setSelection(new StructuredSelection(cv));
		Event event = new Event();
		event.item = item;
		viewer.getTree().notifyListeners(SWT.DefaultSelection, event);
		assertNotNull(cv.getCanvasBase());
		assertEquals(viewer.getTree().getForeground(), item("Class Model").getForeground(0));
		page.activate((IEditorPart) cv.getCanvasBase());
		assertSame(cv.getCanvasBase(), c.getSelectedPart().getPart(false));
		c.closeView(cv);
		assertNull(cv.getCanvasBase());
	}

	@Test
	public void removeEvidencesUndoRedoFollowTheStack() throws Exception {
		IPrm iprm = IPrm.getIPrm();
		IPrmAttribute attribute = iprm.createIPrmClass(iprm.getPossibleIPrmsToCreate().get(0)).getIPrmAttributes().get(0);
		iprm.setEvidence(attribute, "true");
		Command undo = command("undo"), redo = command("redo");
		int[] changes = { 0 };
		undo.addCommandListener(e -> changes[0] += e.isEnabledChanged() ? 1 : 0);
		assertFalse(undo.isEnabled());
		execute("removeEvidences");
		assertEquals("", value(attribute));
		assertTrue(undo.isEnabled());
		assertFalse(redo.isEnabled());
		assertTrue(changes[0] > 0);
		execute("undo");
		assertEquals("true", attribute.getContinuousEvidence());
		assertFalse(undo.isEnabled());
		assertTrue(redo.isEnabled());
		execute("redo");
		assertEquals("", value(attribute));
	}

	@Test
	public void everyMenuCommandHasAnEnabledHandler() {
		ArrayList<String> ids = new ArrayList<String>();
		for (IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.menus")) {
			for (IConfigurationElement menu : contribution.getChildren("menu")) {
				for (IConfigurationElement entry : menu.getChildren("command")) {
					ids.add(entry.getAttribute("commandId"));
				}
			}
		}
		assertEquals(16, ids.size());
		c.getEditingDomain().flush();
		for (String id : ids) {
			Command command = PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(id);
			assertTrue(id, command.isDefined() && command.isHandled());
			assertEquals(id, !id.endsWith(".undo") && !id.endsWith(".redo"), command.isEnabled());
		}
	}

	private Command command(String name) {
		return PlatformUI.getWorkbench().getService(ICommandService.class).getCommand("ics.eaat.concretemodeller.main." + name);
	}

	private void execute(String name) throws Exception {
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("ics.eaat.concretemodeller.main." + name, null);
	}

	private static String value(IPrmAttribute attribute) {
		return attribute.getContinuousEvidence() == null ? "" : attribute.getContinuousEvidence();
	}
}
