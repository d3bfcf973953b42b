package ics.eaat.abstractmodeller.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named selection of the classes a concrete view admits.
 */
public class ViewPoint implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private ArrayList<PrmClass> prmClasses = new ArrayList<PrmClass>();

	public ViewPoint(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public ArrayList<PrmClass> getPrmClasses() {
		return prmClasses;
	}

	public String toString() {
		return name;
	}
}
