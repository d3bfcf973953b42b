/*
 * Editor input that carries an XmlCanvasDescriptor and a readOnly flag to CanvasEditor.init, which
 * reads both; the name and tooltip both come from the descriptor's name.
 */
package ics.eaat.abstractcanvas;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/** Input of the canvas editors: the view's descriptor, from which the editor builds its canvas. */
public class DefaultEditorInput implements IEditorInput {
	private XmlCanvasDescriptor descriptor;

	/**
	 * Package-visible so CanvasEditor.init reads it directly.
	 */
	boolean readOnly;

	/** readOnly gives a canvas without editing; the other flags are unused. */
	public DefaultEditorInput(XmlCanvasDescriptor descriptor, boolean listed, boolean template, boolean readOnly) {
		this.descriptor = descriptor;
		this.readOnly = readOnly;
	}

	public XmlCanvasDescriptor getDescriptor() {
		return descriptor;
	}

	public boolean exists() {
		// exists returns false and getPersistable returns null, so the workbench neither lists
		// this input among recent files nor restores it at startup.
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		return descriptor.getName();
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return descriptor.getName();
	}

	public <A> A getAdapter(Class<A> adapter) {
		return null;
	}
}
