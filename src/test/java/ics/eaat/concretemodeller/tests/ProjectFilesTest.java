package ics.eaat.concretemodeller.tests;

import static org.junit.Assert.*;

import abstractmodeller.view.canvas.PrmClassWidgetPersistance;
import concretemodeller.view.canvas.CanvasPersistance;
import concretemodeller.view.canvas.IPrmClassWidgetPersistance;
import ics.eaat.abstractcanvas.CanvasView;
import ics.eaat.abstractmodeller.model.*;
import ics.eaat.abstractnode.node.Node;
import ics.eaat.concretemodeller.controller.Controller;
import ics.eaat.concretemodeller.model.*;

import java.awt.Point;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.stream.Collectors;
import java.util.zip.*;

import jxl.*;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.PlatformUI;
import org.junit.*;

/** Issue 3: the File menu jobs through the Controller; TestController answers the file dialogs. */
public class ProjectFilesTest {
	static final File SAMPLES = new File("../../samples").getAbsoluteFile(); // run.sh runs in target/runtime
	static final File SAMPLE = new File(SAMPLES, "sample.eaat");
	IPrm iprm = IPrm.getIPrm();
	Controller c = Controller.getIntance(PlatformUI.getWorkbench());
	File dir;

	@Before
	public void openSample() throws IOException {
		dir = Files.createTempDirectory("files").toFile();
		c.clearAndOpenProject(SAMPLE);
	}

	@Test
	public void saveThenOpen() throws Exception {
		IPrmClass s = make("System"), a = make("Application"), v = make("Server");
		connect(s, a, "runs");
		connect(a, v, "hostedBy");
		iprm.setEvidence(att(s, "Secure"), "true");
		c.setPOCLConfigurations(500, 50, true, 0.01, "METROPOLIS_HASTINGS", 1, 1, 1, 0.2, false, false, false);
		c.addNewEditor(Controller.DEFAULT_EDITOR_ID, null, "Objects").getCanvasBase().addObject(s);
		File file = answer("p.iEaat");
		c.saveAs();
		c.clear();
		c.openProject(file);
		s = named(iprm.getIPrmClasses(), "System 1");
		assertEquals("true", att(s, "Secure").getContinuousEvidence());
		assertEquals("[Server 1]", s.getDerivedRelationValues().get(slot(s, "usesServers")).toString());
		assertEquals(500, iprm.getTotalSamples());
		assertEquals(IPrm.SamplingMethod.METROPOLIS_HASTINGS, iprm.getSamplingMethod());
		assertTrue(view(c.getEditors(), "Objects").contains(s));
		assertNotNull(view(c.getAbstractEditors(), "Class Model"));
	}

	@Test
	public void oldFormatIsConverted() throws Exception {
		IPrmClass s = make("System");
		iprm.setEvidence(att(s, "Secure"), "false");
		File cm = write("o.cmCanvas", new CanvasPersistance("Old view", "Old point", false, false, list(new IPrmClassWidgetPersistance(s.getId(), new Point(3, 4)))));
		File am = write("o.amCanvas", new abstractmodeller.view.canvas.CanvasPersistance("Old classes",
				list(new PrmClassWidgetPersistance(cls("System").getId(), new Point(5, 5), new ArrayList<Long>())), true, true, true));
		File old = zip("o.iEaat", write("o.iPrm", s), write("o.prm", iprm.getMetaModel()), cm, am);
		iprm.removeAllIPrmClasses();
		c.openProject(old);
		s = named(iprm.getIPrmClasses(), "System 1");
		assertSame(cls("System"), s.getPrmClass());
		assertEquals("false", att(s, "Secure").getContinuousEvidence());
		assertTrue(view(c.getEditors(), "Old view").contains(s));
		assertNotNull(view(c.getAbstractEditors(), "Old classes"));
		assertEquals(list(cls("System")), iprm.getViewPointByName("Old point").getPrmClasses());
	}

	@Test
	public void refreshOkRemovesDiscrepancies() throws Exception {
		for (boolean decompose : new boolean[] { true, false }) {
			c.clearAndOpenProject(SAMPLE);
			IPrmClass s = make("System"), a = make("Application"), d = make("Database");
			connect(s, a, "runs");
			iprm.setEvidence(att(a, "Patched"), "true");
			ITemplate t = new ITemplate("T");
			t.getComponents().addAll(list(d, s));
			iprm.addTemplate(t);
			refresh("OK", decompose);
			assertTrue(iprm.getTemplates().isEmpty());
			assertEquals(decompose ? list(s, a) : list(a), iprm.getIPrmClasses());
			if (decompose) {
				assertSame(a, s.getIPort(slot(s, "runs"), true).getAssociations().get(0).getChildPort().getOwner());
				assertEquals("[Application.Patched, Database]", iprm.getObsolete().toString());
				assertEquals(1, iprm.getMetaModelReplacementExceptions().size());
			}
		}
	}

	@Test
	public void refreshCancelLeavesAll() throws Exception {
		IPrmClass s = make("System"), d = make("Database");
		IPort runs = connect(s, make("Application"), "runs");
		IPrmAttribute backedUp = att(d, "BackedUp");
		MetaModel mm = iprm.getMetaModel();
		refresh("Cancel", true);
		assertSame(mm, iprm.getMetaModel());
		assertEquals(3, iprm.getIPrmClasses().size());
		assertSame(backedUp, att(d, "BackedUp"));
		assertSame(runs, s.getIPort(slot(s, "runs"), true));
		assertEquals(1, runs.getAssociations().size());
	}

	@Test
	public void xmlMappingMakesObjects() throws Exception {
		c.generateModelByMapping(new File(SAMPLES, "sample-data.xml").getPath(), new File(SAMPLES, "sample-mapping.xml").getPath());
		assertEquals(5, iprm.getIPrmClasses().size());
		IPrmClass shop = named(iprm.getIPrmClasses(), "Web shop");
		assertEquals("true", att(shop, "Secure").getContinuousEvidence());
		assertTrue(view(c.getEditors(), "XML Generated View").contains(shop));
		EObject e = c.getOCLConsole(shop);
		assertEquals("true", e.eGet(e.eClass().getEStructuralFeature("Secure")));
	}

	@Test
	public void excelHoldsARowPerAttribute() throws Exception {
		iprm.setEvidence(att(make("System"), "Secure"), "true");
		iprm.setPoclDeterministicCalculation(true);
		iprm.calculate("test");
		File xls = answer("v.xls");
		c.exportToExcel();
		Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
		assertEquals(c.getProjectName(), sheet.getName());
		assertEquals(3, sheet.getRows());
		assertEquals("Secure true", sheet.getCell(2, 2).getContents() + " " + sheet.getCell(3, 2).getContents());
		assertEquals(0.95, ((NumberCell) sheet.getCell(4, 1)).getValue(), 1e-9);
		assertEquals(1, ((NumberCell) sheet.getCell(4, 2)).getValue(), 0);
	}

	@Test
	public void clearKeepsTheClassModel() {
		make("Server");
		c.addNewEditor(Controller.DEFAULT_EDITOR_ID, null, "A");
		c.clear();
		assertTrue(iprm.getIPrmClasses().isEmpty());
		assertEquals(1, c.getEditors().size());
		assertEquals("View1", c.getEditors().get(0).getName());
		assertEquals("sample", iprm.getMetaFileName());
	}

	@Test
	public void saveMetaModelLandsInTheFolder() throws Exception {
		File file = answer("m.eaat");
		c.saveMetaModel();
		assertEquals("[m.eaat]", Arrays.toString(dir.list()));
		assertEquals(list("m.prm", "Class Model.amxCanvas"), new ZipFile(file).stream().map(ZipEntry::getName).collect(Collectors.toList()));
	}

	/** Refreshes to the sample class model less Database and Application.Patched, pressing a dialog button. */
	private void refresh(final String button, final boolean decompose) throws Exception {
		MetaModel mm = (MetaModel) Serializer.loadObjectsFromFile(write("r.prm", iprm.getMetaModel())).get(0);
		mm.getPrmClasses().remove(named(mm.getPrmClasses(), "Database"));
		PrmClass app = named(mm.getPrmClasses(), "Application");
		app.getAttributes().remove(named(app.getAttributes(), "Patched"));
		TestController.answers.add(zip("r.eaat", write("r.prm", mm)).getPath());
		final Display display = Display.getCurrent();
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getText().startsWith("Descripencies")) {
						press(shell, button, decompose);
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
		c.refreshMetaModel(true);
	}

	/** Sets the dialog's check box, then presses the button. */
	private static void press(Composite parent, String button, boolean check) {
		for (Control control : parent.getChildren()) {
			if (control.isDisposed()) {
				return;
			} else if (control instanceof Composite) {
				press((Composite) control, button, check);
			} else if (control instanceof Button && (control.getStyle() & SWT.CHECK) != 0) {
				((Button) control).setSelection(check);
			} else if (control instanceof Button && ((Button) control).getText().equals(button)) {
				control.notifyListeners(SWT.Selection, new Event());
			}
		}
	}

	private IPrmClass make(String className) {
		return iprm.createIPrmClass(cls(className));
	}

	private PrmClass cls(String name) {
		return named(iprm.getMetaModel().getPrmClasses(), name);
	}

	private static ReferenceSlot slot(IPrmClass object, String name) {
		return named(object.getPrmClass().getAllReferenceSlots(), name);
	}

	/** Returns the parent's port. */
	private IPort connect(IPrmClass parent, IPrmClass child, String slot) {
		IPort port = parent.getIPort(slot(parent, slot), true);
		iprm.createAssociation(port, child.getIPort(slot(parent, slot), false));
		return port;
	}

	private static IPrmAttribute att(IPrmClass object, String name) {
		return object.getIPrmAttribute(named(object.getPrmClass().getAllAttributes(), name));
	}

	private static <T extends Node> T named(ArrayList<T> list, String name) {
		return list.stream().filter(n -> n.getName().equals(name)).findFirst().orElse(null);
	}

	private static CanvasView view(ArrayList<CanvasView> views, String name) {
		return views.stream().filter(v -> v.getName().equals(name)).findFirst().orElse(null);
	}

	@SafeVarargs
	private static <T> ArrayList<T> list(T... items) {
		return new ArrayList<T>(Arrays.asList(items));
	}

	private File answer(String name) {
		TestController.answers.add(new File(dir, name).getPath());
		return new File(dir, name);
	}

	private File write(String name, Object... objects) throws Exception {
		File file = new File(dir, name);
		Serializer.saveObjectsToFile(list(objects), file);
		return file;
	}

	private File zip(String name, File... files) throws IOException {
		File file = new File(dir, name);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (File entry : files) {
			out.putNextEntry(new ZipEntry(entry.getName()));
			out.write(Files.readAllBytes(entry.toPath()));
		}
		out.close();
		return file;
	}
}
