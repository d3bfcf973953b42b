/*
 * Holds the objects made from an XML data file; only the model package can create it, and the
 * getter returns the list it holds.
 */
package ics.eaat.concretemodeller.model;

import java.util.ArrayList;

/** The result of generating objects from an XML data file: the objects made. */
public class XMLMapping {
	private ArrayList<IPrmClass> iprmClasses;

	XMLMapping(ArrayList<IPrmClass> iprmClasses) {
		this.iprmClasses = iprmClasses;
	}

	public ArrayList<IPrmClass> getIprmClasses() {
		return iprmClasses;
	}
}
