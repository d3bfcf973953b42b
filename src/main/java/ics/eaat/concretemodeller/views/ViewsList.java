package ics.eaat.concretemodeller.views;

import ics.eaat.abstractcanvas.CanvasBase;
import ics.eaat.abstractcanvas.CanvasView;
import ics.eaat.concretemodeller.controller.Controller;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.ViewPart;

/**
 * The project and its views: the project node shows the calculation settings in Properties, its
 * children are the concrete views then the class-model views (closed ones grey). Double-click
 * shows or restores a view; the context menu renames, closes or deletes it.
 */
public class ViewsList extends ViewPart implements PropertyChangeListener {

	private Controller controller;

	private TreeViewer viewer;

	private IPartListener2 partListener = new IPartListener2() {
		@Override
		public void partActivated(IWorkbenchPartReference ref) {
			controller.setSelectedPart(ref);
		}

		@Override
		public void partClosed(IWorkbenchPartReference ref) {
			// the closed editor's view is marked closed once the editor is gone
			Display.getCurrent().asyncExec(() -> refresh());
		}
	};

	@Override
	public void createPartControl(Composite parent) {
		controller = Controller.getIntance(getSite().getWorkbenchWindow().getWorkbench());
		viewer = new TreeViewer(parent, SWT.SINGLE);
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				return new Object[] { controller };
			}

			@Override
			public Object[] getChildren(Object element) {
				ArrayList<CanvasView> views = controller.getEditors();
				views.addAll(controller.getAbstractEditors());
				return element == controller ? views.toArray() : new Object[0];
			}

			@Override
			public Object getParent(Object element) {
				return element == controller ? null : controller;
			}

			@Override
			public boolean hasChildren(Object element) {
				return element == controller;
			}
		});
		viewer.setLabelProvider(new ViewLabelProvider());
		// the input is not the project node: a tree element equal to its input is expanded forever
		viewer.setInput(getViewSite());
		viewer.expandAll();
		viewer.addDoubleClickListener(event -> show());
		getSite().setSelectionProvider(viewer);

		MenuManager menu = new MenuManager();
		menu.setRemoveAllWhenShown(true);
		menu.addMenuListener(manager -> {
			if (selected() != null) {
				addAction(manager, "Rename...");
				addAction(manager, "Close");
				addAction(manager, "Delete");
			}
		});
		viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));

		controller.addPropertyChangeListener(this);
		getSite().getPage().addPartListener(partListener);
	}

	private class ViewLabelProvider extends LabelProvider implements IColorProvider {
		@Override
		public String getText(Object element) {
			return element instanceof CanvasView ? ((CanvasView) element).getName() : element.toString();
		}

		@Override
		public Color getForeground(Object element) {
			boolean closed = element instanceof CanvasView && ((CanvasView) element).getCanvasBase() == null;
			return closed ? Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY) : null;
		}

		@Override
		public Color getBackground(Object element) {
			return null;
		}
	}

	private void addAction(IMenuManager manager, final String text) {
		manager.add(new Action(text) {
			@Override
			public void run() {
				CanvasView cv = selected();
				if (text.equals("Close")) {
					controller.closeView(cv);
					refresh();
				} else if (text.equals("Delete")) {
					if (isAbstract(cv)) {
						controller.deleteAbstractView(cv);
					} else {
						controller.deleteView(cv);
					}
				} else {
					InputDialog dialog = new InputDialog(getSite().getShell(), "Rename View", "New name:", cv.getName(), null);
					if (dialog.open() == Window.OK && !dialog.getValue().equals(cv.getName()) && !rename(cv, dialog.getValue())) {
						MessageDialog.openError(getSite().getShell(), "Rename View", "\"" + dialog.getValue()
								+ "\" can't be used: the name is empty or taken, or the view is closed.");
					}
				}
			}
		});
	}

	/**
	 * The selected view, or null when the project node or nothing is selected.
	 */
	private CanvasView selected() {
		Object element = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		return element instanceof CanvasView ? (CanvasView) element : null;
	}

	private boolean isAbstract(CanvasView cv) {
		return controller.getAbstractEditors().contains(cv);
	}

	/**
	 * Shows an open view, or restores a closed one.
	 */
	private void show() {
		CanvasView cv = selected();
		if (cv != null && cv.getCanvasBase() == null && isAbstract(cv)) {
			controller.restoreAbstractView(cv);
		} else if (cv != null) {
			controller.showView(cv);
		}
	}

	/**
	 * Renames an open view when the Controller allows the name; answers whether it did.
	 */
	public boolean rename(CanvasView cv, String name) {
		CanvasBase cb = cv.getCanvasBase();
		if (cb == null ? !controller.canRenameCanvas(cv, name) : !controller.canRenameCanvas(cb, name)) {
			return false;
		}
		cb.setName(name);
		cv.getXmlDescriptor().setName(name);
		controller.CanvasRenamed(cb);
		return true;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		switch (evt.getPropertyName()) {
		case Controller.PROPERTY_VIEW_ADDED:
		case Controller.PROPERTY_VIEW_DELETED:
		case Controller.PROPERTY_ABSTRACT_VIEW_ADDED:
		case Controller.PROPERTY_ABSTRACT_VIEW_DELETED:
		case Controller.PROPERTY_PROJECT_LOADED:
		case Controller.PROPERTY_SAVED:
		case Controller.PROPERTY_OPENED:
		case Controller.PROPERTY_META_REFRESH:
			if (Display.getCurrent() == null) {
				viewer.getControl().getDisplay().asyncExec(() -> refresh());
			} else {
				refresh();
			}
		}
	}

	private void refresh() {
		if (!viewer.getControl().isDisposed()) {
			viewer.refresh();
			viewer.expandAll();
		}
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		controller.removePropertyChangeListener(this);
		getSite().getPage().removePartListener(partListener);
		super.dispose();
	}
}
