/*
 * Object-level link between two ports that can nest under a parent association; parent and
 * children are package-private, so code in this package maintains them.
 */
package ics.eaat.concretemodeller.model;

import ics.eaat.abstractmodeller.model.ReferenceSlot;

import java.util.ArrayList;

/** A reference from a parent port to a child port, optionally under a parent association. */
public class IAssociation implements IPrmReference {
	private static final long serialVersionUID = 1L;
	private IPort parentPort;
	private IPort childPort;
	IAssociation parent;
	/** The associations that have this one as parent. */
	ArrayList<IAssociation> children = new ArrayList<IAssociation>();

	IAssociation(IAssociation parent, IPort parentPort, IPort childPort) {
		this.parent = parent;
		this.parentPort = parentPort;
		this.childPort = childPort;
	}

	public IPort getParentPort() {
		return parentPort;
	}

	public IPort getChildPort() {
		return childPort;
	}

	public ReferenceSlot getReferenceSlot() {
		// The slot comes from the parent port, which must be non-null.
		return parentPort.getReferenceSlot();
	}
}
