/*
 * Model class that builds its full set of attributes and reference slots by recursing up the
 * super-class chain, inherited entries first. Lookups by id and kind checks walk the same chain,
 * and names give the sort order.
 */
package ics.eaat.abstractmodeller.model;

import ics.eaat.abstractnode.node.Node;

import java.util.ArrayList;

/**
 * A class of the class model: attributes, reference slots it is the source of, and an optional
 * super class whose attributes and slots it inherits.
 */
public class PrmClass extends Node implements Comparable<PrmClass> {
	private static final long serialVersionUID = 1L;
	private PrmClass superClass;
	private ArrayList<Attribute> attributes = new ArrayList<Attribute>();
	private ArrayList<ReferenceSlot> referenceSlots = new ArrayList<ReferenceSlot>();

	public PrmClass(String name) {
		super(name);
	}

	public ArrayList<Attribute> getAttributes() {
		return attributes;
	}

	/** Inherited and own attributes; an own attribute takes the place of the one it overrides. */
	public ArrayList<Attribute> getAllAttributes() {
		ArrayList<Attribute> all = superClass == null ? new ArrayList<Attribute>() : superClass.getAllAttributes();
		for (Attribute attribute : attributes) {
			// An overriding attribute takes the inherited entry's slot and keeps its position:
			// super [a, b] plus an own c overriding a gives [c, b]; any other attribute is
			// appended.
			int overridden = all.indexOf(attribute.getSuperAttribute());
			if (overridden >= 0) {
				all.set(overridden, attribute);
			} else {
				all.add(attribute);
			}
		}
		return all;
	}

	public ArrayList<ReferenceSlot> getReferenceSlots() {
		return referenceSlots;
	}

	public ArrayList<ReferenceSlot> getAllReferenceSlots() {
		// No overriding here: inherited slots come first, then own ones, and all are kept.
		ArrayList<ReferenceSlot> all = superClass == null ? new ArrayList<ReferenceSlot>() : superClass.getAllReferenceSlots();
		all.addAll(referenceSlots);
		return all;
	}

	/** True for this class and its subclasses. */
	public boolean isKindOf(PrmClass other) {
		return this == other || (superClass != null && superClass.isKindOf(other));
	}

	public Attribute getAttributeById(long id) {
		// Overridden attributes are no longer in the merged list, so their ids give null.
		for (Attribute attribute : getAllAttributes()) {
			if (attribute.getId() == id) {
				return attribute;
			}
		}
		return null;
	}

	public int compareTo(PrmClass other) {
		return getName().compareTo(other.getName());
	}
}
