/*
 * Adds the calls a class-model canvas needs to the canvas contract: which attributes each class
 * shows, the switches for slot connections and for attributes, and re-routing self-reference
 * loops.
 */
package ics.eaat.abstractcanvas;

import ics.eaat.abstractmodeller.model.Attribute;
import ics.eaat.abstractmodeller.model.PrmClass;

import java.util.ArrayList;

/** A class-model canvas: classes with their shown attributes, reference slots as connections. */
public interface MetaCanvasBase<T> extends CanvasBase<T> {

	public void setVisibleAttributeForPrmClass(PrmClass prmClass, ArrayList<Attribute> attributes);

	public void setClassConnectionVisible(boolean visible);

	public void setClassAttributesVisible(boolean visible);

	/** Re-routes the loops of slots whose source class is also their target. */
	public void refreshSelfReferences();
}
