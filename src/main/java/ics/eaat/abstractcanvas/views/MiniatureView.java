/*
 * Draws a scaled, scrollable copy of the active canvas editor's figure and keeps it in step as
 * editors change. The view listens to the page's parts from creation until dispose. Every switch
 * goes through show, which retires the old thumbnail before building a new one on the editor's
 * viewport, or puts up an empty figure when there is nothing to show.
 */
package ics.eaat.abstractcanvas.views;

import ics.eaat.abstractcanvas.CanvasEditor;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.parts.ScrollableThumbnail;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

/** The active canvas in small (a draw2d thumbnail), following the active editor. */
public class MiniatureView extends ViewPart implements IPartListener {
	private Canvas canvas;

	private LightweightSystem system;

	private ScrollableThumbnail thumbnail;

	/**
	 * The last part passed to show, even one without a canvas, so activating it again does
	 * nothing.
	 */
	private IWorkbenchPart shown;

	@Override
	public void createPartControl(Composite parent) {
		canvas = new Canvas(parent, SWT.NONE);
		system = new LightweightSystem(canvas);
		getSite().getPage().addPartListener(this);
		show(getSite().getPage().getActiveEditor());
	}

	private void show(IWorkbenchPart part) {
		if (thumbnail != null) {
			// Detaches the old thumbnail from its viewport before it is dropped.
			thumbnail.deactivate();
		}
		thumbnail = null;
		shown = part;
		if (part instanceof CanvasEditor && ((CanvasEditor<?>) part).getFigureCanvas() != null) {
			FigureCanvas source = ((CanvasEditor<?>) part).getFigureCanvas();
			thumbnail = new ScrollableThumbnail((Viewport) source.getViewport());
			thumbnail.setSource(source.getContents());
		}
		system.setContents(thumbnail == null ? new Figure() : thumbnail);
	}

	@Override
	public void setFocus() {
		canvas.setFocus();
	}

	@Override
	public void dispose() {
		getSite().getPage().removePartListener(this);
		if (thumbnail != null) {
			thumbnail.deactivate();
		}
		super.dispose();
	}

	public void partActivated(IWorkbenchPart part) {
		// Views are ignored, so focusing this view or the properties sheet keeps the last editor's
		// canvas.
		if (part instanceof IEditorPart && part != shown) {
			show(part);
		}
	}

	public void partBroughtToTop(IWorkbenchPart part) {
		partActivated(part);
	}

	public void partClosed(IWorkbenchPart part) {
		if (part == shown) {
			show(null);
		}
	}

	public void partDeactivated(IWorkbenchPart part) {
	}

	public void partOpened(IWorkbenchPart part) {
	}
}
