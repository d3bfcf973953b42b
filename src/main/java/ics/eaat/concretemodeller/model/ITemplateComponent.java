package ics.eaat.concretemodeller.model;

import java.io.Serializable;

/** What a template can hold. */
public interface ITemplateComponent extends Serializable {
	public long getId();

	public String getName();
}
