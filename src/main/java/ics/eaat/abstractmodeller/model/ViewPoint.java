/*
 * Named node listing classes; getPrmClasses returns the live list, so callers edit the selection
 * through it.
 */
package ics.eaat.abstractmodeller.model;

import ics.eaat.abstractnode.node.Node;

import java.util.ArrayList;

/** A named selection of the classes a concrete view admits. */
public class ViewPoint extends Node {
	private static final long serialVersionUID = 1L;
	private ArrayList<PrmClass> prmClasses = new ArrayList<PrmClass>();

	public ViewPoint(String name) {
		super(name);
	}

	public ArrayList<PrmClass> getPrmClasses() {
		return prmClasses;
	}
}
