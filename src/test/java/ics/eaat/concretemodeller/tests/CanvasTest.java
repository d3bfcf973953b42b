package ics.eaat.concretemodeller.tests;

import static org.junit.Assert.*;

import ics.eaat.abstractcanvas.CanvasBase;
import ics.eaat.abstractcanvas.CanvasEditor;
import ics.eaat.abstractcanvas.CanvasView;
import ics.eaat.abstractmodeller.model.*;
import ics.eaat.concretemodeller.controller.ConcreteCanvasBase;
import ics.eaat.concretemodeller.controller.Controller;
import ics.eaat.concretemodeller.controller.TemplateEditorInput;
import ics.eaat.concretemodeller.model.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;
import org.junit.Before;
import org.junit.Test;

/**
 * Issue 5: the canvas editors through the Controller and their context menus.
 */
public class CanvasTest {
	IPrm iprm = IPrm.getIPrm();
	Controller c;

	@Before
	public void openSample() {
		c = Controller.getIntance(PlatformUI.getWorkbench());
		c.clearAndOpenProject(new File("../../samples/sample.eaat").getAbsoluteFile());
	}

	@Test
	public void newViewAddsOnlyAdmittedClasses() {
		ConcreteCanvasBase<?> free = canvas(c.addNewEditor(Controller.DEFAULT_EDITOR_ID, null, "Free"));
		ConcreteCanvasBase<?> infra = canvas(c.addNewEditor(Controller.DEFAULT_EDITOR_ID, iprm.getViewPointByName("Infrastructure"), null));
		assertFalse(free.hasViewPoint());
		assertEquals("[Add Application, Add Database, Add Server, Add System]", menu(free).toString());
		assertTrue(infra.hasViewPoint());
		assertEquals("[Add Database, Add Server]", menu(infra).toString());
		assertFalse(infra.canAddInstanceOf(cls("System")));
		run(infra, "Add Server");
		IPrmClass server = iprm.getIPrmClasses().get(0);
		assertSame(cls("Server"), server.getPrmClass());
		assertEquals("[" + server + "]", infra.getObjects().toString());
		assertFalse(c.isSaved());
	}

	@Test
	public void objectsConnectAlongAnAllowedSlotUndoably() {
		ConcreteCanvasBase<?> cb = canvas(c.addNewEditor(Controller.DEFAULT_EDITOR_ID, null, "Free"));
		run(cb, "Add System");
		run(cb, "Add Application");
		IPrmClass s = iprm.getIPrmClassOfType(cls("System")).get(0), a = iprm.getIPrmClassOfType(cls("Application")).get(0);
		select(cb, s);
		assertFalse(menu(cb).contains("Connect to " + s + " along runs"));
		run(cb, "Connect to " + a + " along runs");
		IAssociation runs = s.getLeafAssociations().get(0);
		assertSame(a, runs.getChildPort().getOwner());
		assertFalse(menu(cb).contains("Connect to " + a + " along runs"));
		run(cb, "Hide reference runs (" + a + ")");
		assertTrue(cb.isReferenceHidden(runs));
		c.getEditingDomain().undo();
		assertTrue(s.getLeafAssociations().isEmpty());
		c.getEditingDomain().redo();
		assertEquals(1, s.getLeafAssociations().size());
	}

	@Test
	public void closeAndRestoreKeepObjectsWhereTheyWere() throws Exception {
		CanvasView cv = c.addNewEditor(Controller.DEFAULT_EDITOR_ID, null, "Kept");
		IPrmClass s = iprm.createIPrmClass(cls("System")), a = iprm.createIPrmClass(cls("Application"));
		ReferenceSlot slot = cls("System").getReferenceSlots().get(0);
		IAssociation runs = c.createAssociation(s.getIPort(slot, true), a.getIPort(slot, false));
		canvas(cv).addObject(s);
		canvas(cv).addObject(a);
		canvas(cv).setObjectLocation(s, new Rectangle(120, 80, -1, -1));
		canvas(cv).addToHiddenReferences(runs);
		c.closeView(cv);
		assertNull(cv.getCanvasBase());
		assertTrue(cv.contains(s));
		assertEquals(1, c.findObjectInViews(s).size());
		c.restoreView(cv);
		assertTrue(canvas(cv).isReferenceHidden(runs));
		cv.synchronize();
		String xml = new String(Files.readAllBytes(cv.getXmlDescriptor().save(Files.createTempDirectory("cv").toFile(), "cmxCanvas").toPath()));
		assertTrue(xml, xml.contains("id=\"" + s.getId() + "\" width=\"-1\" x=\"120\" y=\"80\""));
	}

	@Test
	public void saveAndOpenKeepViews() throws Exception {
		CanvasView cv = c.addNewEditor(Controller.DEFAULT_EDITOR_ID, iprm.getViewPointByName("Infrastructure"), "Infra");
		canvas(cv).addObject(iprm.createIPrmClass(cls("Server")));
		File file = new File(Files.createTempDirectory("cv").toFile(), "p.iEaat");
		TestController.answers.add(file.getPath());
		c.saveAs();
		c.clearAndOpenProject(file);
		ConcreteCanvasBase<?> infra = canvas(view("Infra"));
		assertTrue(infra.hasViewPoint());
		assertEquals("Server 1", infra.getObjects().get(0).toString());
		assertSame(iprm.getIPrmClasses().get(0), infra.getObjects().get(0));
		assertEquals("Class Model", c.getAbstractEditors().get(0).getName());
	}

	@Test
	public void influenceViewShowsTheObjectReadOnly() {
		IPrmClass s = iprm.createIPrmClass(cls("System"));
		CanvasView cv = c.addOCLInfluenceView(s.getIPrmAttributes().get(1));
		assertEquals("Influence System 1.Secure", cv.getName());
		ArrayList<Object> objects = canvas(cv).getObjects();
		assertEquals(2, objects.size());
		assertSame(s, objects.get(0));
		assertTrue(objects.get(1) instanceof TextNode);
		select(cv.getCanvasBase(), s);
		assertEquals("[Show influence of Available, Show influence of Secure]", menu(canvas(cv)).toString());
	}

	@Test
	public void templateEditorIsReused() {
		IPrmClass s = iprm.createIPrmClass(cls("System"));
		ITemplate t = new ITemplate("T");
		t.getComponents().add(s);
		iprm.addTemplate(t);
		ConcreteCanvasBase<?> cb = canvas(c.addNewEditor(Controller.DEFAULT_EDITOR_ID, null, "Free"));
		cb.addObject(t);
		select(cb, t);
		run(cb, "Open template");
		c.openTemplateEditor(t);
		int open = 0;
		for (IEditorReference ref : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences()) {
			if (ref.getEditor(false).getEditorInput() instanceof TemplateEditorInput) {
				open++;
				assertTrue(((CanvasBase<?>) ref.getEditor(false)).containsObject(s));
			}
		}
		assertEquals(1, open);
	}

	@Test
	public void evidenceEditUndoesAndRedoes() {
		ConcreteCanvasBase<?> cb = canvas(c.addNewEditor(Controller.DEFAULT_EDITOR_ID, null, "Free"));
		IPrmClass s = iprm.createIPrmClass(cls("System"));
		IPrmAttribute secure = s.getIPrmAttributes().get(1);
		((CanvasEditor<?>) cb).getPropertySource(s).setPropertyValue(secure, "true");
		assertEquals("true", secure.getContinuousEvidence());
		c.getEditingDomain().undo();
		assertTrue(secure.getContinuousEvidence() == null || secure.getContinuousEvidence().isEmpty());
		c.getEditingDomain().redo();
		assertEquals("true", secure.getContinuousEvidence());
	}

	private PrmClass cls(String name) {
		for (PrmClass prmClass : iprm.getPossibleIPrmsToCreate()) {
			if (prmClass.getName().equals(name)) {
				return prmClass;
			}
		}
		return null;
	}

	private CanvasView view(String name) {
		for (CanvasView cv : c.getEditors()) {
			if (cv.getName().equals(name)) {
				return cv;
			}
		}
		return null;
	}

	private static ConcreteCanvasBase<?> canvas(CanvasView cv) {
		return (ConcreteCanvasBase<?>) cv.getCanvasBase();
	}

	private static void select(CanvasBase<?> cb, Object object) {
		((CanvasEditor<?>) cb).setSelection(new org.eclipse.jface.viewers.StructuredSelection(object));
	}

	/** The texts of the canvas's context menu, as shown now. */
	private static ArrayList<String> menu(CanvasBase<?> cb) {
		Menu menu = ((CanvasEditor<?>) cb).getFigureCanvas().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		ArrayList<String> texts = new ArrayList<String>();
		for (MenuItem item : menu.getItems()) {
			if (!item.getText().isEmpty()) {
				texts.add(item.getText());
			}
		}
		return texts;
	}

	private static void run(CanvasBase<?> cb, String text) {
		assertTrue(text, menu(cb).contains(text));
		for (MenuItem item : ((CanvasEditor<?>) cb).getFigureCanvas().getMenu().getItems()) {
			if (item.getText().equals(text)) {
				item.notifyListeners(SWT.Selection, new Event());
			}
		}
	}
}
