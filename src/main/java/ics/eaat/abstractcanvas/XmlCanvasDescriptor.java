package ics.eaat.abstractcanvas;

import ics.eaat.abstractmodeller.model.Attribute;
import ics.eaat.abstractmodeller.model.PrmClass;
import ics.eaat.abstractmodeller.model.TextNode;
import ics.eaat.abstractnode.node.Node;
import ics.eaat.concretemodeller.model.IAssociation;
import ics.eaat.concretemodeller.model.IPort;
import ics.eaat.concretemodeller.model.IPrm;
import ics.eaat.concretemodeller.model.IPrmAttribute;
import ics.eaat.concretemodeller.model.IPrmClass;
import ics.eaat.concretemodeller.model.IPrmReference;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.draw2d.geometry.Rectangle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The stored state of a view, written as XML (".cmxCanvas", ".amxCanvas"): name, editor id,
 * viewpoint, visibility flags, hidden references and one element per object with its id, bounds
 * and shown children (attribute ids); text labels carry their text. Ids are resolved through IPrm
 * when a canvas is rebuilt from it.
 */
public class XmlCanvasDescriptor {

	/** One object of the view; text is set for a TextNode, children null = all shown. */
	static class Entry {
		long id;
		String text;
		Rectangle bounds;
		long[] children;
	}

	private String name;

	private String editorId;

	String viewPoint;

	boolean connectionsVisible = true;

	boolean attributesVisible = true;

	boolean labelsVisible = true;

	ArrayList<Entry> entries = new ArrayList<Entry>();

	/** Hidden references as ids of parent object, child object and slot. */
	ArrayList<long[]> hidden = new ArrayList<long[]>();

	public XmlCanvasDescriptor(String name, String editorId) {
		this.name = name;
		this.editorId = editorId;
	}

	/**
	 * Reads a descriptor written by save.
	 */
	public XmlCanvasDescriptor(File file) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			name = root.getAttribute("name");
			editorId = root.getAttribute("editor");
			viewPoint = root.hasAttribute("viewpoint") ? root.getAttribute("viewpoint") : null;
			connectionsVisible = Boolean.parseBoolean(root.getAttribute("connections"));
			attributesVisible = Boolean.parseBoolean(root.getAttribute("attributes"));
			labelsVisible = Boolean.parseBoolean(root.getAttribute("labels"));
			NodeList list = root.getElementsByTagName("object");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				Entry entry = new Entry();
				entry.id = Long.parseLong(e.getAttribute("id"));
				entry.text = e.hasAttribute("text") ? e.getAttribute("text") : null;
				entry.bounds = new Rectangle(Integer.parseInt(e.getAttribute("x")), Integer.parseInt(e.getAttribute("y")),
						Integer.parseInt(e.getAttribute("width")), Integer.parseInt(e.getAttribute("height")));
				if (e.hasAttribute("children")) {
					String[] ids = e.getAttribute("children").trim().split(" +");
					entry.children = new long[ids[0].equals("") ? 0 : ids.length];
					for (int j = 0; j < entry.children.length; j++) {
						entry.children[j] = Long.parseLong(ids[j]);
					}
				}
				entries.add(entry);
			}
			list = root.getElementsByTagName("hidden");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				hidden.add(new long[] { Long.parseLong(e.getAttribute("parent")), Long.parseLong(e.getAttribute("child")),
						Long.parseLong(e.getAttribute("slot")) });
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Unreadable canvas file " + file, e);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEditorId() {
		return editorId;
	}

	/**
	 * Writes "<name>.<extension>" into the folder and returns it.
	 */
	public File save(File folder, String extension) {
		File file = new File(folder, name + "." + extension);
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("canvas");
			doc.appendChild(root);
			root.setAttribute("name", name);
			root.setAttribute("editor", editorId);
			if (viewPoint != null) {
				root.setAttribute("viewpoint", viewPoint);
			}
			root.setAttribute("connections", Boolean.toString(connectionsVisible));
			root.setAttribute("attributes", Boolean.toString(attributesVisible));
			root.setAttribute("labels", Boolean.toString(labelsVisible));
			for (Entry entry : entries) {
				Element e = doc.createElement("object");
				e.setAttribute("id", Long.toString(entry.id));
				if (entry.text != null) {
					e.setAttribute("text", entry.text);
				}
				e.setAttribute("x", Integer.toString(entry.bounds.x));
				e.setAttribute("y", Integer.toString(entry.bounds.y));
				e.setAttribute("width", Integer.toString(entry.bounds.width));
				e.setAttribute("height", Integer.toString(entry.bounds.height));
				if (entry.children != null) {
					String ids = "";
					for (long id : entry.children) {
						ids = ids + id + " ";
					}
					e.setAttribute("children", ids.trim());
				}
				root.appendChild(e);
			}
			for (long[] ref : hidden) {
				Element e = doc.createElement("hidden");
				e.setAttribute("parent", Long.toString(ref[0]));
				e.setAttribute("child", Long.toString(ref[1]));
				e.setAttribute("slot", Long.toString(ref[2]));
				root.appendChild(e);
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(file));
		} catch (Exception e) {
			throw new IllegalStateException("Cannot write canvas file " + file, e);
		}
		return file;
	}

	/**
	 * Copies the state of an open canvas.
	 */
	void store(CanvasEditor<?> canvas) {
		name = canvas.getName();
		viewPoint = canvas.viewPoint == null ? null : canvas.viewPoint.getName();
		connectionsVisible = canvas.connectionsVisible;
		attributesVisible = canvas.attributesVisible;
		labelsVisible = canvas.labelsVisible;
		entries.clear();
		for (Object object : canvas.objects) {
			Entry entry = new Entry();
			entry.id = ((Node) object).getId();
			entry.text = object instanceof TextNode ? ((TextNode) object).getName() : null;
			entry.bounds = canvas.bounds.get(object).getCopy();
			ArrayList<?> shown = canvas.shown.get(object);
			if (shown != null) {
				entry.children = new long[shown.size()];
				for (int i = 0; i < shown.size(); i++) {
					entry.children[i] = childId(shown.get(i));
				}
			}
			entries.add(entry);
		}
		hidden.clear();
		for (IPrmReference reference : canvas.hidden) {
			IAssociation association = (IAssociation) reference;
			hidden.add(new long[] { association.getParentPort().getOwner().getId(), association.getChildPort().getOwner().getId(),
					association.getReferenceSlot().getId() });
		}
	}

	/**
	 * Fills an empty canvas with the objects, children and hidden references resolved through
	 * IPrm; ids that no longer resolve are dropped.
	 */
	void restore(CanvasEditor<?> canvas) {
		IPrm iprm = IPrm.getIPrm();
		canvas.connectionsVisible = connectionsVisible;
		canvas.attributesVisible = attributesVisible;
		canvas.labelsVisible = labelsVisible;
		for (Entry entry : entries) {
			Object object;
			if (entry.text != null) {
				object = new TextNode(entry.text);
			} else if (canvas.getType() == PrmClass.class) {
				object = iprm.getPrmClassById(entry.id);
			} else {
				object = iprm.getIPrmClassById(entry.id);
				if (object == null) {
					object = iprm.getTemplateById(entry.id);
				}
			}
			if (object == null) {
				continue;
			}
			canvas.addObject(object);
			canvas.setObjectLocation(object, entry.bounds.getCopy());
			if (entry.children != null) {
				ArrayList<Object> children = new ArrayList<Object>();
				for (Object child : CanvasEditor.childrenOf(object)) {
					for (long id : entry.children) {
						if (childId(child) == id) {
							children.add(child);
						}
					}
				}
				canvas.shown.put(object, children);
			}
		}
		for (long[] ref : hidden) {
			IPrmClass parent = iprm.getIPrmClassById(ref[0]);
			if (parent != null) {
				for (IPort port : parent.getIPorts()) {
					for (IAssociation association : port.getAssociations()) {
						if (association.getParentPort().getOwner() == parent && association.getChildPort().getOwner().getId() == ref[1]
								&& association.getReferenceSlot().getId() == ref[2] && !canvas.hidden.contains(association)) {
							canvas.hidden.add(association);
						}
					}
				}
			}
		}
	}

	/** An attribute's id stands for the attribute and for its IPrmAttribute. */
	private static long childId(Object child) {
		return child instanceof IPrmAttribute ? ((IPrmAttribute) child).getAttribute().getId() : ((Attribute) child).getId();
	}
}
