/*
 * Keeps a view's state as a DOM element, either created with a name and editor id or parsed from a
 * saved file. store clears the element and rewrites it from a CanvasEditor's package-visible
 * fields. restore reads the elements back and fills an empty editor, resolving ids through IPrm,
 * and save writes the element to a new file. Objects are kept only as numeric ids, so whatever the
 * model no longer has is dropped on restore.
 */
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
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.draw2d.geometry.Rectangle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The state of a view as the XML it is saved as (".cmxCanvas", ".amxCanvas"): name, editor id, viewpoint,
 * flags, an object element per object (id, bounds, shown attribute ids, label text), hidden references.
 */
public class XmlCanvasDescriptor {

	/**
	 * Package-visible: CanvasEditor.init reads its viewpoint attribute directly.
	 */
	Element root;

	public XmlCanvasDescriptor(String name, String editorId) {
		root = document(null).createElement("canvas");
		root.setAttribute("name", name);
		root.setAttribute("editor", editorId);
	}

	public XmlCanvasDescriptor(File file) {
		root = document(file).getDocumentElement();
	}

	private static Document document(File file) {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			return file == null ? builder.newDocument() : builder.parse(file);
		} catch (Exception e) {
			// Any parser setup or parse failure becomes an IllegalArgumentException; file is null
			// when an empty document is built.
			throw new IllegalArgumentException("Unreadable canvas file " + file, e);
		}
	}

	public String getName() {
		return root.getAttribute("name");
	}

	public void setName(String name) {
		root.setAttribute("name", name);
	}

	public String getEditorId() {
		return root.getAttribute("editor");
	}

	/** Writes "<name>.<extension>" ("<name> <n>.<extension>" when taken), the name cut to 64 file-safe characters. */
	public File save(File folder, String extension) throws IOException {
		// Everything but word characters, spaces and hyphens becomes an underscore, so "A/B: v1"
		// becomes "A_B_ v1", and the result is then cut to 64 characters.
		String base = getName().replaceAll("[^\\w -]", "_");
		base = base.substring(0, Math.min(base.length(), 64));
		File file = new File(folder, base + "." + extension);
		// Existing files are never overwritten. If "Plant.cmxCanvas" exists, the file is "Plant
		// 2.cmxCanvas", then "Plant 3.cmxCanvas", so every save makes a new file.
		for (int i = 2; file.exists(); i++) {
			file = new File(folder, base + " " + i + "." + extension);
		}
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(root), new StreamResult(file));
		} catch (TransformerException e) {
			throw new IOException("Cannot write canvas file " + file, e);
		}
		return file;
	}

	private Element add(String tag) {
		return (Element) root.appendChild(root.getOwnerDocument().createElement(tag));
	}

	ArrayList<Element> elements(String tag) {
		ArrayList<Element> list = new ArrayList<Element>();
		// getElementsByTagName searches all descendants in document order; store writes these
		// elements only as direct children of root.
		NodeList nodes = root.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}

	void store(CanvasEditor<?> canvas) {
		// Removing all children first makes each store replace the earlier content. Root
		// attributes not set below are kept, so an earlier viewpoint attribute stays when the
		// canvas has none.
		while (root.hasChildNodes()) {
			root.removeChild(root.getFirstChild());
		}
		setName(canvas.getName());
		if (canvas.viewPoint != null) {
			root.setAttribute("viewpoint", canvas.viewPoint.getName());
		}
		root.setAttribute("connections", "" + canvas.connectionsVisible);
		root.setAttribute("attributes", "" + canvas.attributesVisible);
		for (Object object : canvas.objects) {
			Element e = add("object");
			// Every object must be a Node. Text labels keep their id as well, though restore
			// ignores it for them.
			e.setAttribute("id", "" + ((Node) object).getId());
			if (object instanceof TextNode) {
				e.setAttribute("text", ((TextNode) object).getName());
			}
			// Sizes of -1 are written as -1 and restored unchanged.
			Rectangle r = canvas.bounds.get(object);
			e.setAttribute("x", "" + r.x);
			e.setAttribute("y", "" + r.y);
			e.setAttribute("width", "" + r.width);
			e.setAttribute("height", "" + r.height);
			if (canvas.shown.containsKey(object)) {
				// Child ids become a space-separated list such as "12 15 31". An empty shown entry
				// writes children="" and restores as showing nothing.
				String ids = "";
				for (Object child : canvas.shown.get(object)) {
					ids = ids + childId(child) + " ";
				}
				e.setAttribute("children", ids.trim());
			}
		}
		for (IPrmReference reference : canvas.hidden) {
			// Hidden references must be IAssociations. Each is saved by its parent-owner id,
			// child-owner id and slot id.
			IAssociation association = (IAssociation) reference;
			Element e = add("hidden");
			e.setAttribute("parent", "" + association.getParentPort().getOwner().getId());
			e.setAttribute("child", "" + association.getChildPort().getOwner().getId());
			e.setAttribute("slot", "" + association.getReferenceSlot().getId());
		}
	}

	/** Fills an empty canvas, resolving ids through IPrm; ids that no longer resolve are dropped. */
	void restore(CanvasEditor<?> canvas) {
		IPrm iprm = IPrm.getIPrm();
		// A missing flag reads as "" and so as true, so descriptors that never saved the flags
		// show both connections and attributes.
		canvas.connectionsVisible = !root.getAttribute("connections").equals("false");
		canvas.attributesVisible = !root.getAttribute("attributes").equals("false");
		for (Element e : elements("object")) {
			long id = Long.parseLong(e.getAttribute("id"));
			// Class-model canvases resolve ids as PrmClasses and all others as IPrmClasses, with
			// templates as the fallback below.
			Object object = canvas.getType() == PrmClass.class ? iprm.getPrmClassById(id) : iprm.getIPrmClassById(id);
			if (e.hasAttribute("text")) {
				// a class-model view gets its label from Controller.restoreAbstractView
				object = canvas.getType() == PrmClass.class ? null : new TextNode(e.getAttribute("text"));
			} else if (object == null) {
				object = iprm.getTemplateById(id);
			}
			if (object == null) {
				continue;
			}
			canvas.addObject(object);
			// Both calls refresh, which returns at once while the editor has no canvas yet.
			canvas.setObjectLocation(object, new Rectangle(number(e, "x"), number(e, "y"), number(e, "width"), number(e, "height")));
			if (e.hasAttribute("children")) {
				// Padding with spaces makes contains match whole ids: " 12 15 " contains " 15 "
				// but not " 5 ". Restored children follow childrenOf order, not the saved order.
				String ids = " " + e.getAttribute("children") + " ";
				ArrayList<Object> children = new ArrayList<Object>();
				for (Object child : CanvasEditor.childrenOf(object)) {
					if (ids.contains(" " + childId(child) + " ")) {
						children.add(child);
					}
				}
				// Written directly rather than through setShowableChildren, which would refresh
				// again.
				canvas.shown.put(object, children);
			}
		}
		for (Element e : elements("hidden")) {
			IPrmClass parent = iprm.getIPrmClassById(Long.parseLong(e.getAttribute("parent")));
			// The key joins child-owner id and slot id, as in "42 7". Every association from a
			// port owned by the parent that matches both is hidden.
			String key = e.getAttribute("child") + " " + e.getAttribute("slot");
			if (parent != null) {
				for (IPort port : parent.getIPorts()) {
					for (IAssociation association : port.getAssociations()) {
						if (association.getParentPort().getOwner() == parent
								&& key.equals(association.getChildPort().getOwner().getId() + " " + association.getReferenceSlot().getId())) {
							canvas.addToHiddenReferences(association);
						}
					}
				}
			}
		}
	}

	private static int number(Element e, String name) {
		// A missing or non-numeric attribute throws NumberFormatException, which ends the whole
		// restore.
		return Integer.parseInt(e.getAttribute(name));
	}

	/** An attribute's id stands for the attribute and for its IPrmAttribute. */
	private static long childId(Object child) {
		return child instanceof IPrmAttribute ? ((IPrmAttribute) child).getAttribute().getId() : ((Attribute) child).getId();
	}
}
