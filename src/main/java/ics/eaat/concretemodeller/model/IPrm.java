/*
 * Keeps the class model, the objects built on it, their templates and the calculation settings in
 * one shared instance, and moves them to and from files. Loading a new class model rebinds every
 * object by class name and carries evidence and associations over. It also keeps the old bindings,
 * so cancelMetaModelRefresh can restore them until the next load. setEvidence, createAssociation
 * and removeAssociation keep attributes, both ports and the parent/child links in step. calculate
 * hands the objects to a Sampler, and the sampling methods report that sampler's progress and
 * results.
 */
package ics.eaat.concretemodeller.model;

import abstractmodeller.view.canvas.PrmClassWidgetPersistance;
import concretemodeller.view.canvas.IPrmClassWidgetPersistance;

import ics.eaat.abstractmodeller.model.Attribute;
import ics.eaat.abstractmodeller.model.ErrorStatus;
import ics.eaat.abstractmodeller.model.MetaModel;
import ics.eaat.abstractmodeller.model.MetaModelController;
import ics.eaat.abstractmodeller.model.PrmClass;
import ics.eaat.abstractmodeller.model.ViewPoint;
import ics.eaat.abstractmodeller.throwables.exceptions.AbstractException;
import ics.eaat.abstractmodeller.throwables.exceptions.InCompatibleException;
import ics.eaat.abstractmodeller.throwables.exceptions.InvalidInputException;
import ics.eaat.abstractmodeller.throwables.exceptions.UnexpectedException;
import ics.eaat.abstractmodeller.utilities.BiTuple;
import ics.eaat.abstractnode.node.Node;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** The class model, objects, templates, settings and their files; the calculation is a plain stand-in (Sampler). */
public class IPrm implements MetaModelController {

	/** In the order of the settings combo. */
	public enum SamplingMethod {
		REJECTION, METROPOLIS_HASTINGS;

		/**
		 * Uses ordinal, so the combo index follows the declaration order of these constants.
		 */
		public static int getIndexOf(SamplingMethod method) {
			return method.ordinal();
		}
	}

	/** Saved with the project. */
	private static class Settings implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Sampler reads totalSamples, burnInSamples, samplingMethod, booleanJumpProbability and
		 * poclDeterministicCalculation. The other values are kept and handed out by the getters.
		 */
		int totalSamples = 1000;
		int burnInSamples = 100;
		SamplingMethod samplingMethod = SamplingMethod.REJECTION;
		double doubleEqualityRange = 0.01;
		double booleanJumpProbability = 0.1;
		double doubleUniformJumpRange = 1;
		int integerUniformJumpRange = 1;
		int integerPrunedUniformJumpStep = 1;
		boolean existenceActivated = true;
		boolean calculationMultithreading;
		boolean considerInvariantsForSampling;
		boolean pivotEvaluation;
		boolean poclDeterministicCalculation;
	}

	/**
	 * IPrmClass.bind reads the class model through this instance, so an object binds against
	 * whatever metaModel holds at that moment.
	 */
	private static final IPrm iprm = new IPrm();
	private MetaModel metaModel = new MetaModel();
	private String metaFileName = "";
	private ArrayList<IPrmClass> iprmClasses = new ArrayList<IPrmClass>();
	private ArrayList<ITemplate> templates = new ArrayList<ITemplate>();
	private Settings settings = new Settings();
	private boolean invalidEvidenceAlarm;
	private Sampler sampler;
	/** The state before the last class model load. */
	private MetaModel previousMetaModel;
	private String previousMetaFileName;
	/**
	 * Maps each object rebound by the last load to its old class, attribute list and port list, in
	 * that order; cancelMetaModelRefresh casts them back by index.
	 */
	private Hashtable<IPrmClass, Object[]> previousBindings;
	/**
	 * Both lists are replaced on every class model load and are left as they are by
	 * cancelMetaModelRefresh.
	 */
	private ArrayList<String> obsolete = new ArrayList<String>();
	private ArrayList<String> replacementExceptions = new ArrayList<String>();

	private IPrm() {
	}

	public static IPrm getIPrm() {
		return iprm;
	}

	public MetaModel getMetaModel() {
		return metaModel;
	}

	/** The loaded ".prm" name without extension, "" when none. */
	public String getMetaFileName() {
		return metaFileName;
	}

	/** Replaces the class model; objects, evidence and associations are carried over by name. */
	public void loadAbstractModelFromFile(File file) throws InvalidInputException, UnexpectedException {
		// Only the first stored object is examined; anything after it in the file is ignored.
		Object loaded = Serializer.loadObjectsFromFile(file).get(0);
		if (!(loaded instanceof MetaModel)) {
			throw new InvalidInputException(file.getName() + " holds no class model");
		}
		// The old state is saved only after the type check, so a file holding no class model
		// leaves everything untouched.
		previousMetaModel = metaModel;
		previousMetaFileName = metaFileName;
		previousBindings = new Hashtable<IPrmClass, Object[]>();
		metaModel = (MetaModel) loaded;
		// Example: "bank.prm" becomes "bank"; a name not ending in .prm is kept whole.
		metaFileName = file.getName().replaceAll("\\.prm$", "");
		obsolete = new ArrayList<String>();
		replacementExceptions = new ArrayList<String>();
		// A class missing from the new model is reported by name. For a class that remains, each
		// of its own attributes that the new class no longer has, inherited ones counted, is
		// reported as "class.attribute".
		for (PrmClass old : previousMetaModel.getPrmClasses()) {
			PrmClass now = byName(metaModel.getPrmClasses(), old.getName());
			if (now == null) {
				obsolete.add(old.getName());
			} else {
				for (Attribute attribute : old.getAttributes()) {
					if (byName(now.getAllAttributes(), attribute.getName()) == null) {
						obsolete.add(old.getName() + "." + attribute.getName());
					}
				}
			}
		}
		ArrayList<IAssociation> associations = new ArrayList<IAssociation>();
		// An object whose class name is gone keeps its old class and stays out of
		// previousBindings. getPrmDiscrepancies then lists it, because the new model does not
		// contain that class.
		for (IPrmClass object : iprmClasses) {
			PrmClass now = byName(metaModel.getPrmClasses(), object.prmClass.getName());
			if (now != null) {
				// Recorded before bind replaces these three fields.
				previousBindings.put(object, new Object[] { object.prmClass, object.iPrmAttributes, object.iPorts });
				for (IPort port : object.iPorts) {
					// Every association sits on one parent-side and one child-side port.
					// Collecting from parent sides alone picks each association up once, and only
					// when its parent object is rebound.
					if (port.isParentSide()) {
						associations.addAll(port.getAssociations());
					}
				}
				// metaModel must already be replaced here, because bind builds ports from the
				// class model it reads through getIPrm(). Evidence that bind cannot place goes to
				// replacementExceptions.
				object.bind(now, replacementExceptions);
			}
		}
		// Maps each old association to its copy, so parent links can be rebuilt once every copy
		// exists.
		Hashtable<IAssociation, IAssociation> carried = new Hashtable<IAssociation, IAssociation>();
		for (IAssociation association : associations) {
			IPort parent = newPort(association.getParentPort());
			IPort child = newPort(association.getChildPort());
			// Both ends must resolve and meet on the very same new slot object. Otherwise the
			// association is reported as "Association <parent owner> <slot> <child owner>".
			if (parent != null && child != null && parent.getReferenceSlot() == child.getReferenceSlot()) {
				// The copy is created without a parent at first. The old association stays on the
				// old ports, which previousBindings still holds.
				carried.put(association, createAssociation(parent, child));
			} else {
				replacementExceptions.add("Association " + association.getParentPort().getOwner() + " " + association.getReferenceSlot().getName() + " "
						+ association.getChildPort().getOwner());
			}
		}
		// A copy whose old parent was not carried over stays top-level.
		for (IAssociation old : carried.keySet()) {
			IAssociation parent = old.parent == null ? null : carried.get(old.parent);
			if (parent != null) {
				carried.get(old).parent = parent;
				parent.children.add(carried.get(old));
			}
		}
	}

	/** The rebound port matching an old one by slot name and side, or null. */
	private IPort newPort(IPort old) {
		// An owner that was not rebound has no new ports, so null comes back and the association
		// is reported.
		if (previousBindings.containsKey(old.getOwner())) {
			for (IPort port : old.getOwner().iPorts) {
				if (port.isParentSide() == old.isParentSide() && port.getReferenceSlot().getName().equals(old.getReferenceSlot().getName())) {
					return port;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public void cancelMetaModelRefresh() {
		// The old ports still carry the old associations, so those come back, and the copies made
		// by the load go away with the new ports. Evidence comes back too, because bind wrote it
		// only into the new attribute objects.
		metaModel = previousMetaModel;
		metaFileName = previousMetaFileName;
		for (IPrmClass object : previousBindings.keySet()) {
			Object[] binding = previousBindings.get(object);
			object.prmClass = (PrmClass) binding[0];
			object.iPrmAttributes = (ArrayList<IPrmAttribute>) binding[1];
			object.iPorts = (ArrayList<IPort>) binding[2];
		}
		previousBindings.clear();
	}

	/** The objects whose class is not in the class model, then the templates holding any of them. */
	public ArrayList<Object> getPrmDiscrepancies() {
		ArrayList<Object> list = new ArrayList<Object>();
		for (IPrmClass object : iprmClasses) {
			if (!metaModel.getPrmClasses().contains(object.prmClass)) {
				list.add(object);
			}
		}
		for (ITemplate template : templates) {
			// Templates added earlier are in list as well, so a later template holding one of them
			// is also listed.
			if (!Collections.disjoint(list, template.getComponents())) {
				list.add(template);
			}
		}
		return list;
	}

	/** A template is dissolved when decompose, else removed with its objects. */
	public void removeDiscrepancies(ArrayList<Object> discrepancies, boolean decompose) {
		// With decompose, a template goes and its members stay. Otherwise its direct IPrmClass
		// members are removed too, while templates nested in it are left alone.
		for (Object discrepancy : discrepancies) {
			if (discrepancy instanceof IPrmClass) {
				removeIPrmClass((IPrmClass) discrepancy);
			} else {
				templates.remove(discrepancy);
				for (ITemplateComponent component : ((ITemplate) discrepancy).getComponents()) {
					if (!decompose && component instanceof IPrmClass) {
						removeIPrmClass((IPrmClass) component);
					}
				}
			}
		}
	}

	/** The classes and "class.attribute"s the last class model load dropped. */
	public ArrayList<String> getObsolete() {
		return obsolete;
	}

	/** What the last class model load could not carry over: evidence and associations. */
	public ArrayList<String> getMetaModelReplacementExceptions() {
		return replacementExceptions;
	}

	public void saveToFile(File file) throws InvalidInputException, IOException {
		// loadFromIPrmFile reads this order (class model, objects, templates, settings, name) by
		// index, so the two must change together.
		Serializer.saveObjectsToFile(new ArrayList<Object>(Arrays.asList(metaModel, iprmClasses, templates, settings, metaFileName)), file);
	}

	/** Answers false, changing nothing, for the old format. */
	@SuppressWarnings("unchecked")
	public boolean loadFromIPrmFile(File file) throws InvalidInputException, UnexpectedException {
		ArrayList<Object> list = Serializer.loadObjectsFromFile(file);
		// A file whose first object is not a MetaModel is taken as the old format, and this is
		// decided before any field is touched.
		if (list.isEmpty() || !(list.get(0) instanceof MetaModel)) {
			return false;
		}
		metaModel = (MetaModel) list.get(0);
		iprmClasses = (ArrayList<IPrmClass>) list.get(1);
		templates = (ArrayList<ITemplate>) list.get(2);
		settings = (Settings) list.get(3);
		metaFileName = (String) list.get(4);
		// Dropping the sampler makes isSamplingFinished true and the sample count 0 for the loaded
		// project.
		sampler = null;
		return true;
	}

	/** The old format: objects alone, bound by class name to the ".prm" class model. */
	public void loadFromOldModel(File iprmFile, File prmFile) throws InvalidInputException, UnexpectedException {
		iprmClasses = new ArrayList<IPrmClass>();
		// Every stored object is cast to IPrmClass, so any other type throws ClassCastException.
		for (Object object : Serializer.loadObjectsFromFile(iprmFile)) {
			iprmClasses.add((IPrmClass) object);
		}
		templates = new ArrayList<ITemplate>();
		settings = new Settings();
		sampler = null;
		// Runs last, so the loaded objects are rebound by class name to the .prm file's classes
		// and their associations are rebuilt.
		loadAbstractModelFromFile(prmFile);
	}

	/** The objects of that type in an old canvas file; none for a null or unreadable file. */
	private <T> ArrayList<T> readOld(File file, Class<T> type) {
		ArrayList<T> list = new ArrayList<T>();
		try {
			// A read that throws AbstractException is printed and gives an empty list.
			for (Object object : file == null ? new ArrayList<Object>() : Serializer.loadObjectsFromFile(file)) {
				if (type.isInstance(object)) {
					list.add(type.cast(object));
				}
			}
		} catch (AbstractException e) {
			e.printStackTrace();
		}
		return list;
	}

	public ArrayList<concretemodeller.view.canvas.CanvasPersistance> getOldCanvas(File file) {
		return readOld(file, concretemodeller.view.canvas.CanvasPersistance.class);
	}

	public ArrayList<abstractmodeller.view.canvas.CanvasPersistance> getOldAbstractCanvas(File file) {
		return readOld(file, abstractmodeller.view.canvas.CanvasPersistance.class);
	}

	/** A viewpoint per old class-model canvas and per viewpoint an old object canvas names. */
	public void loadViewPointsFromOldCanvasFile(File file) {
		for (abstractmodeller.view.canvas.CanvasPersistance cp : getOldAbstractCanvas(file)) {
			ViewPoint vp = newViewPoint(cp.getName());
			for (PrmClassWidgetPersistance widget : cp.getPrmClassWidgetPersistances()) {
				// getPrmClassById gives null for an unknown id, and addClass skips null.
				addClass(vp, getPrmClassById(widget.getPrmClassId()));
			}
		}
		for (concretemodeller.view.canvas.CanvasPersistance cp : getOldCanvas(file)) {
			ViewPoint vp = newViewPoint(cp.getViewPointName());
			for (IPrmClassWidgetPersistance widget : cp.getiPrmClassWidgetPersistances()) {
				// The viewpoint gets the object's class, not the object; an unknown object id adds
				// nothing.
				IPrmClass object = getIPrmClassById(widget.getiPrmClassId());
				addClass(vp, object == null ? null : object.prmClass);
			}
		}
	}

	/** Joins the class model unless its name is empty or taken. */
	private ViewPoint newViewPoint(String name) {
		ViewPoint vp = new ViewPoint(name);
		// With an empty or taken name, the viewpoint is returned without joining the class model,
		// so classes added to it stay out of the model.
		if (name != null && !name.equals("") && getViewPointByName(name) == null) {
			metaModel.getViewPoints().add(vp);
		}
		return vp;
	}

	private void addClass(ViewPoint vp, PrmClass prmClass) {
		// Keeps each class at most once per viewpoint.
		if (prmClass != null && !vp.getPrmClasses().contains(prmClass)) {
			vp.getPrmClasses().add(prmClass);
		}
	}

	/** A row per object attribute: object, class, attribute, evidence, mean, number of values. */
	public void dumpAllValuesInExcel(File file, String title) throws WriteException, IOException {
		WritableWorkbook workbook = Workbook.createWorkbook(file);
		WritableSheet sheet = workbook.createSheet(title, 0);
		// Columns 0 to 3 are labels, column 4 is the mean and column 5 the count. Example: values
		// {1, 0, 1, 1} give mean 0.75 and count 4.
		addLabels(sheet, 0, "Object", "Class", "Attribute", "Evidence", "Mean", "Values");
		int row = 1;
		for (IPrmClass object : iprmClasses) {
			for (IPrmAttribute iAttribute : object.iPrmAttributes) {
				double[] values = iAttribute.calculatedValues;
				String evidence = iAttribute.continuousEvidence;
				addLabels(sheet, row, object.getName(), object.prmClass.getName(), iAttribute.getAttribute().getName(), evidence == null ? "" : evidence);
				// A NaN mean, meaning no calculated values, leaves column 4 empty.
				if (!Double.isNaN(iAttribute.getMean())) {
					sheet.addCell(new jxl.write.Number(4, row, iAttribute.getMean()));
				}
				sheet.addCell(new jxl.write.Number(5, row, values == null ? 0 : values.length));
				row++;
			}
		}
		workbook.write();
		workbook.close();
	}

	private static void addLabels(WritableSheet sheet, int row, String... texts) throws WriteException {
		// Fills columns 0, 1, 2 and onward of the row in argument order.
		for (int column = 0; column < texts.length; column++) {
			sheet.addCell(new Label(column, row, texts[column]));
		}
	}

	/** An object per data element mapped (&lt;map element="E" class="C"/&gt;); its attributes are evidence. */
	public XMLMapping getMapping(String xmlPath, String mappingPath) throws IOException, ParserConfigurationException, SAXException {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Hashtable<String, String> map = new Hashtable<String, String>();
		// A later map entry for the same element name replaces an earlier one.
		NodeList maps = builder.parse(new File(mappingPath)).getElementsByTagName("map");
		for (int i = 0; i < maps.getLength(); i++) {
			Element element = (Element) maps.item(i);
			map.put(element.getAttribute("element"), element.getAttribute("class"));
		}
		ArrayList<IPrmClass> made = new ArrayList<IPrmClass>();
		// Takes all elements of the data file in document order, the root included. An element
		// whose tag has no map entry, or maps to an unknown class name, is skipped.
		NodeList elements = builder.parse(new File(xmlPath)).getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			PrmClass prmClass = byName(metaModel.getPrmClasses(), map.get(element.getTagName()));
			if (prmClass != null) {
				// createIPrmClass already adds the object to the project's list, so mapped objects
				// belong to the project as soon as this returns, not just to the XMLMapping.
				IPrmClass object = createIPrmClass(prmClass);
				if (element.hasAttribute("name")) {
					// A name attribute replaces the generated name, and the new name is not
					// compared with other objects' names.
					object.setName(element.getAttribute("name"));
				}
				for (IPrmAttribute iAttribute : object.iPrmAttributes) {
					String name = iAttribute.getAttribute().getName();
					if (element.hasAttribute(name)) {
						// Goes through setEvidence, so a value other than true, false or empty
						// sets the invalid evidence alarm and is dropped.
						setEvidence(iAttribute, element.getAttribute(name));
					}
				}
				made.add(object);
			}
		}
		return new XMLMapping(made);
	}

	public ArrayList<IPrmClass> getIPrmClasses() {
		return iprmClasses;
	}

	public IPrmClass getIPrmClassById(long id) {
		return byId(iprmClasses, id);
	}

	public PrmClass getPrmClassById(long id) {
		return byId(metaModel.getPrmClasses(), id);
	}

	public ViewPoint getViewPointByName(String name) {
		return byName(metaModel.getViewPoints(), name);
	}

	/** The objects of exactly this class. */
	public ArrayList<IPrmClass> getIPrmClassOfType(PrmClass prmClass) {
		ArrayList<IPrmClass> list = new ArrayList<IPrmClass>();
		for (IPrmClass object : iprmClasses) {
			if (object.prmClass == prmClass) {
				list.add(object);
			}
		}
		return list;
	}

	/** A copy of the class model's classes. */
	public ArrayList<PrmClass> getPossibleIPrmsToCreate() {
		return new ArrayList<PrmClass>(metaModel.getPrmClasses());
	}

	/** A new object named "&lt;class name&gt; &lt;n&gt;" with the first free n. */
	public IPrmClass createIPrmClass(PrmClass prmClass) {
		int n = 1;
		// Example: with "Host 1" and "Host 3" taken, n stops at 2 and the new object is "Host 2".
		while (byName(iprmClasses, prmClass.getName() + " " + n) != null) {
			n++;
		}
		IPrmClass object = new IPrmClass(prmClass.getName() + " " + n, prmClass);
		iprmClasses.add(object);
		return object;
	}

	/** Also from the templates, with its associations. */
	public void removeIPrmClass(IPrmClass object) {
		for (IPort port : object.iPorts) {
			// Iterates a copy, because removeAssociation takes each association off this port's
			// list.
			for (IAssociation association : new ArrayList<IAssociation>(port.getAssociations())) {
				removeAssociation(association);
			}
		}
		iprmClasses.remove(object);
		for (ITemplate template : templates) {
			// Searches the components lists of the templates in this list.
			template.getComponents().remove(object);
		}
	}

	public void removeAllIPrmClasses() {
		iprmClasses.clear();
		templates.clear();
	}

	public void removeAllEvidences() {
		for (IPrmClass object : iprmClasses) {
			for (IPrmAttribute iAttribute : object.iPrmAttributes) {
				iAttribute.continuousEvidence = null;
			}
		}
	}

	/** "" or null clears; other than "true" or "false" raises the alarm and is not applied. */
	public void setEvidence(IPrmAttribute iAttribute, String evidence) {
		// Example: "0.7" only sets the alarm, and the attribute keeps its previous evidence. The
		// alarm stays set until clearInvalidEvidenceAlarm.
		if (evidence == null || evidence.equals("") || evidence.equals("true") || evidence.equals("false")) {
			iAttribute.continuousEvidence = evidence;
		} else {
			invalidEvidenceAlarm = true;
		}
	}

	public boolean isInvalidEvidenceAlarm() {
		return invalidEvidenceAlarm;
	}

	public void clearInvalidEvidenceAlarm() {
		invalidEvidenceAlarm = false;
	}

	public void addTemplate(ITemplate template) {
		templates.add(template);
	}

	public ITemplate getTemplateById(long id) {
		return byId(templates, id);
	}

	/** One slot, parent on its source end, child on its target end. */
	public boolean isConnectionAllowed(IPort parent, IPort child) {
		// Slots are compared by identity, so ports bound to different loads of the class model
		// never match. Existing associations and the owners are not looked at.
		return parent.getReferenceSlot() == child.getReferenceSlot() && parent.isParentSide() && !child.isParentSide();
	}

	public IAssociation createAssociation(IPort parent, IPort child) {
		return createAssociation(null, parent, child);
	}

	public IAssociation createAssociation(IAssociation parentAssociation, IPort parent, IPort child) {
		// A given parentAssociation records the new one among its children, forming the tree that
		// removeAssociation walks.
		IAssociation association = new IAssociation(parentAssociation, parent, child);
		parent.getAssociations().add(association);
		child.getAssociations().add(association);
		if (parentAssociation != null) {
			parentAssociation.children.add(association);
		}
		return association;
	}

	/** With the associations under it. */
	public void removeAssociation(IAssociation association) {
		// Removes children first, depth first, working on a copy because each recursive call
		// removes itself from this children list.
		for (IAssociation child : new ArrayList<IAssociation>(association.children)) {
			removeAssociation(child);
		}
		association.getParentPort().getAssociations().remove(association);
		association.getChildPort().getAssociations().remove(association);
		if (association.parent != null) {
			association.parent.children.remove(association);
		}
	}

	/** Attributes depend on nothing else here. */
	public BiTuple<ArrayList<IPrmClass>, ArrayList<Object>> getConcreteInfluence(IPrmClass object, Attribute attribute) {
		// The first list holds just the object; the second holds its class and the attribute.
		return new BiTuple<ArrayList<IPrmClass>, ArrayList<Object>>(new ArrayList<IPrmClass>(Arrays.asList(object)),
				new ArrayList<Object>(Arrays.asList(object.prmClass, attribute)));
	}

	/** An EClass (in a package) named by the object's class, a String EAttribute per attribute holding its evidence. */
	public EObject getOCLConsole(IPrmClass object) throws InCompatibleException {
		// Refuses objects left on a class that the last load dropped.
		if (!metaModel.getPrmClasses().contains(object.prmClass)) {
			throw new InCompatibleException(object.getName() + " is of no class of the class model");
		}
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(object.prmClass.getName());
		EPackage ePackage = EcoreFactory.eINSTANCE.createEPackage();
		ePackage.setName(metaFileName);
		ePackage.getEClassifiers().add(eClass);
		for (IPrmAttribute iAttribute : object.iPrmAttributes) {
			EAttribute eAttribute = EcoreFactory.eINSTANCE.createEAttribute();
			eAttribute.setName(iAttribute.getAttribute().getName());
			// Every attribute is typed String and holds the evidence text, not a typed value.
			eAttribute.setEType(EcorePackage.Literals.ESTRING);
			eClass.getEStructuralFeatures().add(eAttribute);
		}
		EObject eObject = new DynamicEObjectImpl(eClass);
		// Feature i is attribute i, because the features were added to a fresh class in the same
		// order. Null evidence sets the feature to null.
		for (int i = 0; i < object.iPrmAttributes.size(); i++) {
			eObject.eSet(eClass.getEStructuralFeatures().get(i), object.iPrmAttributes.get(i).getContinuousEvidence());
		}
		return eObject;
	}

	private static <T extends Node> T byName(ArrayList<T> list, String name) {
		for (T node : list) {
			// A null name never matches, so the lookup returns null.
			if (node.getName().equals(name)) {
				return node;
			}
		}
		return null;
	}

	private static <T extends Node> T byId(ArrayList<T> list, long id) {
		for (T node : list) {
			if (node.getId() == id) {
				return node;
			}
		}
		return null;
	}

	/** Deterministic is done on return, sampling goes on on its own thread. */
	public void calculate(String name) throws AbstractException {
		// The new Sampler replaces the previous one. start returns after writing deterministic
		// results, or after starting the sampling thread.
		sampler = new Sampler();
		sampler.start();
	}

	public boolean isSamplingFinished() {
		// True when there is no sampler, so before any calculation and after a project load.
		return sampler == null || sampler.finished;
	}

	public boolean isSamplingInterrupted() {
		// Interrupted means the run has ended and a stop was requested.
		return sampler != null && sampler.finished && sampler.stopRequested;
	}

	public int getNumberOfSamplesPerformed() {
		return sampler == null ? 0 : sampler.samplesPerformed;
	}

	public void stopSampling() {
		if (sampler != null) {
			// Only a request: the sampler checks it before each sample and writes what it has kept
			// so far.
			sampler.stopRequested = true;
		}
	}

	public ArrayList<ErrorStatus> getProblematicDerivations() {
		// Filled in start on the calling thread, so the list is complete once calculate returns.
		return sampler == null ? new ArrayList<ErrorStatus>() : sampler.problematicDerivations;
	}

	/** The stand-in checks no invariants. */
	public String getLatestInvalidInvariantsDescription() {
		return "";
	}

	/** Sampling is a SamplingMethod name. */
	public void setPOCLConfigurations(int samples, int burnIn, boolean existenceActivated, double doubleRange, String sampling,
			int integerUniformJumpRange, int integerPrunedUniformJumpStep, double doubleUniformJumpRange, double booleanJumpProbability,
			boolean multithreading, boolean considerInvariantsForSampling, boolean pivot) {
		settings.totalSamples = samples;
		settings.burnInSamples = burnIn;
		settings.existenceActivated = existenceActivated;
		settings.doubleEqualityRange = doubleRange;
		// valueOf throws IllegalArgumentException for an unknown name; the four settings above are
		// then already changed and the rest are not.
		settings.samplingMethod = SamplingMethod.valueOf(sampling);
		settings.integerUniformJumpRange = integerUniformJumpRange;
		settings.integerPrunedUniformJumpStep = integerPrunedUniformJumpStep;
		settings.doubleUniformJumpRange = doubleUniformJumpRange;
		settings.booleanJumpProbability = booleanJumpProbability;
		settings.calculationMultithreading = multithreading;
		settings.considerInvariantsForSampling = considerInvariantsForSampling;
		settings.pivotEvaluation = pivot;
	}

	public int getTotalSamples() {
		return settings.totalSamples;
	}

	public int getBurnInSamples() {
		return settings.burnInSamples;
	}

	public SamplingMethod getSamplingMethod() {
		return settings.samplingMethod;
	}

	public double getDoubleEqualityRange() {
		return settings.doubleEqualityRange;
	}

	public double getBooleanJumpProbability() {
		return settings.booleanJumpProbability;
	}

	public void setBooleanJumpProbability(double booleanJumpProbability) {
		settings.booleanJumpProbability = booleanJumpProbability;
	}

	public double getDoubleUniformJumpRange() {
		return settings.doubleUniformJumpRange;
	}

	public void setDoubleUniformJumpRange(double doubleUniformJumpRange) {
		settings.doubleUniformJumpRange = doubleUniformJumpRange;
	}

	public int getIntegerUniformJumpRange() {
		return settings.integerUniformJumpRange;
	}

	public int getIntegerPrunedUniformJumpStep() {
		return settings.integerPrunedUniformJumpStep;
	}

	public void setIntegerPrunedUniformJumpStep(int integerPrunedUniformJumpStep) {
		settings.integerPrunedUniformJumpStep = integerPrunedUniformJumpStep;
	}

	public boolean isExistenceActivated() {
		return settings.existenceActivated;
	}

	public boolean isCalculationMultithreading() {
		return settings.calculationMultithreading;
	}

	public boolean isConsiderInvariantsForSampling() {
		return settings.considerInvariantsForSampling;
	}

	public boolean isPivotEvaluation() {
		return settings.pivotEvaluation;
	}

	public boolean isPoclDeterministicCalculation() {
		return settings.poclDeterministicCalculation;
	}

	public void setPoclDeterministicCalculation(boolean poclDeterministicCalculation) {
		settings.poclDeterministicCalculation = poclDeterministicCalculation;
	}

	public boolean isInvalidInvariantsBeingChecked() {
		return false;
	}
}
