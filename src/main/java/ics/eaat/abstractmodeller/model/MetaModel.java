/*
 * Serializable root of the class model; both getters return the live lists, so callers add and
 * remove classes and viewpoints through them.
 */
package ics.eaat.abstractmodeller.model;

import java.io.Serializable;
import java.util.ArrayList;

/** The class model held in a ".prm" file: its classes and viewpoints. */
public class MetaModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private ArrayList<PrmClass> prmClasses = new ArrayList<PrmClass>();
	private ArrayList<ViewPoint> viewPoints = new ArrayList<ViewPoint>();

	public ArrayList<PrmClass> getPrmClasses() {
		return prmClasses;
	}

	public ArrayList<ViewPoint> getViewPoints() {
		return viewPoints;
	}
}
