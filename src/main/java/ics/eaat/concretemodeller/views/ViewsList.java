/*
 * Builds a tree whose single root is the Controller, with all concrete and class-model views as
 * its children. The tree is redrawn whenever the Controller fires a property change or a workbench
 * part closes. Double-click, the context menu and the Properties page all act through the
 * Controller. createPartControl must run first, because it sets the controller and viewer that
 * every other method uses; the listeners it registers are removed in dispose.
 */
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
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertySheetPage;

/**
 * The project node (calculation settings in Properties) with the concrete views then the
 * class-model views (closed ones grey): double-click shows or restores, the menu renames, closes, deletes.
 */
public class ViewsList extends ViewPart implements PropertyChangeListener, IPartListener2 {

	/**
	 * The root element; the tree code compares elements with it by identity.
	 */
	private Controller controller;

	private TreeViewer viewer;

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
				// Concrete views come first, then the class-model views; every element other than
				// the root has no children.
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
		viewer.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return element instanceof CanvasView ? ((CanvasView) element).getName() : element.toString();
			}

			@Override
			public Color getForeground(Object element) {
				// A view with a null canvas base is closed and is drawn dark grey; returning null
				// keeps the default foreground.
				boolean closed = element instanceof CanvasView && ((CanvasView) element).getCanvasBase() == null;
				return closed ? Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY) : null;
			}
		});
		// the input is not the project node: a tree element equal to its input is expanded forever
		viewer.setInput(getViewSite());
		viewer.expandAll();
		viewer.addDoubleClickListener(event -> {
			CanvasView cv = selected();
			// A closed class-model view is restored. Any other view, concrete or open, goes to
			// showView. The project node does nothing.
			if (cv != null && cv.getCanvasBase() == null && controller.getAbstractEditors().contains(cv)) {
				controller.restoreAbstractView(cv);
			} else if (cv != null) {
				controller.showView(cv);
			}
		});
		getSite().setSelectionProvider(viewer);

		MenuManager menu = new MenuManager();
		// The menu is rebuilt each time it is shown, so the three actions appear only while a
		// view, not the project node, is selected.
		menu.setRemoveAllWhenShown(true);
		menu.addMenuListener(manager -> {
			if (selected() != null) {
				addAction(manager, "Rename...");
				addAction(manager, "Close");
				addAction(manager, "Delete");
			}
		});
		viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));

		// Registration comes last because propertyChange and partClosed refresh the viewer, which
		// must already exist.
		controller.addPropertyChangeListener(this);
		getSite().getPage().addPartListener(this);
	}

	@Override
	public void partActivated(IWorkbenchPartReference ref) {
		// Every activated part is passed on to the Controller, not only editors.
		controller.setSelectedPart(ref);
	}

	@Override
	public void partClosed(IWorkbenchPartReference ref) {
		// the editor's view is marked closed once the editor is gone
		Display.getCurrent().asyncExec(this::refresh);
	}

	/**
	 * The label text decides what run does, so these strings must match the ones passed from the
	 * menu listener.
	 */
	private void addAction(IMenuManager manager, String text) {
		manager.add(new Action(text) {
			@Override
			public void run() {
				// The selection is read when the action runs, not when the menu was built.
				CanvasView cv = selected();
				if (text.equals("Close")) {
					controller.closeView(cv);
					// Only Close refreshes here; after Delete, the tree is redrawn only when a
					// Controller change event arrives.
					refresh();
				} else if (text.equals("Delete")) {
					if (controller.getAbstractEditors().contains(cv)) {
						controller.deleteAbstractView(cv);
					} else {
						controller.deleteView(cv);
					}
				} else {
					InputDialog dialog = new InputDialog(getSite().getShell(), "Rename View", "New name:", cv.getName(), null);
					// Short-circuit order: rename is attempted only after OK with a changed name,
					// so Cancel or an unchanged name does nothing and shows no error.
					if (dialog.open() == Window.OK && !dialog.getValue().equals(cv.getName()) && !rename(cv, dialog.getValue())) {
						MessageDialog.openError(getSite().getShell(), "Rename View", "\"" + dialog.getValue()
								+ "\" can't be used: the name is empty or taken, or the view is closed.");
					}
				}
			}
		});
	}

	/** The selected view, or null for the project node or none. */
	private CanvasView selected() {
		Object element = viewer.getStructuredSelection().getFirstElement();
		return element instanceof CanvasView ? (CanvasView) element : null;
	}

	/** Renames an open view when the Controller allows the name; answers whether it did. */
	public boolean rename(CanvasView cv, String name) {
		CanvasBase cb = cv.getCanvasBase();
		// A closed view has no canvas base, so the Controller is asked about the view instead of
		// the canvas.
		if (cb == null ? !controller.canRenameCanvas(cv, name) : !controller.canRenameCanvas(cb, name)) {
			return false;
		}
		cb.setName(name);
		// The view's descriptor takes the same name, so that what is saved matches the canvas.
		cv.getXmlDescriptor().setName(name);
		controller.CanvasRenamed(cb);
		return true;
	}

	/**
	 * The project's settings: an edit reaches the Controller after the cell editor has closed (its refresh
	 * re-activates the views, which would apply the edit again); then the list is active again.
	 */
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// Other adapters use the default; a new page is made on each request.
		if (adapter != IPropertySheetPage.class) {
			return super.getAdapter(adapter);
		}
		PropertySheetPage page = new PropertySheetPage();
		// Only the project node has a property source; selecting a view leaves the page empty.
		page.setPropertySourceProvider(element -> element != controller ? null : new IPropertySource() {
			public Object getEditableValue() {
				return null;
			}

			public IPropertyDescriptor[] getPropertyDescriptors() {
				return controller.getPropertyDescriptors();
			}

			public Object getPropertyValue(Object id) {
				return controller.getPropertyValue(id);
			}

			public boolean isPropertySet(Object id) {
				return false;
			}

			public void resetPropertyValue(Object id) {
			}

			public void setPropertyValue(Object id, Object value) {
				Display.getCurrent().asyncExec(() -> {
					controller.setPropertyValue(id, value);
					getSite().getPage().activate(ViewsList.this);
				});
			}
		});
		return adapter.cast(page);
	}

	/** Follows every Controller event. */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Events on a thread with no current display are moved onto the viewer's display; on the
		// UI thread the tree refreshes at once.
		if (Display.getCurrent() == null) {
			viewer.getControl().getDisplay().asyncExec(this::refresh);
		} else {
			refresh();
		}
	}

	private void refresh() {
		// Refreshes queued with asyncExec may run after the view is disposed, so they stop here.
		if (!viewer.getControl().isDisposed()) {
			viewer.refresh();
			// Expanding again after every refresh keeps the root open and newly added views
			// visible.
			viewer.expandAll();
		}
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		// The listeners are removed before super.dispose, so the Controller and page stop calling
		// into a disposed viewer.
		controller.removePropertyChangeListener(this);
		getSite().getPage().removePartListener(this);
		super.dispose();
	}
}
