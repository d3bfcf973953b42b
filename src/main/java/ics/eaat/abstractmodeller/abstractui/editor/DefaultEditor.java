/*
 * Canvas editor over the classes of the class model; each switch stores a visibility flag
 * inherited from CanvasEditor and redraws at once so the change shows.
 */
package ics.eaat.abstractmodeller.abstractui.editor;

import ics.eaat.abstractcanvas.CanvasEditor;
import ics.eaat.abstractcanvas.MetaCanvasBase;
import ics.eaat.abstractmodeller.model.Attribute;
import ics.eaat.abstractmodeller.model.PrmClass;

import java.util.ArrayList;

/** The class-model view (read only): classes with their shown attributes, slots as connections. */
public class DefaultEditor extends CanvasEditor<PrmClass> implements MetaCanvasBase<PrmClass> {

	public Class<?> getType() {
		return PrmClass.class;
	}

	public void setVisibleAttributeForPrmClass(PrmClass prmClass, ArrayList<Attribute> attributes) {
		// Chooses which attributes of the given class the canvas draws.
		setShowableChildren(prmClass, attributes);
	}

	public void setClassConnectionVisible(boolean visible) {
		connectionsVisible = visible;
		refresh();
	}

	public void setClassAttributesVisible(boolean visible) {
		attributesVisible = visible;
		refresh();
	}

	public void refreshSelfReferences() {
		refresh();
	}
}
