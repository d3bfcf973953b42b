/*
 * Declares an item tied to one reference slot, and it is serializable.
 */
package ics.eaat.concretemodeller.model;

import ics.eaat.abstractmodeller.model.ReferenceSlot;

import java.io.Serializable;

public interface IPrmReference extends Serializable {
	public ReferenceSlot getReferenceSlot();
}
