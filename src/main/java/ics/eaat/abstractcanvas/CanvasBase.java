/*
 * Lets controller code query and fill a canvas without knowing its editor class. It covers the
 * name, the model type, membership, the placing of objects, and the two refresh calls made after
 * save-state or filter changes.
 */
package ics.eaat.abstractcanvas;

import java.util.ArrayList;

import org.eclipse.draw2d.geometry.Rectangle;

/** A canvas (an editor) showing model objects of type T at their bounds. */
public interface CanvasBase<T> {

	public String getName();

	public void setName(String name);

	/** IPrmClass.class for object canvases, PrmClass.class for class-model canvases. */
	public Class<?> getType();

	public boolean containsObject(Object object);

	public void addObject(Object object);

	/** A width or height of -1 leaves that size to the figure. */
	public void setObjectLocation(Object object, Rectangle bounds);

	public ArrayList<Object> getObjects();

	/** Re-reads the dirty state from the controller's saved flag. */
	public void refreshSaveAction();

	/** Redraws the canvas, applying hidden references and visibility flags. */
	public void refreshFilters();
}
