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
import java.util.Collections;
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
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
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
 * The editor shared by the object, class-model and template canvases: draw2d figures of the
 * objects at their bounds (name and shown children) and their references as connections, drag
 * to move, selection for the Properties view (evidence edited as undoable commands on the
 * controller's editing domain) and a context menu. The state is rebuilt from the descriptor of a
 * DefaultEditorInput; closing hands it back through Controller.editorCancelPressed.
 */
public abstract class CanvasEditor<T> extends EditorPart implements CanvasBase<T>, IPostSelectionProvider, PropertyChangeListener,
		CommandStackListener, IPropertySourceProvider {

	protected XmlCanvasDescriptor descriptor;

	protected String name;

	protected ViewPoint viewPoint;

	protected boolean readOnly;

	protected boolean connectionsVisible = true;

	protected boolean attributesVisible = true;

	protected boolean labelsVisible = true;

	protected ArrayList<Object> objects = new ArrayList<Object>();

	protected Hashtable<Object, Rectangle> bounds = new Hashtable<Object, Rectangle>();

	/** The shown children of an object; an object without an entry shows all. */
	protected Hashtable<Object, ArrayList<?>> shown = new Hashtable<Object, ArrayList<?>>();

	protected ArrayList<IPrmReference> hidden = new ArrayList<IPrmReference>();

	private static final Color CLASS = new Color(null, 215, 230, 250);

	private static final Color OBJECT = new Color(null, 255, 250, 205);

	private static final Color TEMPLATE = new Color(null, 225, 225, 225);

	private FigureCanvas canvas;

	private FreeformLayer layer;

	private ConnectionLayer connections;

	private Hashtable<Object, IFigure> figures = new Hashtable<Object, IFigure>();

	private Object selected;

	private Point menuPoint = new Point(10, 10);

	private ArrayList<ISelectionChangedListener> selectionListeners = new ArrayList<ISelectionChangedListener>();

	private PropertySheetPage page;

	protected static Controller controller() {
		return Controller.getIntance(PlatformUI.getWorkbench());
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
		if (input instanceof DefaultEditorInput) {
			descriptor = ((DefaultEditorInput) input).getDescriptor();
			readOnly = ((DefaultEditorInput) input).isReadOnly();
			name = descriptor.getName();
			if (input instanceof ConcereteEditorInput) {
				viewPoint = ((ConcereteEditorInput) input).getViewPoint();
			} else if (descriptor.viewPoint != null) {
				viewPoint = IPrm.getIPrm().getViewPointByName(descriptor.viewPoint);
			}
			descriptor.restore(this);
		}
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
		layer.addMouseListener(new MouseListener.Stub() {
			public void mousePressed(MouseEvent e) {
				menuPoint = e.getLocation();
				select(null);
			}
		});
		connections = new ConnectionLayer();
		pane.add(layer);
		pane.add(connections);
		canvas.setContents(pane);
		MenuManager menu = new MenuManager();
		menu.setRemoveAllWhenShown(true);
		menu.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillMenu(manager);
			}
		});
		canvas.setMenu(menu.createContextMenu(canvas));
		getSite().setSelectionProvider(this);
		refresh();
	}

	/** The canvas the MiniatureView shows in small. */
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
			controller().editorCancelPressed(this);
		}
		super.dispose();
	}

	@Override
	public boolean isDirty() {
		return descriptor != null && !controller().isSaved();
	}

	/** A closed view lives on in the views list, so closing never asks to save. */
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
		if (property.equals(Controller.PROPERTY_SAVED_FLAG) || property.equals(Controller.PROPERTY_SAVED)) {
			refreshSaveAction();
		} else if (property.equals(Controller.PROPERTY_CALCULATE_DONE)) {
			refresh();
		}
	}

	public void commandStackChanged(EventObject event) {
		refresh();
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

	// CanvasBase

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
		if (!objects.contains(object)) {
			objects.add(object);
			bounds.put(object, new Rectangle(10, 10, -1, -1));
			refresh();
		}
	}

	public void setObjectLocation(Object object, Rectangle rectangle) {
		bounds.put(object, rectangle.getCopy());
		refresh();
	}

	public ArrayList<Object> getObjects() {
		return new ArrayList<Object>(objects);
	}

	public void refreshSaveAction() {
		firePropertyChange(PROP_DIRTY);
	}

	public void refreshFilters() {
		refresh();
	}

	// shared by the object and template canvases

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
		return labelsVisible;
	}

	public boolean isConnectionRolesNameVisible() {
		return labelsVisible;
	}

	public void setShowableChildren(T container, ArrayList<?> children) {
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

	public IPropertySource getPropertySource(Object object) {
		return object instanceof IPrmClass ? new ObjectProperties((IPrmClass) object) : null;
	}

	// figures

	/** What an object can show inside its figure. */
	static ArrayList<?> childrenOf(Object object) {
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
			return attribute.getName() + (derivation == null || derivation.equals("") ? "" : " = " + derivation);
		}
		return ((ITemplateComponent) child).getName();
	}

	/** Rebuilds every figure and connection from the canvas state. */
	protected void refresh() {
		if (canvas == null || canvas.isDisposed()) {
			return;
		}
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
				Label title = new Label((object instanceof ITemplate ? "<<template>> " : "") + object.toString());
				figure.add(title);
				if (attributesVisible) {
					ArrayList<?> children = shown.containsKey(object) ? shown.get(object) : childrenOf(object);
					for (Object child : children) {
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
			layer.add(figure, bounds.get(object).getCopy());
		}
		if (connectionsVisible) {
			for (Object object : objects) {
				if (object instanceof PrmClass) {
					for (ReferenceSlot slot : ((PrmClass) object).getReferenceSlots()) {
						connect(object, slot.getTarget(), slot.getName(), slot.isPOCLDerived());
					}
				} else if (object instanceof IPrmClass) {
					for (IAssociation association : ((IPrmClass) object).getLeafAssociations()) {
						if (association.getParentPort().getOwner() == object && !hidden.contains(association)) {
							connect(object, association.getChildPort().getOwner(), association.getReferenceSlot().getName(), false);
						}
					}
				}
			}
		}
	}

	private static CompoundBorder border(boolean selected) {
		return new CompoundBorder(selected ? new LineBorder(ColorConstants.blue, 2) : new LineBorder(ColorConstants.black, 1), new MarginBorder(3));
	}

	/** A connection between two shown objects; one from an object to itself is drawn as a loop. */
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
			r.setSize(source.getPreferredSize(r.width, r.height));
			int loops = 0;
			for (Object c : connections.getChildren()) {
				loops += ((PolylineConnection) c).getSourceAnchor().getOwner() == source
						&& ((PolylineConnection) c).getTargetAnchor().getOwner() == source ? 1 : 0;
			}
			int d = 25 + 15 * loops;
			ArrayList<AbsoluteBendpoint> points = new ArrayList<AbsoluteBendpoint>();
			points.add(new AbsoluteBendpoint(r.right() + d, r.y + r.height / 2));
			points.add(new AbsoluteBendpoint(r.right() + d, r.y - d));
			points.add(new AbsoluteBendpoint(r.x + r.width / 2, r.y - d));
			connection.setConnectionRouter(new BendpointConnectionRouter());
			connection.setRoutingConstraint(points);
		}
		if (labelsVisible) {
			connection.add(new Label(label), new MidpointLocator(connection, 0));
		}
		connections.add(connection);
	}

	// selection

	private void select(Object object) {
		if (selected != object) {
			if (selected != null) {
				figures.get(selected).setBorder(border(false));
			}
			selected = object;
			if (selected != null) {
				figures.get(selected).setBorder(border(true));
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

	/** Properties listens to post selections; this canvas has no other kind. */
	public void addPostSelectionChangedListener(ISelectionChangedListener listener) {
		selectionListeners.add(listener);
	}

	public void removePostSelectionChangedListener(ISelectionChangedListener listener) {
		selectionListeners.remove(listener);
	}

	public ISelection getSelection() {
		return selected == null ? StructuredSelection.EMPTY : new StructuredSelection(selected);
	}

	public void setSelection(ISelection selection) {
		Object object = ((IStructuredSelection) selection).getFirstElement();
		select(objects.contains(object) ? object : null);
	}

	/** Selects on press, moves on drag (marking the project unsaved), opens a template on double-click. */
	private class Mover extends MouseMotionListener.Stub implements MouseListener {
		private Object object;

		private Point start;

		private boolean moved;

		Mover(Object object) {
			this.object = object;
		}

		public void mousePressed(MouseEvent e) {
			select(object);
			start = e.getLocation();
			menuPoint = start.getCopy();
			moved = false;
			e.consume();
		}

		public void mouseDragged(MouseEvent e) {
			if (readOnly || start == null) {
				return;
			}
			IFigure figure = figures.get(object);
			Rectangle r = ((Rectangle) layer.getLayoutManager().getConstraint(figure)).getCopy();
			r.translate(e.x - start.x, e.y - start.y);
			layer.setConstraint(figure, r);
			start = e.getLocation();
			moved = true;
		}

		public void mouseReleased(MouseEvent e) {
			start = null;
			if (moved) {
				moved = false;
				bounds.put(object, ((Rectangle) layer.getLayoutManager().getConstraint(figures.get(object))).getCopy());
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

	// editing

	/** Runs an undoable edit on the controller's editing domain; both ways mark the project unsaved. */
	private void execute(String label, final Runnable edit, final Runnable undo) {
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

	private void fillMenu(IMenuManager menu) {
		final IPrm iprm = IPrm.getIPrm();
		if (!readOnly) {
			ArrayList<PrmClass> classes = new ArrayList<PrmClass>(iprm.getPossibleIPrmsToCreate());
			Collections.sort(classes);
			for (final PrmClass prmClass : classes) {
				if (canAddInstanceOf(prmClass)) {
					final Point at = menuPoint.getCopy();
					menu.add(new Action("Add " + prmClass.getName()) {
						public void run() {
							IPrmClass object = iprm.createIPrmClass(prmClass);
							addObject(object);
							setObjectLocation(object, new Rectangle(at.x, at.y, -1, -1));
							controller().setSaved(false);
							select(object);
						}
					});
				}
			}
			menu.add(new Separator());
		}
		if (selected instanceof IPrmClass) {
			final IPrmClass object = (IPrmClass) selected;
			if (!readOnly) {
				for (Object other : objects) {
					if (other instanceof IPrmClass) {
						for (final IPort parent : object.getIPorts()) {
							for (final IPort child : ((IPrmClass) other).getIPorts()) {
								if (parent.isParentSide() && !child.isParentSide() && parent.getReferenceSlot() == child.getReferenceSlot()
										&& isConnectionAllowed(parent.getReferenceSlot()) && iprm.isConnectionAllowed(parent, child)
										&& !connected(parent, child)) {
									menu.add(new Action("Connect to " + other + " along " + parent.getReferenceSlot().getName()) {
										public void run() {
											final IAssociation[] made = new IAssociation[1];
											execute(getText(), new Runnable() {
												public void run() {
													made[0] = controller().createAssociation(parent, child);
												}
											}, new Runnable() {
												public void run() {
													iprm.removeAssociation(made[0]);
												}
											});
										}
									});
								}
							}
						}
					}
				}
				for (final IAssociation association : object.getLeafAssociations()) {
					IPrmClass other = association.getParentPort().getOwner() == object ? association.getChildPort().getOwner()
							: association.getParentPort().getOwner();
					if (objects.contains(other)) {
						final boolean hide = !hidden.contains(association);
						menu.add(new Action((hide ? "Hide" : "Show") + " reference " + association.getReferenceSlot().getName() + " ("
								+ other + ")") {
							public void run() {
								if (hide) {
									addToHiddenReferences(association);
								} else {
									removeHiddenReference(association);
								}
								controller().setSaved(false);
							}
						});
					}
				}
			}
			for (final IPrmAttribute attribute : object.getIPrmAttributes()) {
				menu.add(new Action("Show influence of " + attribute.getAttribute().getName()) {
					public void run() {
						controller().addOCLInfluenceView(attribute);
					}
				});
			}
		} else if (selected instanceof ITemplate) {
			final ITemplate template = (ITemplate) selected;
			menu.add(new Action("Open template") {
				public void run() {
					controller().openTemplateEditor(template);
				}
			});
		}
	}

	private static boolean connected(IPort parent, IPort child) {
		for (IAssociation association : parent.getAssociations()) {
			if (association.getChildPort() == child) {
				return true;
			}
		}
		return false;
	}

	/** An object's attributes in Properties: the evidence, edited as an undoable command. */
	private class ObjectProperties implements IPropertySource {
		private IPrmClass object;

		ObjectProperties(IPrmClass object) {
			this.object = object;
		}

		public Object getEditableValue() {
			return object;
		}

		public IPropertyDescriptor[] getPropertyDescriptors() {
			ArrayList<IPropertyDescriptor> list = new ArrayList<IPropertyDescriptor>();
			for (IPrmAttribute attribute : object.getIPrmAttributes()) {
				String label = attribute.getAttribute().getName();
				list.add(readOnly ? new PropertyDescriptor(attribute, label) : new TextPropertyDescriptor(attribute, label));
			}
			return list.toArray(new IPropertyDescriptor[0]);
		}

		public Object getPropertyValue(Object id) {
			String evidence = ((IPrmAttribute) id).getContinuousEvidence();
			return evidence == null ? "" : evidence;
		}

		public boolean isPropertySet(Object id) {
			return false;
		}

		public void resetPropertyValue(Object id) {
		}

		public void setPropertyValue(Object id, Object value) {
			final IPrmAttribute attribute = (IPrmAttribute) id;
			final String old = (String) getPropertyValue(id);
			final String evidence = value.toString().trim();
			if (!evidence.equals(old)) {
				execute("Set evidence of " + attribute, new Runnable() {
					public void run() {
						IPrm.getIPrm().setEvidence(attribute, evidence);
					}
				}, new Runnable() {
					public void run() {
						IPrm.getIPrm().setEvidence(attribute, old);
					}
				});
			}
		}
	}
}
