/*
 * Lays out the initial page around the editor area.
 */
package ics.eaat.concretemodeller.main;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/** The editor area with the views list and the miniature on its left and the properties below it. */
public class Perspective implements IPerspectiveFactory {

	public static final String VIEWS_LIST_ID = "ics.eaat.concretemodeller.views.ViewsList";

	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		// Each ratio is the share kept by the upper or left part: the views list gets 25% of the
		// width, it keeps 60% above the miniature, and the editor keeps 70% above the properties.
		layout.addView(VIEWS_LIST_ID, IPageLayout.LEFT, 0.25f, editorArea);
		layout.addView("ics.eaat.abstractcanvas.views.MiniatureView", IPageLayout.BOTTOM, 0.6f, VIEWS_LIST_ID);
		layout.addView(IPageLayout.ID_PROP_SHEET, IPageLayout.BOTTOM, 0.7f, editorArea);
	}
}
