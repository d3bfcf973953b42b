/*
 * Serializable record of one class placed on a class-model canvas. It names the class by
 * prmClassId rather than holding the object, and keeps its scene location as an AWT Point and the
 * ids of the attributes it showed, all set once in the constructor.
 */
package abstractmodeller.view.canvas;

import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;

/** A class on an old class-model canvas: its id, location and shown attribute ids (read only). */
public class PrmClassWidgetPersistance implements Serializable {
	private static final long serialVersionUID = 1L;
	private long prmClassId;
	private Point sceneLocation;
	/**
	 * These are attribute ids, not attributes, so a reader must resolve them against the model.
	 */
	private ArrayList<Long> showableAttributes;

	public PrmClassWidgetPersistance(long prmClassId, Point sceneLocation, ArrayList<Long> showableAttributes) {
		this.prmClassId = prmClassId;
		this.sceneLocation = sceneLocation;
		this.showableAttributes = showableAttributes;
	}

	public long getPrmClassId() {
		return prmClassId;
	}

	public Point getSceneLocation() {
		return sceneLocation;
	}

	public ArrayList<Long> getShowableAttributes() {
		return showableAttributes;
	}
}
