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

/**
 * The project's object model: the class model in use, the objects, templates and evidence, the
 * calculation settings and flags, and their files. The calculation is a plain stand-in for the
 * inference engine (Sampler): every attribute is Boolean, its derivation read as the probability
 * that it is true.
 */
public class IPrm implements MetaModelController {

	/** The sampling methods, in the order of the settings combo. */
	public enum SamplingMethod {
		REJECTION, METROPOLIS_HASTINGS;

		public static int getIndexOf(SamplingMethod method) {
			return method.ordinal();
		}
	}

	/** The calculation settings and flags, saved with the project. */
	private static class Settings implements Serializable {
		private static final long serialVersionUID = 1L;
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
		boolean invalidInvariantsBeingChecked;
	}

	private static IPrm iprm;
	private MetaModel metaModel = new MetaModel();
	private String metaFileName = "";
	private ArrayList<IPrmClass> iprmClasses = new ArrayList<IPrmClass>();
	private ArrayList<ITemplate> templates = new ArrayList<ITemplate>();
	private Settings settings = new Settings();
	private boolean invalidEvidenceAlarm;
	private Sampler sampler;
	/** The state before the last class model load, for cancelMetaModelRefresh. */
	private MetaModel previousMetaModel;
	private String previousMetaFileName;
	private Hashtable<IPrmClass, Object[]> previousBindings = new Hashtable<IPrmClass, Object[]>();
	private ArrayList<String> obsolete = new ArrayList<String>();
	private ArrayList<String> replacementExceptions = new ArrayList<String>();

	private IPrm() {
	}

	public static IPrm getIPrm() {
		if (iprm == null) {
			iprm = new IPrm();
		}
		return iprm;
	}

	// ---- files

	public MetaModel getMetaModel() {
		return metaModel;
	}

	/**
	 * The loaded ".prm" name without extension, "" when none.
	 */
	public String getMetaFileName() {
		return metaFileName;
	}

	/**
	 * Replaces the class model with the one in the ".prm" file. Objects whose class name is still
	 * there are rebound to it, evidence and associations carried over by name; the others stay as
	 * they are (getPrmDiscrepancies). The previous state is kept for cancelMetaModelRefresh.
	 */
	@SuppressWarnings("unchecked")
	public void loadAbstractModelFromFile(File file) throws InvalidInputException, UnexpectedException {
		Object loaded = read(file).get(0);
		if (!(loaded instanceof MetaModel)) {
			throw new InvalidInputException(file.getName() + " holds no class model");
		}
		previousMetaModel = metaModel;
		previousMetaFileName = metaFileName;
		previousBindings = new Hashtable<IPrmClass, Object[]>();
		metaModel = (MetaModel) loaded;
		metaFileName = file.getName().replaceAll("\\.prm$", "");
		obsolete = new ArrayList<String>();
		replacementExceptions = new ArrayList<String>();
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
		for (IPrmClass object : iprmClasses) {
			PrmClass now = byName(metaModel.getPrmClasses(), object.prmClass.getName());
			if (now != null) {
				previousBindings.put(object, new Object[] { object.prmClass, object.iPrmAttributes, object.iPorts });
				object.bind(now, metaModel, replacementExceptions);
			}
		}
		// the associations move to the new ports, under their carried parents
		Hashtable<IAssociation, IAssociation> carried = new Hashtable<IAssociation, IAssociation>();
		for (IPrmClass object : iprmClasses) {
			if (previousBindings.containsKey(object)) {
				for (IPort port : (ArrayList<IPort>) previousBindings.get(object)[2]) {
					for (IAssociation association : port.isParentSide() ? port.getAssociations() : new ArrayList<IAssociation>()) {
						IPort parent = newPort(association.getParentPort());
						IPort child = newPort(association.getChildPort());
						if (parent != null && child != null && parent.getReferenceSlot() == child.getReferenceSlot()) {
							carried.put(association, createAssociation(parent, child));
						} else {
							replacementExceptions.add("Association " + object + " " + association.getReferenceSlot().getName() + " "
									+ association.getChildPort().getOwner());
						}
					}
				}
			}
		}
		for (IAssociation old : carried.keySet()) {
			IAssociation parent = old.parent == null ? null : carried.get(old.parent);
			if (parent != null) {
				carried.get(old).parent = parent;
				parent.children.add(carried.get(old));
			}
		}
	}

	/** The port of a rebound object matching one of its old ports by slot name and side, or null. */
	private IPort newPort(IPort old) {
		if (previousBindings.containsKey(old.getOwner())) {
			for (IPort port : old.getOwner().iPorts) {
				if (port.isParentSide() == old.isParentSide() && port.getReferenceSlot().getName().equals(old.getReferenceSlot().getName())) {
					return port;
				}
			}
		}
		return null;
	}

	/**
	 * Puts back the class model and the objects' bindings from before the last load.
	 */
	@SuppressWarnings("unchecked")
	public void cancelMetaModelRefresh() {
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

	/**
	 * The objects whose class is not in the class model, then the templates holding any of them.
	 */
	public ArrayList<Object> getPrmDiscrepancies() {
		ArrayList<Object> list = new ArrayList<Object>();
		for (IPrmClass object : iprmClasses) {
			if (!metaModel.getPrmClasses().contains(object.prmClass)) {
				list.add(object);
			}
		}
		for (ITemplate template : templates) {
			for (ITemplateComponent component : template.getComponents()) {
				if (list.contains(component)) {
					list.add(template);
					break;
				}
			}
		}
		return list;
	}

	/**
	 * Removes the listed objects and templates; a template is dissolved (its other components
	 * stay) when decompose is true, removed with its objects when false.
	 */
	public void removeDiscrepancies(ArrayList<Object> discrepancies, boolean decompose) {
		for (Object discrepancy : discrepancies) {
			if (discrepancy instanceof ITemplate) {
				templates.remove(discrepancy);
				for (ITemplateComponent component : new ArrayList<ITemplateComponent>(((ITemplate) discrepancy).getComponents())) {
					if (!decompose && component instanceof IPrmClass) {
						removeIPrmClass((IPrmClass) component);
					}
				}
			} else {
				removeIPrmClass((IPrmClass) discrepancy);
			}
		}
	}

	/**
	 * The names of the classes and attributes ("class.attribute") the last class model load dropped.
	 */
	public ArrayList<String> getObsolete() {
		return obsolete;
	}

	/**
	 * What the last class model load could not carry over: evidence and associations.
	 */
	public ArrayList<String> getMetaModelReplacementExceptions() {
		return replacementExceptions;
	}

	/**
	 * Writes the class model, objects, templates, settings and meta file name (the ".iPrm" format).
	 */
	public void saveToFile(File file) throws InvalidInputException, IOException {
		Serializer.saveObjectsToFile(new ArrayList<Object>(Arrays.asList(metaModel, iprmClasses, templates, settings, metaFileName)), file);
	}

	/**
	 * Reads a file written by saveToFile; answers false, changing nothing, for the old format.
	 */
	@SuppressWarnings("unchecked")
	public boolean loadFromIPrmFile(File file) throws InvalidInputException, UnexpectedException {
		ArrayList<Object> list = read(file);
		if (list.isEmpty() || !(list.get(0) instanceof MetaModel)) {
			return false;
		}
		metaModel = (MetaModel) list.get(0);
		iprmClasses = (ArrayList<IPrmClass>) list.get(1);
		templates = (ArrayList<ITemplate>) list.get(2);
		settings = (Settings) list.get(3);
		metaFileName = (String) list.get(4);
		sampler = null;
		return true;
	}

	/**
	 * Reads the old format: the objects of the ".iPrm", bound by class name to the class model
	 * of the ".prm"; settings start from their defaults.
	 */
	public void loadFromOldModel(File iprmFile, File prmFile) throws InvalidInputException, UnexpectedException {
		iprmClasses = new ArrayList<IPrmClass>();
		for (Object object : read(iprmFile)) {
			iprmClasses.add((IPrmClass) object);
		}
		templates = new ArrayList<ITemplate>();
		settings = new Settings();
		sampler = null;
		loadAbstractModelFromFile(prmFile);
	}

	private ArrayList<Object> read(File file) throws InvalidInputException, UnexpectedException {
		try {
			return Serializer.loadObjectsFromFile(file);
		} catch (IOException e) {
			throw new UnexpectedException(file.getName() + ": " + e.getMessage());
		}
	}

	/** The objects of the given old canvas class in an old canvas file; none for a null or unreadable file. */
	private <T> ArrayList<T> readOld(File file, Class<T> type) {
		ArrayList<T> list = new ArrayList<T>();
		try {
			for (Object object : file == null ? new ArrayList<Object>() : Serializer.loadObjectsFromFile(file)) {
				if (type.isInstance(object)) {
					list.add(type.cast(object));
				}
			}
		} catch (InvalidInputException | IOException e) {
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

	/**
	 * Adds the viewpoints an old canvas file implies, unless one of that name exists: one per
	 * class-model canvas (its classes) and one per viewpoint an object canvas names (its objects'
	 * classes). A null file adds nothing.
	 */
	public void loadViewPointsFromOldCanvasFile(File file) {
		for (abstractmodeller.view.canvas.CanvasPersistance cp : getOldAbstractCanvas(file)) {
			ViewPoint vp = newViewPoint(cp.getName());
			for (PrmClassWidgetPersistance widget : vp == null ? new ArrayList<PrmClassWidgetPersistance>() : cp.getPrmClassWidgetPersistances()) {
				addClass(vp, getPrmClassById(widget.getPrmClassId()));
			}
		}
		for (concretemodeller.view.canvas.CanvasPersistance cp : getOldCanvas(file)) {
			ViewPoint vp = newViewPoint(cp.getViewPointName());
			for (IPrmClassWidgetPersistance widget : vp == null ? new ArrayList<IPrmClassWidgetPersistance>() : cp.getiPrmClassWidgetPersistances()) {
				IPrmClass object = getIPrmClassById(widget.getiPrmClassId());
				addClass(vp, object == null ? null : object.prmClass);
			}
		}
	}

	private ViewPoint newViewPoint(String name) {
		if (name == null || name.equals("") || getViewPointByName(name) != null) {
			return null;
		}
		ViewPoint vp = new ViewPoint(name);
		metaModel.getViewPoints().add(vp);
		return vp;
	}

	private void addClass(ViewPoint vp, PrmClass prmClass) {
		if (prmClass != null && !vp.getPrmClasses().contains(prmClass)) {
			vp.getPrmClasses().add(prmClass);
		}
	}

	/**
	 * One sheet titled by the project; a row per object attribute: object, class, attribute,
	 * evidence, mean of the calculated values (empty when none) and their number.
	 */
	public void dumpAllValuesInExcel(File file, String title) throws WriteException, IOException {
		WritableWorkbook workbook = Workbook.createWorkbook(file);
		WritableSheet sheet = workbook.createSheet(title, 0);
		String[] header = { "Object", "Class", "Attribute", "Evidence", "Mean", "Values" };
		for (int column = 0; column < header.length; column++) {
			sheet.addCell(new Label(column, 0, header[column]));
		}
		int row = 1;
		for (IPrmClass object : iprmClasses) {
			for (IPrmAttribute iAttribute : object.iPrmAttributes) {
				double[] values = iAttribute.getCalculatedValues();
				String evidence = iAttribute.getContinuousEvidence();
				sheet.addCell(new Label(0, row, object.getName()));
				sheet.addCell(new Label(1, row, object.prmClass.getName()));
				sheet.addCell(new Label(2, row, iAttribute.getAttribute().getName()));
				sheet.addCell(new Label(3, row, evidence == null ? "" : evidence));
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

	/**
	 * Makes an object per data element that the mapping file (&lt;map element="E" class="C"/&gt;)
	 * maps to a class, named by its "name" attribute; its attributes named like attributes of
	 * the class become evidence. The objects join the model.
	 */
	public XMLMapping getMapping(String xmlPath, String mappingPath) throws IOException, ParserConfigurationException, SAXException {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Hashtable<String, PrmClass> map = new Hashtable<String, PrmClass>();
		NodeList maps = builder.parse(new File(mappingPath)).getElementsByTagName("map");
		for (int i = 0; i < maps.getLength(); i++) {
			Element element = (Element) maps.item(i);
			PrmClass prmClass = byName(metaModel.getPrmClasses(), element.getAttribute("class"));
			if (prmClass != null) {
				map.put(element.getAttribute("element"), prmClass);
			}
		}
		ArrayList<IPrmClass> made = new ArrayList<IPrmClass>();
		NodeList elements = builder.parse(new File(xmlPath)).getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			PrmClass prmClass = map.get(element.getTagName());
			if (prmClass != null) {
				IPrmClass object = createIPrmClass(prmClass);
				if (element.hasAttribute("name")) {
					object.setName(element.getAttribute("name"));
				}
				for (IPrmAttribute iAttribute : object.iPrmAttributes) {
					if (element.hasAttribute(iAttribute.getAttribute().getName())) {
						setEvidence(iAttribute, element.getAttribute(iAttribute.getAttribute().getName()));
					}
				}
				made.add(object);
			}
		}
		return new XMLMapping(made);
	}

	// ---- objects

	public ArrayList<IPrmClass> getIPrmClasses() {
		return iprmClasses;
	}

	public IPrmClass getIPrmClassById(long id) {
		for (IPrmClass object : iprmClasses) {
			if (object.getId() == id) {
				return object;
			}
		}
		return null;
	}

	public PrmClass getPrmClassById(long id) {
		for (PrmClass prmClass : metaModel.getPrmClasses()) {
			if (prmClass.getId() == id) {
				return prmClass;
			}
		}
		return null;
	}

	public ArrayList<ViewPoint> getViewPoints() {
		return metaModel.getViewPoints();
	}

	public ViewPoint getViewPointByName(String name) {
		for (ViewPoint vp : metaModel.getViewPoints()) {
			if (vp.getName().equals(name)) {
				return vp;
			}
		}
		return null;
	}

	/**
	 * The objects of exactly this class.
	 */
	public ArrayList<IPrmClass> getIPrmClassOfType(PrmClass prmClass) {
		ArrayList<IPrmClass> list = new ArrayList<IPrmClass>();
		for (IPrmClass object : iprmClasses) {
			if (object.prmClass == prmClass) {
				list.add(object);
			}
		}
		return list;
	}

	/**
	 * A copy of the class model's classes (all can have objects).
	 */
	public ArrayList<PrmClass> getPossibleIPrmsToCreate() {
		return new ArrayList<PrmClass>(metaModel.getPrmClasses());
	}

	/**
	 * A new object named "&lt;class name&gt; &lt;n&gt;" with the first free n.
	 */
	public IPrmClass createIPrmClass(PrmClass prmClass) {
		int n = 1;
		while (byName(iprmClasses, prmClass.getName() + " " + n) != null) {
			n++;
		}
		IPrmClass object = new IPrmClass(prmClass.getName() + " " + n, prmClass, metaModel);
		iprmClasses.add(object);
		return object;
	}

	/**
	 * Removes the object with its associations, also from the templates.
	 */
	public void removeIPrmClass(IPrmClass object) {
		for (IPort port : object.iPorts) {
			for (IAssociation association : new ArrayList<IAssociation>(port.getAssociations())) {
				removeAssociation(association);
			}
		}
		iprmClasses.remove(object);
		for (ITemplate template : templates) {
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

	/**
	 * "" or null clears the evidence, "true" and "false" are applied; anything else raises the
	 * invalid-evidence alarm and is not applied.
	 */
	public void setEvidence(IPrmAttribute iAttribute, String evidence) {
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

	public ArrayList<ITemplate> getTemplates() {
		return templates;
	}

	public void addTemplate(ITemplate template) {
		templates.add(template);
	}

	public ITemplate getTemplateById(long id) {
		for (ITemplate template : templates) {
			if (template.getId() == id) {
				return template;
			}
		}
		return null;
	}

	/**
	 * True when both ports are of the same slot, parent on its source end, child on its target end.
	 */
	public boolean isConnectionAllowed(IPort parent, IPort child) {
		return parent.getReferenceSlot() == child.getReferenceSlot() && parent.isParentSide() && !child.isParentSide();
	}

	public IAssociation createAssociation(IPort parent, IPort child) {
		return createAssociation(null, parent, child);
	}

	public IAssociation createAssociation(IAssociation parentAssociation, IPort parent, IPort child) {
		IAssociation association = new IAssociation(parentAssociation, parent, child);
		parent.getAssociations().add(association);
		child.getAssociations().add(association);
		if (parentAssociation != null) {
			parentAssociation.children.add(association);
		}
		return association;
	}

	/**
	 * Removes the association with the associations under it.
	 */
	public void removeAssociation(IAssociation association) {
		for (IAssociation child : new ArrayList<IAssociation>(association.children)) {
			removeAssociation(child);
		}
		association.getParentPort().getAssociations().remove(association);
		association.getChildPort().getAssociations().remove(association);
		if (association.parent != null) {
			association.parent.children.remove(association);
		}
	}

	/**
	 * Attributes depend on nothing else here: the object alone, its class and the attribute.
	 */
	public BiTuple<ArrayList<IPrmClass>, ArrayList<Object>> getConcreteInfluence(IPrmClass object, Attribute attribute) {
		ArrayList<IPrmClass> objects = new ArrayList<IPrmClass>();
		objects.add(object);
		ArrayList<Object> concepts = new ArrayList<Object>();
		concepts.add(object.prmClass);
		concepts.add(attribute);
		return new BiTuple<ArrayList<IPrmClass>, ArrayList<Object>>(objects, concepts);
	}

	/**
	 * The object as a dynamic EObject: an EClass (in a package of its own) named by its class with
	 * one String EAttribute per attribute, holding its evidence.
	 */
	public EObject getOCLConsole(IPrmClass object) throws InCompatibleException {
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
			eAttribute.setEType(EcorePackage.Literals.ESTRING);
			eClass.getEStructuralFeatures().add(eAttribute);
		}
		EObject eObject = new DynamicEObjectImpl(eClass);
		for (int i = 0; i < object.iPrmAttributes.size(); i++) {
			eObject.eSet(eClass.getEStructuralFeatures().get(i), object.iPrmAttributes.get(i).getContinuousEvidence());
		}
		return eObject;
	}

	private static <T extends Node> T byName(ArrayList<T> list, String name) {
		for (T node : list) {
			if (node.getName().equals(name)) {
				return node;
			}
		}
		return null;
	}

	// ---- calculation (Sampler)

	/**
	 * Starts a calculation; a deterministic one is done on return, sampling goes on on its own
	 * thread. The name is not used by the stand-in.
	 */
	public void calculate(String name) throws AbstractException {
		sampler = new Sampler(this);
		sampler.start();
	}

	public boolean isSamplingFinished() {
		return sampler == null || sampler.isFinished();
	}

	public boolean isSamplingInterrupted() {
		return sampler != null && sampler.isInterrupted();
	}

	public int getNumberOfSamplesPerformed() {
		return sampler == null ? 0 : sampler.getNumberOfSamplesPerformed();
	}

	public void stopSampling() {
		if (sampler != null) {
			sampler.stop();
		}
	}

	public ArrayList<ErrorStatus> getProblematicDerivations() {
		return sampler == null ? new ArrayList<ErrorStatus>() : sampler.getProblematicDerivations();
	}

	/**
	 * No invariants are checked by the stand-in: always empty.
	 */
	public String getLatestInvalidInvariantsDescription() {
		return "";
	}

	// ---- settings

	/**
	 * Sets all settings at once; sampling is a SamplingMethod name.
	 */
	public void setPOCLConfigurations(int samples, int burnIn, boolean existenceActivated, double doubleRange, String sampling,
			int integerUniformJumpRange, int integerPrunedUniformJumpStep, double doubleUniformJumpRange, double booleanJumpProbability,
			boolean multithreading, boolean considerInvariantsForSampling, boolean pivot) {
		settings.totalSamples = samples;
		settings.burnInSamples = burnIn;
		settings.existenceActivated = existenceActivated;
		settings.doubleEqualityRange = doubleRange;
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

	public void setTotalSamples(int totalSamples) {
		settings.totalSamples = totalSamples;
	}

	public int getBurnInSamples() {
		return settings.burnInSamples;
	}

	public void setBurnInSamples(int burnInSamples) {
		settings.burnInSamples = burnInSamples;
	}

	public SamplingMethod getSamplingMethod() {
		return settings.samplingMethod;
	}

	public void setSamplingMethod(SamplingMethod samplingMethod) {
		settings.samplingMethod = samplingMethod;
	}

	public double getDoubleEqualityRange() {
		return settings.doubleEqualityRange;
	}

	public void setDoubleEqualityRange(double doubleEqualityRange) {
		settings.doubleEqualityRange = doubleEqualityRange;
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

	public void setIntegerUniformJumpRange(int integerUniformJumpRange) {
		settings.integerUniformJumpRange = integerUniformJumpRange;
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

	public void setExistenceActivated(boolean existenceActivated) {
		settings.existenceActivated = existenceActivated;
	}

	public boolean isCalculationMultithreading() {
		return settings.calculationMultithreading;
	}

	public void setCalculationMultithreading(boolean calculationMultithreading) {
		settings.calculationMultithreading = calculationMultithreading;
	}

	public boolean isConsiderInvariantsForSampling() {
		return settings.considerInvariantsForSampling;
	}

	public void setConsiderInvariantsForSampling(boolean considerInvariantsForSampling) {
		settings.considerInvariantsForSampling = considerInvariantsForSampling;
	}

	public boolean isPivotEvaluation() {
		return settings.pivotEvaluation;
	}

	public void setPivotEvaluation(boolean pivotEvaluation) {
		settings.pivotEvaluation = pivotEvaluation;
	}

	public boolean isPoclDeterministicCalculation() {
		return settings.poclDeterministicCalculation;
	}

	public void setPoclDeterministicCalculation(boolean poclDeterministicCalculation) {
		settings.poclDeterministicCalculation = poclDeterministicCalculation;
	}

	public boolean isInvalidInvariantsBeingChecked() {
		return settings.invalidInvariantsBeingChecked;
	}

	public void setInvalidInvariantsBeingChecked(boolean invalidInvariantsBeingChecked) {
		settings.invalidInvariantsBeingChecked = invalidInvariantsBeingChecked;
	}
}
