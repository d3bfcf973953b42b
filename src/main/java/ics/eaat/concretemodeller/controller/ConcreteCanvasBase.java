/*
 * Declares what a concrete-model canvas over elements of type T must offer beyond CanvasBase. It
 * covers hiding and showing single references, checks on whether a class instance, an object or a
 * reference-slot connection may be added, and flags for which object details are drawn. It also
 * gives access to the property sheet page and the current mode.
 */
package ics.eaat.concretemodeller.controller;

import ics.eaat.abstractcanvas.CanvasBase;
import ics.eaat.abstractmodeller.model.ReferenceSlot;
import ics.eaat.abstractnode.node.Node;
import ics.eaat.concretemodeller.model.IPrmReference;

import java.util.ArrayList;

import org.eclipse.ui.views.properties.IPropertySheetPage;

public interface ConcreteCanvasBase<T> extends CanvasBase<T> {
	public void addToHiddenReferences(IPrmReference reference);

	public void removeHiddenReference(IPrmReference reference);

	public boolean hasViewPoint();

	public boolean canAddInstanceOf(Node prmClass);

	public boolean canAddObject(T Object);

	public boolean isReferenceHidden(IPrmReference reference);

	public boolean isConnectionAllowed(ReferenceSlot referenceSlot);

	public boolean isObjectConnectionVisible();

	public boolean isObjectAttributesVisible();

	public boolean isConnectionLabelVisible();

	public boolean isConnectionRolesNameVisible();

	/**
	 * Takes the children as a wildcard list, so callers may pass an ArrayList of any element type.
	 */
	public void setShowableChildren(T container, ArrayList<?> children);

	public IPropertySheetPage getPropertiesPage();

	public boolean isDefaultMode();

	public boolean isObjectMode();
}
