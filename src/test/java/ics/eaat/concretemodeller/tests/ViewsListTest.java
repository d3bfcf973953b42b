/*
 * Reopens the sample project before each test and drives the controller and the views list. The
 * tests add, rename and delete views, reopen a closed view by double-click, check that every menu
 * command is defined and handled, and check that Undo and Redo follow the command stack. The last
 * test checks that Open leaves no class created before it. Tree items are looked up by label under
 * the single root, whose text must equal the controller's toString.
 */
package ics.eaat.concretemodeller.tests;

import static org.junit.Assert.*;

import ics.eaat.abstractcanvas.CanvasView;
import ics.eaat.concretemodeller.controller.Controller;
import ics.eaat.concretemodeller.model.IPrm;
import ics.eaat.concretemodeller.model.IPrmAttribute;
import ics.eaat.concretemodeller.views.ViewsList;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.junit.Before;
import org.junit.Test;

/** The views list, Undo/Redo and the menus. */
public class ViewsListTest {
	Controller c = Controller.getIntance(PlatformUI.getWorkbench());
	ViewsList list;
	TreeViewer viewer;

	@Before
	public void openSample() throws Exception {
		c.clearAndOpenProject(ProjectFilesTest.SAMPLE);
		list = (ViewsList) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(ViewsList.class.getName());
		// The view's selection provider is the tree viewer that the tests select in and send
		// events to.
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
		// Only direct children of the root are searched; null means no child has that label.
		return null;
	}

	@Test
	public void listFollowsAddRenameDeleteAndRefusesATakenName() {
		c.addNewEditor(Controller.DEFAULT_EDITOR_ID, null, "A");
		CanvasView cv = c.addNewEditor(Controller.DEFAULT_EDITOR_ID, null, "B");
		// A rename onto a name another view already holds is refused and leaves B in the tree.
		assertFalse(list.rename(cv, "A"));
		assertNotNull(item("B"));
		assertTrue(list.rename(cv, "C"));
		assertEquals("C", cv.getXmlDescriptor().getName());
		assertNull(item("B"));
		assertNotNull(item("C"));
		c.deleteView(cv);
		assertNull(item("C"));
	}

	@Test
	public void doubleClickRestoresClosedClassModelView() {
		CanvasView cv = c.getAbstractEditors().get(0);
		assertNull(cv.getCanvasBase());
		// A closed view's item is drawn in a colour other than the tree's default.
		assertNotEquals(viewer.getTree().getForeground(), item("Class Model").getForeground(0));
		viewer.setSelection(new StructuredSelection(cv));
		// Selecting the view and firing DefaultSelection stands in for double-clicking its item.
		viewer.getTree().notifyListeners(SWT.DefaultSelection, new Event());
		assertNotNull(cv.getCanvasBase());
		assertEquals(viewer.getTree().getForeground(), item("Class Model").getForeground(0));
		list.getSite().getPage().activate((IEditorPart) cv.getCanvasBase());
		// The activated editor must become the controller's selected part.
		assertSame(cv.getCanvasBase(), c.getSelectedPart().getPart(false));
		c.closeView(cv);
		assertNull(cv.getCanvasBase());
		assertFalse(list.rename(cv, "C"));
		// The view is still selected, so the same event reopens it with the sample's objects.
		viewer.getTree().notifyListeners(SWT.DefaultSelection, new Event());
		assertEquals(5, cv.getCanvasBase().getObjects().size()); // the four classes and one label
	}

	@Test
	public void everyMenuCommandHasAHandlerAndUndoRedoFollowTheStack() throws Exception {
		// Flushing empties the command stack, so only Undo and Redo should be disabled below.
		c.getEditingDomain().flush();
		int count = 0;
		for (IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.menus")) {
			for (IConfigurationElement menu : contribution.getChildren("menu")) {
				for (IConfigurationElement entry : menu.getChildren("command")) {
					String id = entry.getAttribute("commandId");
					Command command = PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(id);
					assertTrue(id, command.isDefined() && command.isHandled());
					assertEquals(id, !id.endsWith(".undo") && !id.endsWith(".redo"), command.isEnabled());
					count++;
				}
			}
		}
		// Adding or removing a command in any menu contribution changes this count and fails the
		// test.
		assertEquals(16, count);
		IPrm iprm = IPrm.getIPrm();
		IPrmAttribute attribute = iprm.createIPrmClass(iprm.getPossibleIPrmsToCreate().get(0)).getIPrmAttributes().get(0);
		iprm.setEvidence(attribute, "true");
		Command undo = command("undo"), redo = command("redo");
		// A one-element array lets the lambda update the count even though captured locals must be
		// effectively final.
		int[] changes = { 0 };
		undo.addCommandListener(e -> changes[0] += e.isEnabledChanged() ? 1 : 0);
		command("removeEvidences").executeWithChecks(new ExecutionEvent());
		assertNull(attribute.getContinuousEvidence());
		assertTrue(undo.isEnabled());
		assertFalse(redo.isEnabled());
		assertTrue(changes[0] > 0);
		undo.executeWithChecks(new ExecutionEvent());
		assertEquals("true", attribute.getContinuousEvidence());
		// Undo is disabled after a single undo, so the removal was the only entry on the stack.
		assertFalse(undo.isEnabled());
		assertTrue(redo.isEnabled());
		redo.executeWithChecks(new ExecutionEvent());
		assertNull(attribute.getContinuousEvidence());
	}

	@Test
	public void openFromTheMenuLeavesNoOldObject() throws Exception {
		IPrm.getIPrm().createIPrmClass(ProjectFilesTest.cls("System"));
		// This path is what the open command's file dialog returns.
		TestController.answers.add(ProjectFilesTest.SAMPLE.getPath());
		command("open").executeWithChecks(new ExecutionEvent());
		assertTrue(IPrm.getIPrm().getIPrmClasses().isEmpty());
	}

	private Command command(String name) {
		// All the application's command ids share this prefix.
		return PlatformUI.getWorkbench().getService(ICommandService.class).getCommand("ics.eaat.concretemodeller.main." + name);
	}
}
