/*
 * Groups objects and other templates under one name. IPrm lists a template as a discrepancy when
 * it holds one, and removes objects from every listed template.
 */
package ics.eaat.concretemodeller.model;

import ics.eaat.abstractnode.node.Node;

import java.util.ArrayList;

/** A named group of objects (and templates). */
public class ITemplate extends Node implements ITemplateComponent {
	private static final long serialVersionUID = 1L;
	private ArrayList<ITemplateComponent> components = new ArrayList<ITemplateComponent>();

	public ITemplate(String name) {
		super(name);
	}

	public ArrayList<ITemplateComponent> getComponents() {
		return components;
	}
}
