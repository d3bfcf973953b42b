/*
 * Represents one object bound to a class of the model. bind is the one place that builds its
 * attribute and port lists, both in the constructor and when IPrm loads a new class model. IPrm
 * and Sampler read and replace the package-visible fields directly. getLeafAssociations and
 * getDerivedRelationValues navigate the associations held on the ports.
 */
package ics.eaat.concretemodeller.model;

import ics.eaat.abstractmodeller.model.Attribute;
import ics.eaat.abstractmodeller.model.PrmClass;
import ics.eaat.abstractmodeller.model.ReferenceSlot;
import ics.eaat.abstractnode.node.Node;

import java.util.ArrayList;
import java.util.Hashtable;

/** An object of a class: an attribute per attribute of the class, a port per end of a slot the class sits at. */
public class IPrmClass extends Node implements ITemplateComponent {
	private static final long serialVersionUID = 1L;
	PrmClass prmClass;
	ArrayList<IPrmAttribute> iPrmAttributes = new ArrayList<IPrmAttribute>();
	ArrayList<IPort> iPorts = new ArrayList<IPort>();

	IPrmClass(String name, PrmClass prmClass) {
		super(name);
		// A new object has no old attributes, so nothing can be lost and the list is thrown away.
		bind(prmClass, new ArrayList<String>());
	}

	/** Fresh attributes and ports; evidence is carried over by attribute name, or reported in lost. */
	void bind(PrmClass prmClass, ArrayList<String> lost) {
		ArrayList<IPrmAttribute> oldAttributes = iPrmAttributes;
		this.prmClass = prmClass;
		iPrmAttributes = new ArrayList<IPrmAttribute>();
		for (Attribute attribute : prmClass.getAllAttributes()) {
			iPrmAttributes.add(new IPrmAttribute(this, attribute));
		}
		for (IPrmAttribute old : oldAttributes) {
			String evidence = old.continuousEvidence;
			// Null or empty evidence counts as carried, so only real evidence can be reported
			// lost. Real evidence lands on the first new attribute with the same name.
			boolean carried = evidence == null || evidence.equals("");
			for (IPrmAttribute now : iPrmAttributes) {
				if (!carried && now.getAttribute().getName().equals(old.getAttribute().getName())) {
					now.continuousEvidence = evidence;
					carried = true;
				}
			}
			if (!carried) {
				// Example: evidence "true" on an attribute the new class no longer has gives
				// "Evidence <object>.<attribute> = true".
				lost.add("Evidence " + old + " = " + evidence);
			}
		}
		iPorts = new ArrayList<IPort>();
		// Ports come from every slot of every class in the model IPrm currently holds. A class
		// that is a kind of the slot's source gets a parent-side port, one that is a kind of the
		// target gets a child-side port, and one that fits both ends gets both.
		for (PrmClass c : IPrm.getIPrm().getMetaModel().getPrmClasses()) {
			for (ReferenceSlot slot : c.getReferenceSlots()) {
				if (prmClass.isKindOf(slot.getSource())) {
					iPorts.add(new IPort(this, slot, true));
				}
				if (prmClass.isKindOf(slot.getTarget())) {
					iPorts.add(new IPort(this, slot, false));
				}
			}
		}
	}

	public PrmClass getPrmClass() {
		return prmClass;
	}

	public ArrayList<IPrmAttribute> getIPrmAttributes() {
		return iPrmAttributes;
	}

	public IPrmAttribute getIPrmAttribute(Attribute attribute) {
		for (IPrmAttribute iAttribute : iPrmAttributes) {
			if (iAttribute.getAttribute() == attribute) {
				return iAttribute;
			}
		}
		return null;
	}

	public ArrayList<IPort> getIPorts() {
		return iPorts;
	}

	/** parentSide: the slot's source end. */
	public IPort getIPort(ReferenceSlot slot, boolean parentSide) {
		for (IPort port : iPorts) {
			if (port.getReferenceSlot() == slot && port.isParentSide() == parentSide) {
				return port;
			}
		}
		return null;
	}

	/** The associations on this object's ports that are no association's parent. */
	public ArrayList<IAssociation> getLeafAssociations() {
		ArrayList<IAssociation> list = new ArrayList<IAssociation>();
		for (IPort port : iPorts) {
			for (IAssociation association : port.getAssociations()) {
				// An association joins two ports, possibly both on this object, so duplicates are
				// skipped.
				if (association.children.isEmpty() && !list.contains(association)) {
					list.add(association);
				}
			}
		}
		return list;
	}

	/** For each derived slot of the class, the objects reached along its dot path of slot names. */
	public Hashtable<ReferenceSlot, ArrayList<IPrmClass>> getDerivedRelationValues() {
		Hashtable<ReferenceSlot, ArrayList<IPrmClass>> table = new Hashtable<ReferenceSlot, ArrayList<IPrmClass>>();
		for (ReferenceSlot slot : prmClass.getAllReferenceSlots()) {
			if (slot.isPOCLDerived()) {
				ArrayList<IPrmClass> reached = new ArrayList<IPrmClass>();
				reached.add(this);
				// Example: derivation "owner.site" starts from this object, follows its
				// parent-side "owner" ports to their child objects, then goes from those along
				// "site". Each step keeps each object once, and a step with no match empties the
				// result.
				for (String step : slot.getDerivation().split("\\.")) {
					ArrayList<IPrmClass> next = new ArrayList<IPrmClass>();
					for (IPrmClass object : reached) {
						for (IPort port : object.iPorts) {
							if (port.isParentSide() && port.getReferenceSlot().getName().equals(step)) {
								for (IAssociation association : port.getAssociations()) {
									IPrmClass child = association.getChildPort().getOwner();
									if (!next.contains(child)) {
										next.add(child);
									}
								}
							}
						}
					}
					reached = next;
				}
				table.put(slot, reached);
			}
		}
		return table;
	}
}
