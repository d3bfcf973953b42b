package ics.eaat.concretemodeller.model;

import ics.eaat.abstractmodeller.model.ReferenceSlot;

import java.io.Serializable;

/** A reference between objects along a reference slot. */
public interface IPrmReference extends Serializable {
	public ReferenceSlot getReferenceSlot();
}
