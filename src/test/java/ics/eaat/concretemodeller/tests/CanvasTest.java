/*
 * Exercises canvas editors created through the Controller on the sample project; before each test
 * the sample is reopened and one System object is made. The helpers reach an editor's context menu
 * by firing SWT Show on it and Selection on one item. This lets tests read the menu texts and run
 * actions without a mouse. The checks cover which classes a view admits, connecting, hiding and
 * undoing references, close and restore, influence views, template editors and evidence edits.
 */
package ics.eaat.concretemodeller.tests;

import static org.junit.Assert.*;

import ics.eaat.abstractcanvas.CanvasBase;
import ics.eaat.abstractcanvas.CanvasEditor;
import ics.eaat.abstractcanvas.CanvasView;
import ics.eaat.abstractmodeller.model.ViewPoint;
import ics.eaat.concretemodeller.controller.ConcreteCanvasBase;
import ics.eaat.concretemodeller.controller.Controller;
import ics.eaat.concretemodeller.controller.TemplateEditorInput;
import ics.eaat.concretemodeller.model.IAssociation;
import ics.eaat.concretemodeller.model.IPrm;
import ics.eaat.concretemodeller.model.IPrmAttribute;
import ics.eaat.concretemodeller.model.IPrmClass;
import ics.eaat.concretemodeller.model.ITemplate;

import java.nio.file.Files;
import java.util.ArrayList;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.IPropertySource;
import org.junit.Before;
import org.junit.Test;

/** The canvas editors through the Controller and their menus. */
public class CanvasTest {
	IPrm iprm = IPrm.getIPrm();
	Controller c;
	IPrmClass s;

	/** The sample with one object, System 1. */
	@Before
	public void openSample() {
		c = Controller.getIntance(PlatformUI.getWorkbench());
		c.clearAndOpenProject(ProjectFilesTest.SAMPLE);
		// System 1 exists in the model but is on no canvas; each test adds it where it needs it.
		s = iprm.createIPrmClass(ProjectFilesTest.cls("System"));
	}

	@Test
	public void newViewAddsOnlyAdmittedClasses() {
		// A view point limits the Add items to its classes, while a view with no view point offers
		// all four sample classes.
		ConcreteCanvasBase<?> infra = canvas(view(iprm.getViewPointByName("Infrastructure"), null));
		assertEquals("[Add Application, Add Database, Add Server, Add System]", menu(canvas(view(null, null)), null).toString());
		assertEquals("[Add Database, Add Server]", menu(infra, null).toString());
		run(infra, "Add Server");
		assertEquals("[Server 1]", infra.getObjects().toString());
		// Adding through the menu marks the project unsaved.
		assertFalse(c.isSaved());
	}

	@Test
	public void objectsConnectAlongAnAllowedSlotUndoably() {
		ConcreteCanvasBase<?> cb = canvas(view(null, null));
		cb.addObject(s);
		run(cb, "Add Application");
		// Index 1, because s was made first, in openSample.
		IPrmClass a = iprm.getIPrmClasses().get(1);
		select(cb, s);
		// s is a System, and a System is not offered as the target of its own runs slot.
		assertFalse(menu(cb, null).contains("Connect to " + s + " along runs"));
		run(cb, "Connect to " + a + " along runs");
		IAssociation runs = s.getLeafAssociations().get(0);
		assertSame(a, runs.getChildPort().getOwner());
		// Once the pair is connected, the same connection is no longer offered.
		assertFalse(menu(cb, null).contains("Connect to " + a + " along runs"));
		run(cb, "Hide reference runs (" + a + ")");
		assertTrue(cb.isReferenceHidden(runs));
		// One undo removes the association, and one redo restores it.
		c.getEditingDomain().undo();
		assertTrue(s.getLeafAssociations().isEmpty());
		c.getEditingDomain().redo();
		assertEquals(1, s.getLeafAssociations().size());
	}

	@Test
	public void closeAndRestoreKeepObjectsWhereTheyWere() throws Exception {
		CanvasView cv = view(null, null);
		ConcreteCanvasBase<?> cb = canvas(cv);
		IPrmClass a = iprm.createIPrmClass(ProjectFilesTest.cls("Application"));
		IAssociation runs = ProjectFilesTest.connect(s, a);
		cb.addObject(s);
		cb.addObject(a);
		cb.setObjectLocation(s, new Rectangle(120, 80, -1, -1));
		// The hidden reference and the location set above must both survive closing and restoring.
		cb.addToHiddenReferences(runs);
		c.closeView(cv);
		assertNull(cv.getCanvasBase());
		// The closed view still counts as holding s.
		assertEquals(1, c.findObjectInViews(s).size());
		c.restoreView(cv);
		assertTrue(canvas(cv).isReferenceHidden(runs));
		cv.synchronize();
		String xml = Files.readString(cv.getXmlDescriptor().save(Files.createTempDirectory("cv").toFile(), "cmxCanvas").toPath());
		// The saved XML keeps s at 120, 80 with width -1, as placed before the view was closed.
		assertTrue(xml, xml.contains("id=\"" + s.getId() + "\" width=\"-1\" x=\"120\" y=\"80\""));
	}

	@Test
	public void influenceViewShowsTheObjectReadOnly() {
		// Attribute index 1 is Secure, as the view name checked next confirms.
		CanvasView cv = c.addOCLInfluenceView(s.getIPrmAttributes().get(1));
		assertEquals("Influence System 1.Secure", cv.getName());
		assertEquals("[System 1, Auto generated view based upon System 1.Secure]", canvas(cv).getObjects().toString());
		select(canvas(cv), s);
		// On the read-only influence view, the selected object's menu offers only influence items,
		// one per attribute.
		assertEquals("[Show influence of Available, Show influence of Secure]", menu(canvas(cv), null).toString());
	}

	@Test
	public void templateEditorIsReused() {
		ITemplate t = new ITemplate("T");
		t.getComponents().add(s);
		iprm.addTemplate(t);
		ConcreteCanvasBase<?> cb = canvas(view(null, null));
		cb.addObject(t);
		select(cb, t);
		run(cb, "Open template");
		// Opening the same template a second time must reuse the editor already open, so exactly
		// one editor with that id is found.
		c.openTemplateEditor(t);
		IEditorReference[] open = c.getWorkbench().getActiveWorkbenchWindow().getActivePage().findEditors(null,
				TemplateEditorInput.EDITOR_ID, IWorkbenchPage.MATCH_ID);
		assertEquals(1, open.length);
		assertTrue(((CanvasBase<?>) open[0].getEditor(false)).containsObject(s));
	}

	@Test
	public void evidenceEditUndoesAndRedoesAndCalculatedValuesShow() {
		IPrmAttribute secure = s.getIPrmAttributes().get(1);
		IPropertySource properties = ((CanvasEditor<?>) view(null, null).getCanvasBase()).getPropertySource(s);
		properties.setPropertyValue(secure, "true");
		// The edit is applied asynchronously, so the event queue is pumped until it is empty
		// before the value is checked.
		while (Display.getCurrent().readAndDispatch()) {
		}
		assertEquals("true", secure.getContinuousEvidence());
		c.getEditingDomain().undo();
		// After undo, the property sheet shows an empty string for no evidence.
		assertEquals("", properties.getPropertyValue(secure));
		c.getEditingDomain().redo();
		assertEquals("true", secure.getContinuousEvidence());
		c.setPOCLDeterministicCalculation(true);
		c.calculate();
		// Descriptor index 3 reads the calculated values; a single deterministic value of 1 shows
		// as "mean 1.000 of 1 values".
		assertEquals("mean 1.000 of 1 values", properties.getPropertyValue(properties.getPropertyDescriptors()[3].getId()));
	}

	private CanvasView view(ViewPoint viewPoint, String name) {
		return c.addNewEditor(Controller.DEFAULT_EDITOR_ID, viewPoint, name);
	}

	private static ConcreteCanvasBase<?> canvas(CanvasView cv) {
		return (ConcreteCanvasBase<?>) cv.getCanvasBase();
	}

	private static void select(CanvasBase<?> cb, Object object) {
		((CanvasEditor<?>) cb).setSelection(new StructuredSelection(object));
	}

	/** The context menu's texts ("" for a separator); selects the item named run. */
	private static ArrayList<String> menu(CanvasBase<?> cb, String run) {
		Menu menu = ((CanvasEditor<?>) cb).getFigureCanvas().getMenu();
		// Firing Show runs the menu's listeners, which fill the items for the current selection,
		// as opening the menu would.
		menu.notifyListeners(SWT.Show, new Event());
		ArrayList<String> texts = new ArrayList<String>();
		for (MenuItem item : menu.getItems()) {
			texts.add(item.getText());
			if (item.getText().equals(run)) {
				// The loop keeps going after the matching item runs, so the full list of texts is
				// still returned.
				item.notifyListeners(SWT.Selection, new Event());
			}
		}
		return texts;
	}

	private static void run(CanvasBase<?> cb, String text) {
		// When the item is present, menu has already run it; otherwise the assertion fails with
		// the missing text as its message.
		assertTrue(text, menu(cb, text).contains(text));
	}
}
