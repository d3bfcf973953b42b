/*
 * Holds one end of a reference slot on one object, along with the associations attached there.
 * IPrmClass.bind makes a fresh set of ports each time an object is bound to a class.
 */
package ics.eaat.concretemodeller.model;

import ics.eaat.abstractmodeller.model.ReferenceSlot;

import java.io.Serializable;
import java.util.ArrayList;

/** One end of a reference slot on an object: the parent side is the slot's source end. */
public class IPort implements Serializable {
	private static final long serialVersionUID = 1L;
	private IPrmClass owner;
	private ReferenceSlot referenceSlot;
	private boolean parentSide;
	/**
	 * Every association that meets at this end. IPrm.createAssociation adds an association to both
	 * ends' lists, and removeAssociation takes it off both.
	 */
	private ArrayList<IAssociation> associations = new ArrayList<IAssociation>();

	IPort(IPrmClass owner, ReferenceSlot referenceSlot, boolean parentSide) {
		this.owner = owner;
		this.referenceSlot = referenceSlot;
		this.parentSide = parentSide;
	}

	public IPrmClass getOwner() {
		return owner;
	}

	public ReferenceSlot getReferenceSlot() {
		return referenceSlot;
	}

	public boolean isParentSide() {
		return parentSide;
	}

	public ArrayList<IAssociation> getAssociations() {
		return associations;
	}
}
