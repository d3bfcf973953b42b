/*
 * Declares what a template canvas must offer beyond CanvasBase: viewpoint and permission checks,
 * flags for drawn details, and its property sheet page.
 */
package ics.eaat.concretemodeller.controller;

import ics.eaat.abstractcanvas.CanvasBase;
import ics.eaat.abstractmodeller.model.PrmClass;
import ics.eaat.abstractmodeller.model.ReferenceSlot;

import org.eclipse.ui.views.properties.IPropertySheetPage;

/**
 * The type parameter is named Node, so inside this interface that name refers to the parameter
 * rather than to any Node class.
 */
public interface TemplateCanvasBase<Node> extends CanvasBase<Node> {

	public boolean hasViewPoint();

	public boolean canAddObject(PrmClass prmClass);

	public boolean isConnectionAllowed(ReferenceSlot referenceSlot);

	public boolean isObjectConnectionVisible();

	public boolean isObjectAttributesVisible();

	public boolean isConnectionLabelVisible();

	public boolean isConnectionRolesNameVisible();

	public IPropertySheetPage getPropertiesPage();
}
