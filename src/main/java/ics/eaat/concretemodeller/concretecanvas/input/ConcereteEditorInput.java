/*
 * Editor input that carries a viewpoint alongside the canvas descriptor and the listed flag.
 */
package ics.eaat.concretemodeller.concretecanvas.input;

import ics.eaat.abstractcanvas.DefaultEditorInput;
import ics.eaat.abstractcanvas.XmlCanvasDescriptor;
import ics.eaat.abstractmodeller.model.ViewPoint;

/** Input of an object view restricted to the classes of a viewpoint. */
public class ConcereteEditorInput extends DefaultEditorInput {
	private ViewPoint viewPoint;

	public ConcereteEditorInput(XmlCanvasDescriptor descriptor, boolean listed, ViewPoint viewPoint) {
		// The last two flags of DefaultEditorInput are fixed to false for every object view.
		super(descriptor, listed, false, false);
		this.viewPoint = viewPoint;
	}

	public ViewPoint getViewPoint() {
		return viewPoint;
	}
}
