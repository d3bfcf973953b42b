/*
 * Pairs a view's XmlCanvasDescriptor with its editor while the editor is open.
 * setCanvasBaseDisposed clears the editor, and restoreCanvasBase sets it again when the view
 * reopens. Queries go to the open canvas when there is one and to the descriptor otherwise.
 * synchronize copies the open editor's state back into the descriptor.
 */
package ics.eaat.abstractcanvas;

import ics.eaat.concretemodeller.model.IPrmClass;

import org.w3c.dom.Element;

/** A view of the project: its descriptor and, while it is open, its canvas. */
public class CanvasView {
	private CanvasBase<?> canvasBase;

	private XmlCanvasDescriptor descriptor;

	/** canvasBase is null for a view that is registered closed. */
	public CanvasView(CanvasBase<?> canvasBase, XmlCanvasDescriptor descriptor) {
		this.canvasBase = canvasBase;
		this.descriptor = descriptor;
	}

	public CanvasBase<?> getCanvasBase() {
		return canvasBase;
	}

	public XmlCanvasDescriptor getXmlDescriptor() {
		return descriptor;
	}

	public String getName() {
		return canvasBase != null ? canvasBase.getName() : descriptor.getName();
	}

	/** Copies the open canvas's state into the descriptor. */
	public void synchronize() {
		// Needs an open CanvasEditor; the cast and store require canvasBase to be one.
		descriptor.store((CanvasEditor<?>) canvasBase);
	}

	public void setCanvasBaseDisposed() {
		canvasBase = null;
	}

	/** The reopened editor has already rebuilt itself from the descriptor of its input. */
	public void restoreCanvasBase(CanvasBase<?> canvasBase) {
		this.canvasBase = canvasBase;
	}

	/** A closed view answers from its descriptor. */
	public boolean contains(IPrmClass iprmClass) {
		if (canvasBase != null) {
			return canvasBase.containsObject(iprmClass);
		}
		for (Element e : descriptor.elements("object")) {
			// Text labels also carry an id, so they are skipped. Ids are compared as decimal
			// strings, the form store writes them in.
			if (!e.hasAttribute("text") && e.getAttribute("id").equals("" + iprmClass.getId())) {
				return true;
			}
		}
		return false;
	}
}
