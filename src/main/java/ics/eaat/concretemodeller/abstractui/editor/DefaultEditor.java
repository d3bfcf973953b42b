/*
 * Canvas editor of the object model that admits an object only when its class passes
 * canAddInstanceOf.
 */
package ics.eaat.concretemodeller.abstractui.editor;

import ics.eaat.abstractcanvas.CanvasEditor;
import ics.eaat.abstractnode.node.Node;
import ics.eaat.concretemodeller.controller.ConcreteCanvasBase;
import ics.eaat.concretemodeller.model.IPrmClass;

/** The object view: objects of the model with their attributes and associations. */
public class DefaultEditor extends CanvasEditor<Node> implements ConcreteCanvasBase<Node> {

	public Class<?> getType() {
		return IPrmClass.class;
	}

	/** An object whose class the viewpoint admits; labels and templates always. */
	public boolean canAddObject(Node object) {
		// Only IPrmClass objects are checked against their class; any other Node passes.
		return !(object instanceof IPrmClass) || canAddInstanceOf(((IPrmClass) object).getPrmClass());
	}

	/** An editable view, not a read-only generated one. */
	public boolean isDefaultMode() {
		return !readOnly;
	}

	/** Shows objects, not attributes. */
	public boolean isObjectMode() {
		return true;
	}
}
