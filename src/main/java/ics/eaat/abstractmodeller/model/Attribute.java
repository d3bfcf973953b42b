/*
 * Model attribute that belongs to one class and may override an attribute of a super class,
 * forming a chain that PrmClass uses when it merges inherited attributes.
 */
package ics.eaat.abstractmodeller.model;

import ics.eaat.abstractnode.node.Node;

import java.util.ArrayList;

/** An attribute of a class; its derivation is the prior probability that it is true, as text. */
public class Attribute extends Node {
	private static final long serialVersionUID = 1L;
	private String derivation;
	private Attribute superAttribute;

	/** Adds itself to the owner's attributes. */
	public Attribute(String name, PrmClass owner) {
		super(name);
		// The owner must be non-null; constructing an Attribute is enough to attach it to its
		// class.
		owner.getAttributes().add(this);
	}

	public String getDerivation() {
		return derivation;
	}

	public void setDerivation(String derivation) {
		this.derivation = derivation;
	}

	/** The attribute of a super class that this one overrides, or null. */
	public Attribute getSuperAttribute() {
		return superAttribute;
	}

	/** The overridden attributes up the class hierarchy, nearest first. */
	public ArrayList<Attribute> getMultilevelSuperAttributes() {
		ArrayList<Attribute> list = new ArrayList<Attribute>();
		// Follows the chain until null: if A overrides B and B overrides C, A gives [B, C]; with
		// no super attribute the list is empty.
		for (Attribute a = superAttribute; a != null; a = a.getSuperAttribute()) {
			list.add(a);
		}
		return list;
	}
}
