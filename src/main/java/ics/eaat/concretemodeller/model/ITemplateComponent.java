/*
 * Lets objects and templates share a template's list, looked up by id.
 */
package ics.eaat.concretemodeller.model;

import java.io.Serializable;

public interface ITemplateComponent extends Serializable {
	public long getId();

	public String getName();
}
