/*
 * Runs the File menu operations through the Controller against the sample project: save, clear and
 * open, conversion of an old zipped format, class-model refresh, XML mapping, Excel export, and
 * saving the class model. File dialogs are answered by adding paths to TestController.answers
 * before the call that opens them. Other dialogs are answered by pressLater, which polls the
 * display's shells on a timer and presses a button once the dialog shows. Each test starts from a
 * freshly opened sample and a new temporary folder.
 */
package ics.eaat.concretemodeller.tests;

import static org.junit.Assert.*;

import abstractmodeller.view.canvas.PrmClassWidgetPersistance;
import concretemodeller.view.canvas.CanvasPersistance;
import concretemodeller.view.canvas.IPrmClassWidgetPersistance;
import ics.eaat.abstractcanvas.CanvasView;
import ics.eaat.abstractmodeller.model.Attribute;
import ics.eaat.abstractmodeller.model.MetaModel;
import ics.eaat.abstractmodeller.model.PrmClass;
import ics.eaat.abstractmodeller.model.ReferenceSlot;
import ics.eaat.concretemodeller.controller.Controller;
import ics.eaat.concretemodeller.model.IAssociation;
import ics.eaat.concretemodeller.model.IPrm;
import ics.eaat.concretemodeller.model.IPrmAttribute;
import ics.eaat.concretemodeller.model.IPrmClass;
import ics.eaat.concretemodeller.model.ITemplate;

import java.awt.Point;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.Before;
import org.junit.Test;

/** The File menu jobs through the Controller; TestController answers the file dialogs. */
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

	/** Save As, then Clear (which keeps the class model and one empty view), then Open. */
	@Test
	public void saveClearOpen() throws Exception {
		IPrmClass s = make("System");
		connect(s, make("Application"));
		iprm.setEvidence(att(s, "Secure"), "true");
		iprm.setPoclDeterministicCalculation(true);
		c.addNewEditor(Controller.DEFAULT_EDITOR_ID, null, "East/West").getCanvasBase().addObject(s);
		File file = new File(answer("p.ieaat") + ".iEaat"); // the name does not end with ".iEaat" exactly
		c.saveAs();
		// Clear keeps the class model, so the meta file name is still the sample's.
		c.clear();
		assertTrue(iprm.getIPrmClasses().isEmpty());
		assertEquals(1, c.getEditors().size());
		assertEquals("View1", c.getEditors().get(0).getName());
		assertEquals("sample", iprm.getMetaFileName());
		c.openProject(file);
		s = named(iprm.getIPrmClasses(), "System 1");
		assertEquals("true", att(s, "Secure").getContinuousEvidence());
		assertEquals("Application 1", s.getLeafAssociations().get(0).getChildPort().getOwner().getName());
		assertTrue(iprm.isPoclDeterministicCalculation());
		assertTrue(named(c.getEditors(), "East/West").contains(s));
		assertNotNull(named(c.getAbstractEditors(), "Class Model"));
		// A project named with an upper-case extension must still open and then save back to that
		// same file.
		File upper = new File(dir, "P.IEAAT");
		file.renameTo(upper);
		c.openProject(upper);
		assertTrue(c.save() && upper.exists());
	}

	@Test
	public void oldFormatIsConverted() throws Exception {
		IPrmClass s = make("System");
		iprm.setEvidence(att(s, "Secure"), "false");
		// The old format is a zip with one serialized list per entry: the object, the class model,
		// a concrete canvas that carries a view point, and a class-model canvas.
		File old = zip("o.iEaat", "o.iPrm", s, "o.prm", iprm.getMetaModel(), "o.cmCanvas",
				new CanvasPersistance("Old view", "Old point", false, false, list(new IPrmClassWidgetPersistance(s.getId(), new Point(3, 4)))), "o.amCanvas",
				new abstractmodeller.view.canvas.CanvasPersistance("Old classes",
						list(new PrmClassWidgetPersistance(cls("System").getId(), new Point(5, 5), new ArrayList<Long>())), true, true, true));
		c.openProject(old);
		s = named(iprm.getIPrmClasses(), "System 1");
		// The converted object is bound to the very same System class instance as the current
		// sample.
		assertSame(cls("System"), s.getPrmClass());
		assertEquals("false", att(s, "Secure").getContinuousEvidence());
		assertTrue(named(c.getEditors(), "Old view").contains(s));
		assertNotNull(named(c.getAbstractEditors(), "Old classes"));
		assertEquals(list(cls("System")), iprm.getViewPointByName("Old point").getPrmClasses());
	}

	/** The sample class model replaces itself plus a class Extra and an attribute Application.New. */
	@Test
	public void refreshCancelLeavesAllOkRemovesDiscrepancies() throws Exception {
		// The loop runs twice. With the check boxes ticked, Cancel is tried first and then OK;
		// with them cleared, OK alone is used.
		for (boolean decompose : new boolean[] { true, false }) {
			c.clearAndOpenProject(SAMPLE);
			MetaModel mm = iprm.getMetaModel();
			// Neither Extra nor Application.New is in the sample file, so refreshing from the
			// sample finds both obsolete.
			mm.getPrmClasses().add(new PrmClass("Extra"));
			new Attribute("New", cls("Application"));
			IPrmClass s = make("System"), a = make("Application"), x = make("Extra");
			IAssociation runs = connect(s, a);
			IPrmAttribute added = att(a, "New");
			iprm.setEvidence(added, "true");
			ITemplate t = new ITemplate("T");
			t.getComponents().addAll(list(x, s));
			iprm.addTemplate(t);
			if (decompose) {
				// Cancel must leave the meta-model, the objects, the evidence and the ports
				// exactly as they were.
				refresh("Cancel", true);
				assertSame(mm, iprm.getMetaModel());
				assertEquals(list(s, a, x), iprm.getIPrmClasses());
				assertSame(added, att(a, "New"));
				assertSame(runs.getParentPort(), s.getIPort(runs.getReferenceSlot(), true));
			}
			refresh("OK", decompose);
			// In both runs, the template holding Extra 1 is removed.
			assertNull(iprm.getTemplateById(t.getId()));
			// With the boxes ticked, s and a survive with their link and Application.New becomes
			// obsolete. With the boxes cleared, only a remains.
			assertEquals(decompose ? list(s, a) : list(a), iprm.getIPrmClasses());
			if (decompose) {
				assertSame(a, s.getLeafAssociations().get(0).getChildPort().getOwner());
				assertEquals("[Application.New, Extra]", iprm.getObsolete().toString());
				assertEquals(1, iprm.getMetaModelReplacementExceptions().size());
			}
		}
	}

	@Test
	public void xmlMappingMakesObjects() throws Exception {
		// The sample data and mapping produce five objects, shown in a generated view, whose
		// evidence also appears on the OCL console object.
		c.generateModelByMapping(SAMPLES + "/sample-data.xml", SAMPLES + "/sample-mapping.xml");
		assertEquals(5, iprm.getIPrmClasses().size());
		IPrmClass shop = named(iprm.getIPrmClasses(), "Web shop");
		assertEquals("true", att(shop, "Secure").getContinuousEvidence());
		assertTrue(named(c.getEditors(), "XML Generated View").contains(shop));
		EObject e = c.getOCLConsole(shop);
		// In the OCL object, evidence is a feature named after the attribute, holding the evidence
		// text.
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
		// There are three rows: a header, then one per attribute of the single System object.
		// Column 4 holds the calculated value: 0.95 in the first attribute row, and 1 for Secure,
		// whose evidence is true.
		assertEquals(3, sheet.getRows());
		assertEquals("Secure true", sheet.getCell(2, 2).getContents() + " " + sheet.getCell(3, 2).getContents());
		assertEquals(0.95, ((NumberCell) sheet.getCell(4, 1)).getValue(), 1e-9);
		assertEquals(1, ((NumberCell) sheet.getCell(4, 2)).getValue(), 0);
	}

	@Test
	public void saveMetaModelLandsInTheFolder() throws Exception {
		File file = answer("m.eaat");
		c.saveMetaModel();
		// The chosen folder receives only the saved file; the zip holds the class model and its
		// class-model canvas.
		assertEquals("[m.eaat]", Arrays.toString(dir.list()));
		assertEquals("[m.prm, Class Model.amxCanvas]", Collections.list(new ZipFile(file).entries()).toString());
	}

	private void refresh(String button, boolean decompose) {
		// The refresh first asks for a class-model file, answered with the sample path, and the
		// press is then scheduled for the dialog that follows.
		TestController.answers.add(SAMPLE.getPath());
		// The title must match exactly as spelled here, since shells are matched with startsWith.
		pressLater("Descripencies", button, decompose);
		c.refreshMetaModel(true);
	}

	/** Once a shell titled so shows, sets its check boxes to check and presses its button. */
	static void pressLater(String title, String button, boolean check) {
		Display display = Display.getCurrent();
		// The timer is scheduled before the blocking call. It fires from the modal dialog's own
		// event loop and re-arms every 100 ms until a matching shell shows the button.
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getText().startsWith(title) && press(shell, button, check)) {
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
	}

	/**
	 * Depth first, in child order. Only check boxes met before the button are set, and it returns
	 * true at the first button with that text.
	 */
	private static boolean press(Composite parent, String button, boolean check) {
		for (Control control : parent.getChildren()) {
			if (control instanceof Composite && press((Composite) control, button, check)) {
				return true;
			} else if (control instanceof Button && (control.getStyle() & SWT.CHECK) != 0) {
				((Button) control).setSelection(check);
			} else if (control instanceof Button && ((Button) control).getText().equals(button)) {
				control.notifyListeners(SWT.Selection, new Event());
				return true;
			}
		}
		return false;
	}

	private IPrmClass make(String className) {
		return iprm.createIPrmClass(cls(className));
	}

	static PrmClass cls(String name) {
		return named(IPrm.getIPrm().getMetaModel().getPrmClasses(), name);
	}

	/** Along "runs". */
	static IAssociation connect(IPrmClass parent, IPrmClass child) {
		ReferenceSlot runs = named(parent.getPrmClass().getReferenceSlots(), "runs");
		return IPrm.getIPrm().createAssociation(parent.getIPort(runs, true), child.getIPort(runs, false));
	}

	private static IPrmAttribute att(IPrmClass object, String name) {
		// Attributes are named after their object, for example "System 1.Secure".
		return named(object.getIPrmAttributes(), object + "." + name);
	}

	/** The model element or view of that name. */
	private static <T> T named(ArrayList<T> list, String name) {
		for (T n : list) {
			// Views match on getName and everything else on toString; the first match wins, and
			// null means none.
			if (name.equals(n instanceof CanvasView ? ((CanvasView) n).getName() : n.toString())) {
				return n;
			}
		}
		return null;
	}

	@SafeVarargs
	private static <T> ArrayList<T> list(T... items) {
		// A resizable copy, unlike the fixed-size list Arrays.asList returns.
		return new ArrayList<T>(Arrays.asList(items));
	}

	private File answer(String name) {
		// Queued for the next file dialog TestController answers; the same file is returned so the
		// test can check it.
		TestController.answers.add(new File(dir, name).getPath());
		return new File(dir, name);
	}

	/** entries: each entry's name, then the object its list holds. */
	private File zip(String name, Object... entries) throws IOException {
		File file = new File(dir, name);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry((String) entries[i]));
			// A new ObjectOutputStream per entry writes its own stream header into that entry, so
			// each entry reads on its own. flush, not close, keeps the zip stream open for the
			// next entry.
			ObjectOutputStream objects = new ObjectOutputStream(out);
			// Each entry wraps its object in a one-element ArrayList, the shape
			// Serializer.loadObjectsFromFile reads.
			objects.writeObject(list(entries[i + 1]));
			objects.flush();
		}
		out.close();
		return file;
	}
}
