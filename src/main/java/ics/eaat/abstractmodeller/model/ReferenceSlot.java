/*
 * Model reference from a source class to a target class, registered with its source on creation; a
 * non-empty derivation marks it as derived.
 */
package ics.eaat.abstractmodeller.model;

import ics.eaat.abstractnode.node.Node;

/** A reference from a source class to a target class; a derived one's derivation is a dot path of slot names. */
public class ReferenceSlot extends Node {
	private static final long serialVersionUID = 1L;
	private PrmClass source;
	private PrmClass target;
	private String derivation;

	/** Adds itself to the source's reference slots. */
	public ReferenceSlot(String name, PrmClass source, PrmClass target) {
		super(name);
		this.source = source;
		this.target = target;
		// The source must be non-null.
		source.getReferenceSlots().add(this);
	}

	public PrmClass getSource() {
		return source;
	}

	public PrmClass getTarget() {
		return target;
	}

	public boolean isPOCLDerived() {
		// Null and "" both mean a plain, stored reference.
		return derivation != null && !derivation.equals("");
	}

	public String getDerivation() {
		return derivation;
	}

	public void setDerivation(String derivation) {
		this.derivation = derivation;
	}
}
