/*
 * Serializable record of one object on an object canvas, kept as the object's id and its scene
 * location; unlike the class-model record it stores no shown attributes.
 */
package concretemodeller.view.canvas;

import java.awt.Point;
import java.io.Serializable;

/** An object on an old object canvas: its id and location (read only). */
public class IPrmClassWidgetPersistance implements Serializable {
	private static final long serialVersionUID = 1L;
	private long iPrmClassId;
	private Point sceneLocation;

	public IPrmClassWidgetPersistance(long iPrmClassId, Point sceneLocation) {
		this.iPrmClassId = iPrmClassId;
		this.sceneLocation = sceneLocation;
	}

	public long getiPrmClassId() {
		return iPrmClassId;
	}

	public Point getSceneLocation() {
		return sceneLocation;
	}
}
