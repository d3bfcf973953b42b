/*
 * Adapts an ITemplate into an Eclipse editor input, naming the editor id meant to open it and
 * taking name and tooltip from the template.
 */
package ics.eaat.concretemodeller.controller;

import ics.eaat.concretemodeller.model.ITemplate;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class TemplateEditorInput implements IEditorInput {
	protected ITemplate template;

	public final static String EDITOR_ID = "ics.eaat.concretemodeller.templateui.editor.TemplateEditor";

	public TemplateEditorInput(ITemplate template) {
		this.template = template;
	}

	/**
	 * Returns the template for every requested adapter type, not only ITemplate.
	 */
	public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
		return this.template;
	}

	public boolean exists() {
		// Returning false keeps the input out of the recently opened list, and the null
		// persistable below means it is not restored on restart.
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;

	}

	public String getName() {
		return this.template.getName();

	}

	public IPersistableElement getPersistable() {
		return null;

	}

	public String getToolTipText() {
		return this.template.getName();

	}

	public ITemplate getTemplate() {
		return template;
	}

}
