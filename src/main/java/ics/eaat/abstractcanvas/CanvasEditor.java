/*
 * Shows an XmlCanvasDescriptor as an Eclipse editor. init takes the descriptor from a
 * DefaultEditorInput and lets it fill objects, bounds, shown children and hidden references;
 * createPartControl then builds the draw2d layers and calls refresh. Those package-visible
 * collections are the canvas state, and XmlCanvasDescriptor reads and writes them directly;
 * figures, connections and borders are derived and rebuilt by every refresh. Moves and adds change
 * the state directly and mark the Controller unsaved. Evidence and association edits run as
 * Commands on the editing domain, whose command-stack event triggers the next refresh. The
 * selection goes to the workbench through ISelectionProvider, and Properties reads the selected
 * object through getPropertySource.
 */
package ics.eaat.abstractcanvas;

import ics.eaat.abstractmodeller.model.Attribute;
import ics.eaat.abstractmodeller.model.PrmClass;
import ics.eaat.abstractmodeller.model.ReferenceSlot;
import ics.eaat.abstractmodeller.model.TextNode;
import ics.eaat.abstractmodeller.model.ViewPoint;
import ics.eaat.abstractnode.node.Node;
import ics.eaat.concretemodeller.concretecanvas.input.ConcereteEditorInput;
import ics.eaat.concretemodeller.controller.Controller;
import ics.eaat.concretemodeller.model.IAssociation;
import ics.eaat.concretemodeller.model.IPort;
import ics.eaat.concretemodeller.model.IPrm;
import ics.eaat.concretemodeller.model.IPrmAttribute;
import ics.eaat.concretemodeller.model.IPrmClass;
import ics.eaat.concretemodeller.model.IPrmReference;
import ics.eaat.concretemodeller.model.ITemplate;
import ics.eaat.concretemodeller.model.ITemplateComponent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Hashtable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.AbsoluteBendpoint;
import org.eclipse.draw2d.BendpointConnectionRouter;
import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayeredPane;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.FreeformViewport;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MidpointLocator;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.IPropertySourceProvider;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.PropertySheetPage;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/**
 * The draw2d editor of object, class-model and template canvases: objects at their bounds with their
 * shown children, references as connections, drag to move, Properties and a context menu.
 */
public abstract class CanvasEditor<T> extends EditorPart implements CanvasBase<T>, ISelectionProvider, PropertyChangeListener,
		CommandStackListener, IPropertySourceProvider {

	/**
	 * Null unless the input was a DefaultEditorInput; isDirty, isSaveAsAllowed and dispose treat
	 * null as an editor not backed by a view.
	 */
	XmlCanvasDescriptor descriptor;

	protected String name;

	ViewPoint viewPoint;

	protected boolean readOnly;

	protected boolean connectionsVisible = true;

	protected boolean attributesVisible = true;

	/**
	 * Holds no duplicates because addObject checks first. Figures are added in this order, so
	 * later objects paint above earlier ones.
	 */
	ArrayList<Object> objects = new ArrayList<Object>();

	/**
	 * Model bounds per object, the source of truth for layout; Mover translates these rectangles
	 * in place while dragging.
	 */
	Hashtable<Object, Rectangle> bounds = new Hashtable<Object, Rectangle>();

	/** The shown children of an object; an object without an entry shows all. */
	Hashtable<Object, ArrayList<?>> shown = new Hashtable<Object, ArrayList<?>>();

	/**
	 * Associations whose connection is not drawn; addToHiddenReferences keeps it free of
	 * duplicates.
	 */
	ArrayList<IPrmReference> hidden = new ArrayList<IPrmReference>();

	/**
	 * Fill for PrmClass figures; TEMPLATE covers ITemplate, and OBJECT is used for every other
	 * non-text object.
	 */
	private static final Color CLASS = new Color(null, 215, 230, 250);

	private static final Color OBJECT = new Color(null, 255, 250, 205);

	private static final Color TEMPLATE = new Color(null, 225, 225, 225);

	private FigureCanvas canvas;

	private FreeformLayer layer;

	private ConnectionLayer connections;

	/**
	 * Rebuilt on every refresh; connect finds its anchors here, and select restyles borders here
	 * without a redraw.
	 */
	private Hashtable<Object, IFigure> figures = new Hashtable<Object, IFigure>();

	/**
	 * Survives refresh because each rebuild recomputes the border from it.
	 */
	private Object selected;

	/**
	 * Canvas point of the last mouse press, where the Add actions place new objects; it is 10,10
	 * until the first press.
	 */
	private Point menuPoint = new Point(10, 10);

	private ArrayList<ISelectionChangedListener> selectionListeners = new ArrayList<ISelectionChangedListener>();

	/**
	 * Created lazily by getPropertiesPage and refreshed after each command-stack change.
	 */
	private PropertySheetPage page;

	/**
	 * Looks the Controller up for the workbench on every call instead of keeping it.
	 */
	protected static Controller controller() {
		return Controller.getIntance(PlatformUI.getWorkbench());
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
		if (input instanceof DefaultEditorInput) {
			descriptor = ((DefaultEditorInput) input).getDescriptor();
			readOnly = ((DefaultEditorInput) input).readOnly;
			name = descriptor.getName();
			if (input instanceof ConcereteEditorInput) {
				viewPoint = ((ConcereteEditorInput) input).getViewPoint();
			} else if (descriptor.root.hasAttribute("viewpoint")) {
				viewPoint = IPrm.getIPrm().getViewPointByName(descriptor.root.getAttribute("viewpoint"));
			}
			// Restoring runs before createPartControl, so the refresh inside addObject and
			// setObjectLocation returns at once while canvas is null; the first drawing is the
			// refresh at the end of createPartControl.
			descriptor.restore(this);
		}
		// Registered here and removed in dispose. Property events drive the dirty flag and
		// post-calculation redraws; command-stack events drive refresh.
		controller().addPropertyChangeListener(this);
		controller().getEditingDomain().addToCommandStackListener(this);
	}

	@Override
	public void createPartControl(Composite parent) {
		setPartName(name);
		canvas = new FigureCanvas(parent);
		canvas.setViewport(new FreeformViewport());
		FreeformLayeredPane pane = new FreeformLayeredPane();
		layer = new FreeformLayer();
		layer.setLayoutManager(new FreeformLayout());
		layer.setOpaque(true);
		layer.setBackgroundColor(ColorConstants.white);
		// A press on empty canvas remembers the point for the Add menu and clears the selection;
		// Mover consumes presses on figures, so those don't reach this listener.
		layer.addMouseListener(new MouseListener.Stub() {
			public void mousePressed(MouseEvent e) {
				menuPoint = e.getLocation();
				select(null);
			}
		});
		connections = new ConnectionLayer();
		pane.add(layer);
		// The connection layer is added after the object layer, so connections paint above the
		// figures.
		pane.add(connections);
		canvas.setContents(pane);
		MenuManager menu = new MenuManager();
		// The menu is emptied before each showing and refilled by fillMenu, so its entries follow
		// the current selection and readOnly.
		menu.setRemoveAllWhenShown(true);
		menu.addMenuListener(this::fillMenu);
		canvas.setMenu(menu.createContextMenu(canvas));
		getSite().setSelectionProvider(this);
		refresh();
	}

	public FigureCanvas getFigureCanvas() {
		return canvas;
	}

	@Override
	public void setFocus() {
		canvas.setFocus();
	}

	@Override
	public void dispose() {
		controller().removePropertyChangeListener(this);
		controller().getEditingDomain().removeCommandStackListener(this);
		if (descriptor != null) {
			// Only editors backed by a view report their closing to the Controller.
			controller().editorCancelPressed(this);
		}
		super.dispose();
	}

	@Override
	public boolean isDirty() {
		// Dirtiness comes from the Controller's project-wide saved flag, so every open view-backed
		// canvas turns dirty or clean together.
		return descriptor != null && !controller().isSaved();
	}

	/** A closed view lives on in the views list. */
	@Override
	public boolean isSaveOnCloseNeeded() {
		return false;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		controller().save();
	}

	@Override
	public void doSaveAs() {
		controller().saveAs();
	}

	@Override
	public boolean isSaveAsAllowed() {
		return descriptor != null;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		String property = evt.getPropertyName();
		// Saved-flag changes only re-fire PROP_DIRTY. A finished calculation is handled like a
		// command-stack change, so figures and Properties show the new values.
		if (property.equals(Controller.PROPERTY_SAVED_FLAG) || property.equals(Controller.PROPERTY_SAVED)) {
			refreshSaveAction();
		} else if (property.equals(Controller.PROPERTY_CALCULATE_DONE)) {
			commandStackChanged(null);
		}
	}

	public void commandStackChanged(EventObject event) {
		refresh();
		// The page may exist before its control is created or after that control is disposed, so
		// only a live control is refreshed.
		if (page != null && page.getControl() != null && !page.getControl().isDisposed()) {
			page.refresh();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <A> A getAdapter(Class<A> adapter) {
		if (adapter == IPropertySheetPage.class) {
			return (A) getPropertiesPage();
		}
		return super.getAdapter(adapter);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		setPartName(name);
	}

	public boolean containsObject(Object object) {
		return objects.contains(object);
	}

	public void addObject(Object object) {
		// A duplicate is ignored. A new object starts at 10,10 with its size left to the figure
		// until setObjectLocation moves it.
		if (!objects.contains(object)) {
			objects.add(object);
			bounds.put(object, new Rectangle(10, 10, -1, -1));
			refresh();
		}
	}

	public void setObjectLocation(Object object, Rectangle rectangle) {
		// A copy is stored because Mover translates stored bounds in place, which would otherwise
		// change the caller's rectangle too.
		bounds.put(object, rectangle.getCopy());
		refresh();
	}

	public ArrayList<Object> getObjects() {
		// Returns a copy, so callers may iterate while the editor adds objects.
		return new ArrayList<Object>(objects);
	}

	public void refreshSaveAction() {
		firePropertyChange(PROP_DIRTY);
	}

	public void refreshFilters() {
		refresh();
	}

	public boolean hasViewPoint() {
		return viewPoint != null;
	}

	/** Without a viewpoint every class is admitted. */
	public boolean canAddInstanceOf(Node prmClass) {
		return viewPoint == null || viewPoint.getPrmClasses().contains(prmClass);
	}

	/** Derived slots are calculated, never drawn by hand. */
	public boolean isConnectionAllowed(ReferenceSlot referenceSlot) {
		return !referenceSlot.isPOCLDerived() && canAddInstanceOf(referenceSlot.getSource()) && canAddInstanceOf(referenceSlot.getTarget());
	}

	public void addToHiddenReferences(IPrmReference reference) {
		if (!hidden.contains(reference)) {
			hidden.add(reference);
		}
		// Refreshes even when the reference was already hidden.
		refresh();
	}

	public void removeHiddenReference(IPrmReference reference) {
		hidden.remove(reference);
		refresh();
	}

	public boolean isReferenceHidden(IPrmReference reference) {
		return hidden.contains(reference);
	}

	public boolean isObjectConnectionVisible() {
		return connectionsVisible;
	}

	public boolean isObjectAttributesVisible() {
		return attributesVisible;
	}

	public boolean isConnectionLabelVisible() {
		return true;
	}

	public boolean isConnectionRolesNameVisible() {
		return true;
	}

	public void setShowableChildren(T container, ArrayList<?> children) {
		// The list is copied, so later changes to the caller's list don't change what is shown. An
		// empty list shows no children, while a missing entry shows all of them.
		shown.put(container, new ArrayList<Object>(children));
		refresh();
	}

	public IPropertySheetPage getPropertiesPage() {
		if (page == null) {
			page = new PropertySheetPage();
			page.setPropertySourceProvider(this);
		}
		return page;
	}

	/** An object's attributes in Properties: the evidence (an undoable edit) and the calculated values. */
	public IPropertySource getPropertySource(Object object) {
		// Only IPrmClass objects get a property source; classes, templates and text labels get
		// null.
		if (!(object instanceof IPrmClass)) {
			return null;
		}
		IPrmClass iprmClass = (IPrmClass) object;
		return new IPropertySource() {
			public Object getEditableValue() {
				return iprmClass;
			}

			public IPropertyDescriptor[] getPropertyDescriptors() {
				ArrayList<IPropertyDescriptor> list = new ArrayList<IPropertyDescriptor>();
				for (IPrmAttribute attribute : iprmClass.getIPrmAttributes()) {
					String label = attribute.getAttribute().getName();
					// Each attribute yields two rows. The first uses the IPrmAttribute as id and
					// shows editable evidence unless readOnly; the second uses its Attribute as id
					// and is a read-only calculated row. getPropertyValue tells the two apart by
					// the id's type.
					list.add(readOnly ? new PropertyDescriptor(attribute, label) : new TextPropertyDescriptor(attribute, label));
					list.add(new PropertyDescriptor(attribute.getAttribute(), label + " (calculated)"));
				}
				return list.toArray(new IPropertyDescriptor[0]);
			}

			/** An Attribute id stands for its calculated values. */
			public Object getPropertyValue(Object id) {
				if (id instanceof Attribute) {
					IPrmAttribute attribute = iprmClass.getIPrmAttribute((Attribute) id);
					double mean = attribute.getMean();
					// A NaN mean reads as no calculated values and shows as empty; a mean of 2.5
					// over 40 values shows "mean 2.500 of 40 values", in the default locale's
					// number format.
					return Double.isNaN(mean) ? "" : String.format("mean %.3f of %d values", mean, attribute.getCalculatedValues().length);
				}
				String evidence = ((IPrmAttribute) id).getContinuousEvidence();
				// Missing evidence reads as the empty string, so never-set and cleared evidence
				// compare equal in setPropertyValue.
				return evidence == null ? "" : evidence;
			}

			public boolean isPropertySet(Object id) {
				return false;
			}

			public void resetPropertyValue(Object id) {
			}

			/** Runs after the cell editor has closed: the invalid-evidence message would make it apply again. */
			public void setPropertyValue(Object id, Object value) {
				IPrmAttribute attribute = (IPrmAttribute) id;
				// old comes from getPropertyValue, so null evidence becomes "", and undo writes ""
				// back rather than null.
				String old = (String) getPropertyValue(id);
				// Input is trimmed, so "  3 " is stored as "3". An unchanged value runs no command
				// and adds nothing to the undo stack.
				String evidence = value.toString().trim();
				if (!evidence.equals(old)) {
					// The command's command-stack event then refreshes the figures and this page.
					Display.getCurrent().asyncExec(() -> execute("Set evidence of " + attribute, () -> IPrm.getIPrm().setEvidence(attribute, evidence),
							() -> IPrm.getIPrm().setEvidence(attribute, old)));
				}
			}
		};
	}

	/** What an object can show inside its figure. */
	static ArrayList<?> childrenOf(Object object) {
		// Every other type, TextNode included, gets a fresh empty list, so refresh and restore
		// treat it as childless.
		if (object instanceof PrmClass) {
			return ((PrmClass) object).getAttributes();
		} else if (object instanceof IPrmClass) {
			return ((IPrmClass) object).getIPrmAttributes();
		} else if (object instanceof ITemplate) {
			return ((ITemplate) object).getComponents();
		}
		return new ArrayList<Object>();
	}

	private static String text(Object child) {
		// Evidence wins over the calculated mean. An attribute x with evidence "4" shows "x = 4";
		// without evidence it shows "x ~ 1.234", or just "x" when the mean is NaN.
		if (child instanceof IPrmAttribute) {
			IPrmAttribute attribute = (IPrmAttribute) child;
			String evidence = attribute.getContinuousEvidence();
			if (evidence != null && !evidence.equals("")) {
				return attribute.getAttribute().getName() + " = " + evidence;
			}
			double mean = attribute.getMean();
			return attribute.getAttribute().getName() + (Double.isNaN(mean) ? "" : String.format(" ~ %.3f", mean));
		} else if (child instanceof Attribute) {
			Attribute attribute = (Attribute) child;
			String derivation = attribute.getDerivation();
			// A class attribute shows its derivation after " = " only when one is set. Any child
			// that is neither kind of attribute must be an ITemplateComponent for the cast below.
			return attribute.getName() + (derivation == null || derivation.equals("") ? "" : " = " + derivation);
		}
		return ((ITemplateComponent) child).getName();
	}

	/** Rebuilds every figure and connection from the canvas state. */
	protected void refresh() {
		// Before createPartControl or after the widget is disposed there is nothing to draw, so
		// calls from init, restore or late events are ignored.
		if (canvas == null || canvas.isDisposed()) {
			return;
		}
		// Everything is rebuilt from objects, bounds, shown and hidden. figures must be filled in
		// the first pass before connect looks ends up in the second pass.
		layer.removeAll();
		connections.removeAll();
		figures.clear();
		for (Object object : objects) {
			IFigure figure;
			if (object instanceof TextNode) {
				figure = new Label(((TextNode) object).getName());
			} else {
				figure = new Figure();
				figure.setLayoutManager(new ToolbarLayout());
				figure.setOpaque(true);
				figure.setBackgroundColor(object instanceof PrmClass ? CLASS : object instanceof ITemplate ? TEMPLATE : OBJECT);
				figure.add(new Label((object instanceof ITemplate ? "<<template>> " : "") + object.toString()));
				if (attributesVisible) {
					// An entry in shown replaces the full child list from childrenOf;
					// attributesVisible false shows only the header label.
					for (Object child : shown.containsKey(object) ? shown.get(object) : childrenOf(object)) {
						Label label = new Label(text(child));
						label.setLabelAlignment(PositionConstants.LEFT);
						figure.add(label);
					}
				}
			}
			figure.setBorder(border(object == selected));
			Mover mover = new Mover(object);
			figure.addMouseListener(mover);
			figure.addMouseMotionListener(mover);
			figures.put(object, figure);
			// The layer gets a copy of the bounds as its constraint, so a drag first changes
			// bounds and then pushes a new copy with setConstraint.
			layer.add(figure, bounds.get(object).getCopy());
		}
		// Connections come in a second pass because both end figures must exist; connect skips an
		// end that is not on this canvas.
		if (connectionsVisible) {
			for (Object object : objects) {
				if (object instanceof PrmClass) {
					for (ReferenceSlot slot : ((PrmClass) object).getReferenceSlots()) {
						// Class-model slots ignore the hidden list; derived slots are drawn
						// dashed.
						connect(object, slot.getTarget(), slot.getName(), slot.isPOCLDerived());
					}
				} else if (object instanceof IPrmClass) {
					for (IAssociation association : ((IPrmClass) object).getLeafAssociations()) {
						// An association is drawn only from the owner of its parent port, so
						// reaching it from the child side draws nothing more; hidden ones are
						// skipped.
						if (association.getParentPort().getOwner() == object && !hidden.contains(association)) {
							connect(object, association.getChildPort().getOwner(), association.getReferenceSlot().getName(), false);
						}
					}
				}
			}
		}
	}

	private static CompoundBorder border(boolean selected) {
		// A selected figure gets a 2-pixel blue line and others a 1-pixel black line, both outside
		// a 3-pixel margin.
		return new CompoundBorder(selected ? new LineBorder(ColorConstants.blue, 2) : new LineBorder(ColorConstants.black, 1), new MarginBorder(3));
	}

	/** A connection between two shown objects; a self reference is drawn as a loop. */
	private void connect(Object from, Object to, String label, boolean dashed) {
		IFigure source = figures.get(from);
		IFigure target = figures.get(to);
		if (source == null || target == null) {
			return;
		}
		PolylineConnection connection = new PolylineConnection();
		connection.setSourceAnchor(new ChopboxAnchor(source));
		connection.setTargetAnchor(new ChopboxAnchor(target));
		connection.setTargetDecoration(new PolygonDecoration());
		if (dashed) {
			connection.setLineStyle(Graphics.LINE_DASH);
		}
		if (from == to) {
			Rectangle r = bounds.get(from).getCopy();
			// The figure's real size is not laid out yet, so the preferred size is computed from
			// the stored width and height, where -1 leaves that size free.
			r.setSize(source.getPreferredSize(r.width, r.height));
			// The loop distance d starts at 25 and grows by 15 for each loop already on this
			// figure. For bounds (100,50) with a preferred size of 80x40, the first loop bends at
			// (205,70), (205,25) and (140,25); a second loop uses d = 40.
			int d = 25;
			for (Object c : connections.getChildren()) {
				d += ((PolylineConnection) c).getSourceAnchor().getOwner() == source && ((PolylineConnection) c).getTargetAnchor().getOwner() == source ? 15 : 0;
			}
			connection.setConnectionRouter(new BendpointConnectionRouter());
			connection.setRoutingConstraint(Arrays.asList(new AbsoluteBendpoint(r.right() + d, r.y + r.height / 2),
					new AbsoluteBendpoint(r.right() + d, r.y - d), new AbsoluteBendpoint(r.x + r.width / 2, r.y - d)));
		}
		// The label sits at the middle of the connection's first segment.
		connection.add(new Label(label), new MidpointLocator(connection, 0));
		connections.add(connection);
	}

	private void select(Object object) {
		// Reselecting the same object does nothing and fires no event. Otherwise borders are
		// restyled in place without a refresh, and listeners are called from a copied list, so one
		// may unregister while being notified.
		if (selected != object) {
			selected = object;
			for (Object shownObject : figures.keySet()) {
				figures.get(shownObject).setBorder(border(shownObject == selected));
			}
			SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
			for (ISelectionChangedListener listener : new ArrayList<ISelectionChangedListener>(selectionListeners)) {
				listener.selectionChanged(event);
			}
		}
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		selectionListeners.add(listener);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		selectionListeners.remove(listener);
	}

	public ISelection getSelection() {
		return selected == null ? StructuredSelection.EMPTY : new StructuredSelection(selected);
	}

	public void setSelection(ISelection selection) {
		// The selection must be an IStructuredSelection. An empty one, or an element not on this
		// canvas, clears the selection.
		Object object = ((IStructuredSelection) selection).getFirstElement();
		select(objects.contains(object) ? object : null);
	}

	/** Selects on press, moves on drag, opens a template on double-click. */
	private class Mover extends MouseMotionListener.Stub implements MouseListener {
		private Object object;

		/**
		 * Null when no drag is in progress; mouseReleased resets it.
		 */
		private Point start;

		private boolean moved;

		Mover(Object object) {
			this.object = object;
		}

		public void mousePressed(MouseEvent e) {
			select(object);
			start = e.getLocation();
			// The press point on a figure also becomes where Add actions place new objects.
			menuPoint = start.getCopy();
			moved = false;
			// Consuming the event keeps the press from reaching the layer's listener, which would
			// clear the selection.
			e.consume();
		}

		public void mouseDragged(MouseEvent e) {
			if (readOnly || start == null) {
				return;
			}
			// Bounds move by the mouse delta since the last event, and start then advances. A drag
			// from (10,10) to (13,15) translates by 3,5, and the next event measures from (13,15).
			// Only the constraint changes here; the full rebuild waits for release.
			bounds.get(object).translate(e.x - start.x, e.y - start.y);
			layer.setConstraint(figures.get(object), bounds.get(object).getCopy());
			start = e.getLocation();
			moved = true;
		}

		public void mouseReleased(MouseEvent e) {
			start = null;
			if (moved) {
				moved = false;
				// Only a real drag marks the project unsaved and rebuilds the canvas; moves are
				// not commands, so they are not on the undo stack.
				controller().setSaved(false);
				refresh();
			}
		}

		public void mouseDoubleClicked(MouseEvent e) {
			if (object instanceof ITemplate) {
				controller().openTemplateEditor((ITemplate) object);
			}
		}
	}

	/** An undoable edit on the editing domain; both ways mark the project unsaved. */
	private void execute(String label, Runnable edit, Runnable undo) {
		// The command executes at once through the editing domain. Redo is Command's default,
		// which calls execute again, so the edit runnable runs again.
		controller().getEditingDomain().executeCommand(new Command(label) {
			public void execute() {
				edit.run();
				controller().setSaved(false);
			}

			public void undo() {
				undo.run();
				controller().setSaved(false);
			}
		});
	}

	private static Action action(String text, Runnable code) {
		return new Action(text) {
			public void run() {
				code.run();
			}
		};
	}

	private void fillMenu(IMenuManager menu) {
		IPrm iprm = IPrm.getIPrm();
		if (!readOnly) {
			ArrayList<PrmClass> classes = new ArrayList<PrmClass>(iprm.getPossibleIPrmsToCreate());
			// Classes are sorted by their natural order and filtered by the viewpoint. at is
			// copied when the menu opens, so later presses don't move where this menu's Add places
			// an object.
			classes.sort(null);
			Point at = menuPoint.getCopy();
			for (PrmClass prmClass : classes) {
				if (canAddInstanceOf(prmClass)) {
					menu.add(action("Add " + prmClass.getName(), () -> {
						IPrmClass object = iprm.createIPrmClass(prmClass);
						addObject(object);
						// addObject first places the object at 10,10, then setObjectLocation moves
						// it to the menu point; each call refreshes.
						setObjectLocation(object, new Rectangle(at.x, at.y, -1, -1));
						controller().setSaved(false);
						select(object);
					}));
				}
			}
			menu.add(new Separator());
		}
		if (selected instanceof IPrmClass) {
			IPrmClass object = (IPrmClass) selected;
			if (!readOnly) {
				// Offers one Connect entry for each port pair that is allowed and not yet linked,
				// between the selected object and every IPrmClass on the canvas, itself included.
				for (Object other : objects) {
					if (other instanceof IPrmClass) {
						for (IPort parent : object.getIPorts()) {
							for (IPort child : ((IPrmClass) other).getIPorts()) {
								if (isConnectionAllowed(parent.getReferenceSlot()) && iprm.isConnectionAllowed(parent, child) && !connected(parent, child)) {
									String text = "Connect to " + other + " along " + parent.getReferenceSlot().getName();
									// A one-element array lets the edit lambda hand the created
									// association to the undo lambda, since captured locals must
									// be effectively final.
									IAssociation[] made = new IAssociation[1];
									menu.add(action(text, () -> execute(text, () -> made[0] = controller().createAssociation(parent, child),
											() -> iprm.removeAssociation(made[0]))));
								}
							}
						}
					}
				}
				for (IAssociation association : object.getLeafAssociations()) {
					IPrmClass other = association.getParentPort().getOwner() == object ? association.getChildPort().getOwner()
							: association.getParentPort().getOwner();
					// Hide or Show is offered only when the other end is on this canvas. Toggling
					// marks the project unsaved but, unlike connecting, is not a command.
					if (objects.contains(other)) {
						boolean hide = !hidden.contains(association);
						menu.add(action((hide ? "Hide" : "Show") + " reference " + association.getReferenceSlot().getName() + " (" + other + ")", () -> {
							if (hide) {
								addToHiddenReferences(association);
							} else {
								removeHiddenReference(association);
							}
							controller().setSaved(false);
						}));
					}
				}
			}
			// Influence entries appear on read-only canvases too.
			for (IPrmAttribute attribute : object.getIPrmAttributes()) {
				menu.add(action("Show influence of " + attribute.getAttribute().getName(), () -> controller().addOCLInfluenceView(attribute)));
			}
		} else if (selected instanceof ITemplate) {
			ITemplate template = (ITemplate) selected;
			menu.add(action("Open template", () -> controller().openTemplateEditor(template)));
		}
	}

	private static boolean connected(IPort parent, IPort child) {
		// Only the parent port's associations are searched, for this exact child port, so a link
		// in the opposite direction does not count.
		for (IAssociation association : parent.getAssociations()) {
			if (association.getChildPort() == child) {
				return true;
			}
		}
		return false;
	}
}
