/*
 * Coordinates the Eclipse workbench and the single IPrm model: it opens, registers, closes and
 * restores canvas editors, loads and saves project archives, runs model calculations and exposes
 * sampling settings to the Properties view. Two lists of CanvasView hold the concrete and abstract
 * views, and a view stays registered with a null canvas base while its editor tab is closed, so
 * restoreView and restoreAbstractView can reopen it from its XML descriptor. Loading unpacks a zip
 * archive into temporary files, sorts them by extension, feeds them to the model and the view
 * lists, and then deletes them. Saving writes temporary files, zips them into the chosen archive
 * and deletes them. Listeners registered through addPropertyChangeListener learn of view, project,
 * save and calculation changes through the PROPERTY_ event names.
 */
package ics.eaat.concretemodeller.controller;

import abstractmodeller.view.canvas.CanvasPersistance;
import abstractmodeller.view.canvas.PrmClassWidgetPersistance;

import concretemodeller.view.canvas.IPrmClassWidgetPersistance;

import ics.eaat.abstractcanvas.CanvasBase;
import ics.eaat.abstractcanvas.CanvasView;
import ics.eaat.abstractcanvas.DefaultEditorInput;
import ics.eaat.abstractcanvas.MetaCanvasBase;
import ics.eaat.abstractcanvas.XmlCanvasDescriptor;
import ics.eaat.abstractcanvas.controller.AbstractController;
import ics.eaat.abstractcanvas.descriptor.TextBoxPropertyDescriptor;
import ics.eaat.abstractcanvas.views.MiniatureView;
import ics.eaat.abstractmodeller.model.Attribute;
import ics.eaat.abstractmodeller.model.ErrorStatus;
import ics.eaat.abstractmodeller.model.MetaModelController;
import ics.eaat.abstractmodeller.model.PrmClass;
import ics.eaat.abstractmodeller.model.ReferenceSlot;
import ics.eaat.abstractmodeller.model.TextNode;
import ics.eaat.abstractmodeller.model.ViewPoint;
import ics.eaat.abstractmodeller.throwables.exceptions.AbstractException;
import ics.eaat.abstractmodeller.throwables.exceptions.InCompatibleException;
import ics.eaat.abstractmodeller.throwables.exceptions.InvalidInputException;
import ics.eaat.abstractmodeller.throwables.exceptions.UnexpectedException;
import ics.eaat.abstractmodeller.utilities.BiTuple;
import ics.eaat.abstractmodeller.utilities.ZipUtility;
import ics.eaat.abstractnode.node.Node;
import ics.eaat.concretemodeller.concretecanvas.input.ConcereteEditorInput;
import ics.eaat.concretemodeller.controller.dialog.MetaModelReplacementDialog;
import ics.eaat.concretemodeller.model.IAssociation;
import ics.eaat.concretemodeller.model.IPort;
import ics.eaat.concretemodeller.model.IPrm;
import ics.eaat.concretemodeller.model.IPrm.SamplingMethod;
import ics.eaat.concretemodeller.model.IPrmAttribute;
import ics.eaat.concretemodeller.model.IPrmClass;
import ics.eaat.concretemodeller.model.ITemplate;
import ics.eaat.concretemodeller.model.ITemplateComponent;
import ics.eaat.concretemodeller.model.Serializer;
import ics.eaat.concretemodeller.model.XMLMapping;

import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import jxl.write.WriteException;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.State;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.xml.sax.SAXException;

/***********************************************
* File: Controller.java
* controller is used as an interaction between ui role and controller role
********************************************/

public class Controller extends AbstractController implements IAdaptable , IPropertySource{

	/**
	 * Editor id used to open concrete views, both as the default in the add methods' callers here
	 * and for generated read-only views.
	 */
	public static final String DEFAULT_EDITOR_ID = "ics.eaat.concretemodeller.abstractui.editor.DefaultEditor";
	/**
	 * Editor id used to open the abstract (class model) views rebuilt from a legacy abstract
	 * canvas file.
	 */
	public static final String DEFAULT_ABSTRACT_EDITOR_ID = "ics.eaat.abstractmodeller.abstractui.editor.DefaultEditor";
	/**
	 * Model facade taken from IPrm.getIPrm() in the constructor; the sampling getters and setters
	 * below delegate straight to it, and getControllerAccess and getMetaModelController both
	 * return it.
	 */
	private IPrm iprm;
	/**
	 * Previously selected part; setSelectedPart moves the current selection here before storing
	 * the new one.
	 */
	private IWorkbenchPartReference oldSelectedPartRef;
	private IWorkbenchPartReference selectedPartRef;
	/**
	 * Registered concrete views in creation order; an entry whose editor tab is closed keeps its
	 * descriptor but reports a null canvas base, which every loop over this list checks before
	 * touching the canvas.
	 */
	private ArrayList<CanvasView> editors;
	/**
	 * Registered abstract (class model) views, kept apart from the concrete list so loading a new
	 * meta model can drop them without touching concrete views.
	 */
	private ArrayList<CanvasView> abstractAditors;
	
	
	/**
	 * Event names fired through getPropertyListeners; listeners compare the property name against
	 * these constants.
	 */
	public static final String PROPERTY_VIEW_ADDED = "VIEWADDED";
	public static final String PROPERTY_VIEW_DELETED = "VIEWDELETED";
	public static final String PROPERTY_PROJECT_LOADED = "PROJECTLOADED";
	
	public static final String PROPERTY_ABSTRACT_VIEW_ADDED = "ABSVIEWADDED";
	public static final String PROPERTY_ABSTRACT_VIEW_DELETED = "ABSVIEWDEL";
	
	public static final String PROPERTY_CALCULATE_START = "PROPERTY_CALCULATE_START";
	public static final String PROPERTY_CALCULATE_DONE = "PROPERTY_CALCULATE_DONE";
	
	
	/**
	 * Flag only stored and returned here through its getter and setter.
	 */
	private boolean undoRedoViewSelection;
	
	/**
	 * Current project archive (.iEaat); null means untitled. Set by save, saveAs and
	 * loadProjectFromModel, reset by clear and by loadProjectFromMetaModel when not refreshing.
	 */
	private File iEaatFile;
	/**
	 * Meta model archive (.eaat) last loaded; refreshMetaModel reuses it when no new file is asked
	 * for, and loadProjectFromModel resets it to null.
	 */
	private File eaatFile;
	/**
	 * Set by checkProblematicEvidence after each calculation and read back through
	 * isProblematicEvidence.
	 */
	private boolean rejectionSamplingEvidenceProblem;
	private String titlePreFix = "EAAT Object Modeler";
	
	/**
	 * Property ids for the IPropertySource methods; getPropertyValue and setPropertyValue dispatch
	 * on them with equals.
	 */
	public static final String PROPERTY_SAMPLES = "PROPERTY_SAMPLES";
	public static final String PROPERTY_SAMPLING = "PROPERTY_SAMPLING";
	public static final String PROPERTY_BOOL_RANGE = "PROPERTY_BOOL_RANGE";
	public static final String PROPERTY_DOUBLE_EQUALITY_RANGE = "PROPERTY_DOUBLE_EQUALITY_RANGE";
	public static final String PROPERTY_DOUBLE_UNI_RANGE = "PROPERTY_DOUBLE_UNI_RANGE";
	public static final String PROPERTY_INT_UNI_RANGE = "PROPERTY_INT_RANGE";
	public static final String PROPERTY_INT_UNI_PRUNED_RANGE = "PROPERTY_INT_PRUNED_RANGE";
	public static final String PROPERTY_BURN_SAMPLES = "PROPERTY_BURN_SAMPLES";
	public static final String PROPERTY_CONSIDER_INVARIANTS_SAMPLING = "PROPERTY_CONSIDER_INVARIANTS_SAMPLING";
	public static final String PROPERTY_SAVED = "PROPERTY_SAVED";
	public static final String PROPERTY_OPENED = "PROPERTY_OPENED";
	public static final String PROPERTY_META_REFRESH = "PROPERTY_META_REFRESH";
	
	/**
	 * Protected so callers go through getIntance; both view lists start empty and the model facade
	 * is fetched once here.
	 */
	protected Controller(IWorkbench mainWindow) {
		super(mainWindow, true);
		iprm = IPrm.getIPrm();
		editors = new ArrayList<CanvasView>();
		abstractAditors = new ArrayList<CanvasView>();
	}

	/**
	 * @return the controllerAccess
	 */
	public IPrm getControllerAccess() {
		return iprm;
	}
	
	/**
	 * Lazily creates the shared instance stored in the inherited field instance, then returns it
	 * only when it was built for the same workbench object. For example, a first call with
	 * workbench A creates and returns the controller, and a later call with a different workbench
	 * B returns null.
	 */
	public static Controller getIntance(IWorkbench mainWindow){
		if(instance == null){
			instance = new Controller(mainWindow);
		}
		if((instance != null) && (instance.getWorkbench() == mainWindow)){
			return ((Controller)instance);
		} else {
			return null;
		}
	}
	
	public Shell getShell(){
		return workbench.getActiveWorkbenchWindow().getShell();
	}
	/**
	 * getEditor(false) does not instantiate editors the workbench has not yet restored, so only
	 * editors already created and of type ConcreteCanvasBase are returned.
	 */
	public ArrayList<CanvasBase> getTabbedEditors(){
		IEditorReference[] editorReferences = getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences();
		ArrayList<CanvasBase> canvases = new ArrayList<CanvasBase>();
		for(IEditorReference editorRef: editorReferences){
			IEditorPart editorPart = editorRef.getEditor(false);
			if(editorPart instanceof ConcreteCanvasBase){
				canvases.add((ConcreteCanvasBase)editorPart);
			}
		}
		return canvases;
	}
	
	/**
	 * Matches any CanvasBase whose declared object type is exactly IPrmClass.class and which
	 * already contains the given object; unmaterialised editors are skipped because
	 * getEditor(false) yields null for them.
	 */
	public ArrayList<CanvasBase> getTabbedEditorsForIPrmClass(IPrmClass iprmClass){
		IEditorReference[] editorReferences = getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences();
		ArrayList<CanvasBase> canvases = new ArrayList<CanvasBase>();
		for(IEditorReference editorRef: editorReferences){
			IEditorPart editorPart = editorRef.getEditor(false);
			if(editorPart instanceof CanvasBase){
				CanvasBase canvas = (CanvasBase)editorPart;
				if((canvas.getType() == IPrmClass.class) && (canvas.containsObject(iprmClass))){
					canvases.add(canvas);
				}	
			}
		}
		return canvases;
	}
	
	/**
	 * Same scan as getTabbedEditorsForIPrmClass but limited to concrete canvases and matching a
	 * template component.
	 */
	public ArrayList<CanvasBase> getTabbedEditorsForComponent(ITemplateComponent component){
		IEditorReference[] editorReferences = getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences();
		ArrayList<CanvasBase> canvases = new ArrayList<CanvasBase>();
		for(IEditorReference editorRef: editorReferences){
			IEditorPart editorPart = editorRef.getEditor(false);
			if(editorPart instanceof ConcreteCanvasBase){
				ConcreteCanvasBase<Node> canvas = (ConcreteCanvasBase)editorPart;
				if(canvas.containsObject(component)){
					canvases.add(canvas);
				}
			}
		}
		return canvases;
	}
	
	/**
	 * Identity comparison: true only when this exact canvas instance is one of the page's
	 * materialised editors.
	 */
	public boolean isEditorTabbed(CanvasBase canvas){
		IEditorReference[] editorReferences = getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences();
		for(IEditorReference editorRef: editorReferences){
			IEditorPart editorPart = editorRef.getEditor(false);
			if((editorPart instanceof CanvasBase) && (editorPart == canvas)){
				return true;
			}	
		}
		return false;
	}
	
	public IWorkbench getMainWindow(){
		return getWorkbench();
	}
	
	/**
	 * Returns a copy so callers may delete or close views while iterating without changing the
	 * list they walk over.
	 */
	public ArrayList<CanvasView> getEditors(){
		return new ArrayList<CanvasView>(editors);
	}
	
	public ArrayList<CanvasView> getAbstractEditors(){
		return new ArrayList<CanvasView>(abstractAditors);
	}
	
	/**
	 * Opens a new concrete editor, registers its CanvasView and fires PROPERTY_VIEW_ADDED with the
	 * view as new value; returns null if the workbench cannot create the editor.
	 */
	public CanvasView addNewEditor(String editorId,ViewPoint vp,String name){
		try {
			
			// Without a name, counts up from size+1 until the name is free. With two registered
			// views and "View 3" already taken, i=1 gives "View 3" (taken), then i=2 gives "View
			// 4", which is used.
			if(name == null || name.equals("")){
				int i = 1;
				do{
					name = "View " +(editors.size()+i);
					i++;
				} while(isEditorWithNameExists(name));
			}
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			
			XmlCanvasDescriptor canvasDescripotnew = new XmlCanvasDescriptor(name,editorId); 
			IEditorPart editor = null;
			// A null viewpoint opens a plain DefaultEditorInput; otherwise the viewpoint travels
			// in a ConcereteEditorInput to the new editor.
			if(vp == null){
					editor = page.openEditor(new DefaultEditorInput(canvasDescripotnew, true,false,false), editorId,false);
			} else {
				editor = page.openEditor(new ConcereteEditorInput(canvasDescripotnew, true,vp), editorId,false);
			}
			// The cast throws ClassCastException if the editor id names an editor that is not a
			// CanvasBase.
			CanvasView cv = new CanvasView((CanvasBase) editor,canvasDescripotnew);
			editors.add(cv);
			editor.setFocus();
			getPropertyListeners().firePropertyChange(PROPERTY_VIEW_ADDED, null, cv);
			return cv;
		} catch (PartInitException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Unlike addNewEditor, the default name is size+1 without a uniqueness check, a different
	 * DefaultEditorInput flag set is used and the editor is not given focus.
	 */
	public CanvasView addNewReadonlyEditor(String editorId,String name){
		
		try {
			
			if(name == null || name.equals("")){
				name = "View " +(editors.size()+1);
			}
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			
			XmlCanvasDescriptor canvasDescripotnew = new XmlCanvasDescriptor(name,editorId); 
			IEditorPart editor = page.openEditor(new DefaultEditorInput(canvasDescripotnew, false,false,true), editorId,false);
			CanvasView cv = new CanvasView((CanvasBase) editor,canvasDescripotnew);
			editors.add(cv);
			getPropertyListeners().firePropertyChange(PROPERTY_VIEW_ADDED, null, cv);
			return cv;
		} catch (PartInitException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The name is used as given, the view goes to the abstract list and
	 * PROPERTY_ABSTRACT_VIEW_ADDED is fired instead of PROPERTY_VIEW_ADDED.
	 */
	public CanvasView addAbstractEditor(String editorId,String name){
		
		try {
			
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			
			XmlCanvasDescriptor canvasDescripotnew = new XmlCanvasDescriptor(name,editorId); 
			IEditorPart editor = page.openEditor(new DefaultEditorInput(canvasDescripotnew, false,false,true), editorId,false);
			CanvasView cv = new CanvasView((CanvasBase) editor,canvasDescripotnew);
			abstractAditors.add(cv);
			getPropertyListeners().firePropertyChange(PROPERTY_ABSTRACT_VIEW_ADDED, null, cv);
			return cv;
		} catch (PartInitException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Opens a concrete editor from an existing descriptor, using the editor id stored in that
	 * descriptor; loadProjectFromModel calls it for each .cmxCanvas entry.
	 */
	public CanvasView AddEditor(XmlCanvasDescriptor canvasDesc){
		
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		
		IEditorPart editor;
		try {
			System.out.println("canvas id = " + canvasDesc.getEditorId());
			editor = page.openEditor(new DefaultEditorInput(canvasDesc, true,false,false), canvasDesc.getEditorId(),false);
			CanvasView cv = new CanvasView((CanvasBase) editor,canvasDesc);
			editors.add(cv);
			editor.setFocus();
			getPropertyListeners().firePropertyChange(PROPERTY_VIEW_ADDED, null, cv);
			return cv;
		} catch (PartInitException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Only concrete views are included; abstract view descriptors are not part of this list.
	 */
	public List<XmlCanvasDescriptor> getRegisteredEditors(){
		ArrayList<XmlCanvasDescriptor> list = new ArrayList<XmlCanvasDescriptor>();
		for(CanvasView cv :editors){
			list.add(cv.getXmlDescriptor());
		}
		return list;
		
	}
	
	public boolean hasRegisteredEditors(){
		return !editors.isEmpty();
	}
	
	public boolean hasAbstractRegisteredEditors(){
		return !abstractAditors.isEmpty();
	}
	
	/**
	 * A cancelled dialog leaves the current file untouched; otherwise the new path replaces it
	 * before save writes the archive.
	 */
	public void saveAs(){
		String path = openSaveDialog("Save Model As");
		if(path != null){
			iEaatFile = new File(path);
			save();
		}
	}

	@Override
	public void exportToExcel() {
		// The sheet title falls back to "untitled.iEaat" when the project has never been saved,
		// matching getProjectName.
		String path = openSaveDialog("Export to Excel", new String[]{"*.xls"});
		if(path != null && !path.equals("")){
			File file = new File(path);
			try {
				String title = "untitled.iEaat";
				if(this.iEaatFile != null){
					title = iEaatFile.getName();
				}
				iprm.dumpAllValuesInExcel(file,title);
			} catch (WriteException e) {
				e.printStackTrace();
				MessageDialog.openError(getShell(), "Export to Excel", e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				MessageDialog.openError(getShell(), "Export to Excel", e.getMessage());
			}
		}
	}
		

	/**
	 * Writes the meta model and every abstract view into a .eaat zip next to the chosen path. For
	 * "/x/plant.eaat", mmName is "plant", the model goes to the temporary "/x/plant.prm", views go
	 * to .amxCanvas files in "/x", and all are zipped into "/x/plant.eaat" and then deleted.
	 */
	public void saveMetaModel() {
		File file = null;
		String fileName = iprm.getMetaFileName();
		String path = openSaveDialog("Save Model",fileName,new String[]{"*.eaat"});
		if(path != null){
			file = new File(path);
			File directory = file.getParentFile();
			if(directory.isDirectory()){
				// replace removes every ".eaat" occurrence, so the archive name is rebuilt from
				// mmName; a typed path "/x/plant" still yields "/x/plant.eaat".
				String mmName = file.getName().replace(".eaat", "");
				
				ArrayList<Object> list = new ArrayList<Object>();
				list.add(iprm.getMetaModel());
				
				File mmPrmFile = new File(directory, mmName + ".prm");
				try {
					// save prm
					Serializer.saveObjectsToFile(list, mmPrmFile);
					ArrayList<File> files =new ArrayList<File>();
					files.add(mmPrmFile);
					// save abstract view
					for(CanvasView cv: getAbstractEditors()){
						// Only views with a live canvas are synchronised before their descriptor
						// is written; closed views save the descriptor they already hold.
						if(cv.getCanvasBase()!= null){
							cv.synchronize();
						}
						files.add(cv.getXmlDescriptor().save(directory, "amxCanvas"));
					}
					
					// One 1 KB buffer is reused for every entry, since each copy loop drains its
					// input before the next entry starts.
					byte[] buf = new byte[1024];
					
					// Closing the ZipOutputStream at the end of the try block is what writes the
					// archive's central directory; an archive left open would be unreadable.
					try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(directory, mmName + ".eaat")))) {
				    
					    // Compress the files
					    for (int i=0; i < files.size(); i++) {
					    	File fileToSave = files.get(i);
					        try (FileInputStream in = new FileInputStream(fileToSave)) {
				 
						        // Add ZIP entry to output stream.
						        out.putNextEntry(new ZipEntry(fileToSave.getName()));
				 
						        // Transfer bytes from the file to the ZIP file
						        int len;
						        // read returns -1 at end of stream, so the loop stops there; each
						        // pass writes only the len bytes actually read.
						        while ((len = in.read(buf)) > 0) {
						            out.write(buf, 0, len);
						        }
				 
						        // Complete the entry
						        out.closeEntry();
					        }
					    }
				 
					    //Complete the ZIP file
					}
				    
					// Temporary files are removed only after the archive has been fully written;
					// if an exception is thrown first they stay on disk.
					for(File f: files){
						f.delete();
					}
				} catch (InvalidInputException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					MessageDialog.openError(getShell(), "Save Model", e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Falls back to "untitled.iEaat" while no project file is set; getWindowsTitle and
	 * exportToExcel show the same default.
	 */
	public String getProjectName(){
		String title = "untitled.iEaat";
		if(iEaatFile != null){
			title = iEaatFile.getName();
		}
		return title;
	}
	
	/**
	 * Writes the model and all views into the .iEaat archive and returns true; returns false when
	 * the user cancels the path dialog or any file step throws. On success it marks the project
	 * saved, refreshes the GUI and title and fires PROPERTY_SAVED.
	 */
	public boolean save() {
		if(iEaatFile == null){
			String path = openSaveDialog("Save Model");
			if(path!=null){
				iEaatFile = new File(path);
			}
		}
		if(iEaatFile != null){

			// The model file name is derived from the archive name, for example "plant.iEaat"
			// gives "plant.iPrm" in the same folder.
			File folder = iEaatFile.getParentFile();
			// The suffix match ignores case and is optional: "plant.IEAAT" also gives
			// "plant.iPrm", and a name without the suffix such as "plant" gives "plant.iPrm" too.
			File iprmFile = new File(folder, iEaatFile.getName().replaceFirst("(?i)\\.iEaat$", "") + ".iPrm");
			ArrayList<File> files =new ArrayList<File>();
			byte[] buf = new byte[1024];
			try {
				// save ieaat
				iprm.saveToFile(iprmFile);
				files.add(iprmFile);
				// Concrete views are written with the "cmxCanvas" kind and abstract views with
				// "amxCanvas"; loadProjectFromModel tells them apart by that extension, not by
				// entry order.
				for(CanvasView cv: getEditors()){
					if(cv.getCanvasBase() != null){
						cv.synchronize();
					}
					// Save editor meta canvas
					files.add(cv.getXmlDescriptor().save(folder, "cmxCanvas"));
				}
				for(CanvasView cv: getAbstractEditors()){
					if(cv.getCanvasBase() != null){
						cv.synchronize();
					}
					// Save Abstract meta canvas
					files.add(cv.getXmlDescriptor().save(folder, "amxCanvas"));
				}
				

				// The archive is written over the existing iEaatFile, so the temporary files must
				// all exist before this point.
				try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(iEaatFile))) {
			    
				    // Compress the files
				    for (int i=0; i < files.size(); i++) {
				        try (FileInputStream in = new FileInputStream(files.get(i))) {
			 
					        // Add ZIP entry to output stream.
					        out.putNextEntry(new ZipEntry(files.get(i).getName()));
			 
					        // Transfer bytes from the file to the ZIP file
					        int len;
					        while ((len = in.read(buf)) > 0) {
					            out.write(buf, 0, len);
					        }
			 
					        // Complete the entry
					        out.closeEntry();
				        }
				    }
			 
				    //Complete the ZIP file
				}
				for(File file: files){
					file.delete();
				}
				// saved is the inherited flag that isSaved returns; it is only set after the zip
				// has been written and temporaries removed.
				saved = true;
				refreshGUI();
				setWindowTitle();
				getPropertyListeners().firePropertyChange(PROPERTY_SAVED, null, null);
				return true;
			} catch (InvalidInputException e) {
				e.printStackTrace();
				return false;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}
	
	public File getIEaatFile(){
		return iEaatFile;
	}
	
	/**
	 * Reloads the meta model, either from a newly chosen .eaat or from the one last loaded, while
	 * keeping open concrete views. Views are synchronised and remembered first,
	 * doMetaModelRefreshment closes every editor, then the remembered views are reopened, the
	 * formerly active one is shown again and PROPERTY_META_REFRESH is fired.
	 */
	public void refreshMetaModel(boolean askForNewMetaModelFile) {
		
		boolean cancel = false;
		MiniatureView view = (MiniatureView)getMainWindow().getActiveWorkbenchWindow().getActivePage().findView("ics.eaat.abstractcanvas.views.MiniatureView");
		
		// A chosen path naming a file that does not exist leaves eaatFile unchanged, so the
		// refresh then reuses the previous archive if there is one; only a cancelled dialog stops
		// the refresh.
		if(askForNewMetaModelFile || eaatFile == null){
			String path = openDialog("Open Meta Model",  new String[]{"*.eaat"});
			if(path != null){
				File newEaatFile = new File(path);
				if(newEaatFile != null && newEaatFile.exists()){
					eaatFile = newEaatFile;
				}
			} else
				cancel = true;
		}
		if(!cancel && eaatFile != null){
			// Records views that had an open canvas before the refresh, because
			// doMetaModelRefreshment closes every editor tab and their canvases would otherwise
			// stay closed.
			ArrayList<CanvasView> tabbedViews = new ArrayList<CanvasView>();
			IEditorPart activeEditor = this.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			CanvasView activeView = null;
			if(activeEditor != null){
				if(activeEditor instanceof ConcreteCanvasBase){
					ConcreteCanvasBase activeCanvas = (ConcreteCanvasBase) activeEditor;
					activeView = getViewByCanvasBase(activeCanvas);
				}
			}
			for(CanvasView cv: editors){
				if(cv.getCanvasBase() != null){
					cv.synchronize();
					tabbedViews.add(cv);
				} 
			}
			doMetaModelRefreshment(eaatFile);
			// The project is marked unsaved here whether or not the user accepted the discrepancy
			// dialog inside doMetaModelRefreshment.
			saved = false;
			for(CanvasView cv: tabbedViews){
				// Only views whose canvas was disposed by the refresh are reopened; any still open
				// are left as they are.
				if(cv.getCanvasBase() == null){
					restoreView(cv);
				}
			}
			if(activeView != null){
				showView(activeView);
			}
			getPropertyListeners().firePropertyChange(PROPERTY_META_REFRESH, null, null);
		}
	}

	/**
	 * Rebuilds abstract views from a legacy single abstract canvas file: each stored canvas
	 * becomes an abstract editor, classes are placed at their stored scene points and shown with
	 * their stored attribute subsets, and the editor tab is then closed while the view stays
	 * registered.
	 */
	private void loadAllAbstractViewsFromOldCanvasFile(File amCanvasFile) {
		ArrayList<CanvasPersistance> cps = iprm.getOldAbstractCanvas(amCanvasFile);
		
		for(CanvasPersistance cp: cps){
			CanvasView cv = addAbstractEditor(Controller.DEFAULT_ABSTRACT_EDITOR_ID, cp.getName());
			MetaCanvasBase mcb = (MetaCanvasBase)cv.getCanvasBase();
			
			ArrayList<PrmClassWidgetPersistance> prmPersistanceList = cp.getPrmClassWidgetPersistances();
			for(PrmClassWidgetPersistance prmPersistance: prmPersistanceList){
				long id = prmPersistance.getPrmClassId();
				Point point = prmPersistance.getSceneLocation();
				
				// Classes are matched by persisted id; an id with no class in the loaded meta
				// model is printed and skipped, together with its attribute list.
				PrmClass prmClass = iprm.getPrmClassById(id);
				if(prmClass != null){
					cv.getCanvasBase().addObject(prmClass);
					cv.getCanvasBase().setObjectLocation(prmClass, new Rectangle(point.x,point.y,-1,-1));
				} else {
					System.out.println("Problematic Object ID = " + id);
					continue;
				}
				ArrayList<Attribute> visibleAttributes = new ArrayList<Attribute>();				
				
				// Attribute ids that no longer resolve on the class are dropped, so only
				// attributes still present become visible.
				for(Long attId: prmPersistance.getShowableAttributes()){
					Attribute attribute = prmClass.getAttributeById(attId);
					if(attribute != null){
						visibleAttributes.add(attribute);
					}
				}
				mcb.setVisibleAttributeForPrmClass(prmClass, visibleAttributes);
			}
			
			
			boolean relationVisible = cp.isClassRelationShowing();
			boolean labelVisible = cp.isLabelsShowing();
			boolean attributeVisible = cp.isAttributeShowing();
			
			// The stored flags are applied only when false, so views keep the canvas defaults for
			// anything the legacy file had switched on.
			if(!relationVisible){
				mcb.setClassConnectionVisible(relationVisible);
			}
			if(!labelVisible){
				mcb.setClassConnectionVisible(relationVisible);
			}
			if(!attributeVisible){
				mcb.setClassAttributesVisible(attributeVisible);
			}
			mcb.refreshSelfReferences();
			// The tab is closed right after it is filled; the CanvasView remains in
			// abstractAditors and restoreAbstractView can reopen it later.
			getMainWindow().getActiveWorkbenchWindow().getActivePage().closeEditor((IEditorPart)cv.getCanvasBase(), true);
		}
	}

	/**
	 * Builds a read-only view of the classes that the given attribute influences. The model
	 * returns a pair: the influencing objects and a mixed list of PrmClass, ReferenceSlot and
	 * Attribute entries, which are sorted by type into separate lists before the classes are laid
	 * out.
	 */
	public CanvasView addOCLInfluenceView(IPrmAttribute iprmAttribute){
		BiTuple<ArrayList<IPrmClass>,ArrayList<Object>> tuple = iprm.getConcreteInfluence(iprmAttribute.getParentIPrmClass(), iprmAttribute.getAttribute());
		ArrayList<PrmClass> prms = new ArrayList<PrmClass>();
		ArrayList<ReferenceSlot> showableReferences = new ArrayList<ReferenceSlot>();
		ArrayList<Attribute> influenceAttributes = new ArrayList<Attribute>();
		CanvasView cv = addNewReadonlyEditor(DEFAULT_EDITOR_ID, "Influence " + iprmAttribute.toString());
		ConcreteCanvasBase<Node> cb = (ConcreteCanvasBase<Node>)cv.getCanvasBase();
		if(tuple != null && tuple.secondParameter != null){
			for(Object obj: tuple.secondParameter){
				if(obj instanceof PrmClass){
					prms.add((PrmClass)obj);
				} else if (obj instanceof ReferenceSlot){
					showableReferences.add((ReferenceSlot)obj);
				} else if(obj instanceof Attribute){
					influenceAttributes.add((Attribute)obj);
				}
			}
		}
		// Grid layout four classes per row, 200 pixels apart, starting at (10,100): the fifth
		// class lands at (10,300) and the sixth at (210,300).
		int x = 10;
		int y = 100;
		int i = 0;
		for(IPrmClass iprmClass : tuple.firstParameter){
			ArrayList<IPrmAttribute> showableAttributesForIPrmClass = new ArrayList<IPrmAttribute>();
			// The attribute that started the query is always shown on its own class, even if it is
			// not in the influence list.
			if(iprmClass == iprmAttribute.getParentIPrmClass()){
				showableAttributesForIPrmClass.add(iprmAttribute);
			}
			cv.getCanvasBase().addObject(iprmClass);
			cv.getCanvasBase().setObjectLocation(iprmClass, new Rectangle(x,y,-1,-1));
			x= x+200;
			i++;
			if(i == 4){
				x = 10;
				y = y+200;
				i=0;
			}
			for(IPrmAttribute iAttribute: iprmClass.getIPrmAttributes()){
				
				// An attribute is shown when its Attribute, or any of its multilevel super
				// attributes, is in the influence list; the contains check keeps it from being
				// added twice.
				if(influenceAttributes.contains(iAttribute.getAttribute()) && !showableAttributesForIPrmClass.contains(iAttribute)){
					showableAttributesForIPrmClass.add(iAttribute);
				} else {
					for(Attribute superAttribute: iAttribute.getAttribute().getMultilevelSuperAttributes()){
						if(influenceAttributes.contains(superAttribute) && !showableAttributesForIPrmClass.contains(iAttribute)){
							showableAttributesForIPrmClass.add(iAttribute);
						}
					}
				}
			}
			cb.setShowableChildren(iprmClass, showableAttributesForIPrmClass);
		}
		// A label at (10,10) sits above the grid, which starts at y=100, so the two do not
		// overlap.
		TextNode txt = new TextNode("Auto generated view based upon " + iprmAttribute.toString());
		cv.getCanvasBase().addObject(txt);
		cv.getCanvasBase().setObjectLocation(txt, new Rectangle(10,10,-1,-1));
		cv.synchronize();
		return cv;
	}
	
	/**
	 * Rebuilds concrete views from a legacy single canvas file, skipping entries flagged as
	 * attribute based or analysis panels. The viewpoint is looked up by stored name, so an unknown
	 * name yields null and addNewEditor opens a plain input.
	 */
	private void loadAllViewsFromOldFile(File canvasFile) {
		ArrayList<concretemodeller.view.canvas.CanvasPersistance> cps = iprm.getOldCanvas(canvasFile);
		for(concretemodeller.view.canvas.CanvasPersistance cp: cps){
			if((!cp.isAttributeBased()) && (!cp.isAnalysisPanel())){
				ArrayList<IPrmClassWidgetPersistance> iprmPersistanceList = cp.getiPrmClassWidgetPersistances();
				CanvasView cv = addNewEditor(DEFAULT_EDITOR_ID, iprm.getViewPointByName(cp.getViewPointName()), cp.getName());
				for(IPrmClassWidgetPersistance iprmPersistance: iprmPersistanceList){
					long id = iprmPersistance.getiPrmClassId();
					Point point = iprmPersistance.getSceneLocation();
					
					// Objects are matched by persisted id; missing ids are printed and skipped
					// while the rest of the view still loads.
					IPrmClass iprmClass = iprm.getIPrmClassById(id);
					if(iprmClass != null){
						cv.getCanvasBase().addObject(iprmClass);
						cv.getCanvasBase().setObjectLocation(iprmClass, new Rectangle(point.x,point.y,-1,-1));
					} else {
						System.out.println("Problematic Object ID = " + id);
					}
				}
				cv.synchronize();
			}
		}	
	}
	
	/**
	 * Registers an abstract view without opening its editor, so its canvas base stays null until
	 * restoreAbstractView opens it; no property change event is fired here.
	 */
	private void loadAbstractViewFromNewCanvasFile(File xcanFile){
		XmlCanvasDescriptor canvas = new XmlCanvasDescriptor(xcanFile);
		CanvasView cv = new CanvasView(null, canvas);
		abstractAditors.add(cv);
	}
	
	/**
	 * Loads a new meta model from a .eaat archive during a refresh. Any class discrepancies are
	 * listed in a dialog; declining calls cancelMetaModelRefresh, accepting removes them and goes
	 * on. Abstract views are deleted, concrete views are only closed and stay registered for
	 * refreshMetaModel to reopen, and abstract views come back from .amxCanvas entries or, failing
	 * those, from a legacy .amCanvas.
	 */
	private void doMetaModelRefreshment(File selectedFile) {
		ArrayList<File> list = ZipUtility.getFileFromZipFile(selectedFile);
		File amCanvasFile = null;
		ArrayList<File> amxFiles = new ArrayList<File>();
		if(selectedFile.getName().toLowerCase().endsWith(".eaat")){
			File prmFile = null;
			for(File file: list){
					// If the archive holds several .prm entries, the last one iterated is used.
					if(file.getName().endsWith(".prm")){
						prmFile = file;
					}else if(file.getName().endsWith(".amCanvas")){
						// the old single abstract canvas
						amCanvasFile = file;
					} else if(file.getName().endsWith(".amxCanvas")){
						amxFiles.add(file);
					}
			}
			if(prmFile != null && prmFile.exists()){
				try {
					boolean allowed = false;
					iprm.loadAbstractModelFromFile(prmFile);
					final ArrayList<Object> descripencies = iprm.getPrmDiscrepancies();
					// Discrepancies are read after the model has been loaded, so an empty list
					// lets the refresh go ahead without asking the user.
					if(!descripencies.isEmpty()){
						 MetaModelReplacementDialog dig = new MetaModelReplacementDialog(getMainWindow().getActiveWorkbenchWindow().getShell());
						 dig.setMessage("Descripencies in new class model. It might delete currently modeled objects from following class concepts. Do you want to continue?");
						 dig.setTitle("Descripencies in new class model");
						 // The provider ignores its input argument and always returns the captured
						 // discrepancy list as an array.
						 dig.setContentProvider(new IStructuredContentProvider(){

							@Override
							public void inputChanged(Viewer viewer, Object oldInput,
									Object newInput) {
							}

							@Override
							public void dispose() {
							}

							@Override
							public Object[] getElements(Object inputElement) {
								return descripencies.toArray();
							}
							 
						 });
						 // Rows are labelled with each discrepancy's toString and carry no image.
						 dig.setLabelProvider(new ILabelProvider(){

							@Override
							public void removeListener(ILabelProviderListener listener) {
							}

							@Override
							public boolean isLabelProperty(Object element, String property) {
								return false;
							}

							@Override
							public void dispose() {
							}

							@Override
							public void addListener(ILabelProviderListener listener) {
							}

							@Override
							public String getText(Object element) {
								return element.toString();
							}

							@Override
							public Image getImage(Object element) {
								return null;
							}
							 
						 }); 
						 dig.setInput(descripencies);						 
						 allowed = dig.open() == Dialog.OK;
						 if(!allowed){
							 iprm.cancelMetaModelRefresh();
						 } else {
							 // The dialog's template decomposition choice is passed on to decide
							 // how discrepancies are removed.
							 iprm.removeDiscrepancies(descripencies,dig.isTemplateDecompositionSelected());
						 }
					} else {
						allowed = true;
					}
					
					if(allowed){
						deleteAllAbstractViews();
						abstractAditors.clear();
						// closeAllViews only closes tabs, unlike deleteAllViews, so concrete
						// CanvasViews survive the meta model change.
						closeAllViews();
						// Flushes the inherited editing domain, as the project loaders and clear
						// also do, once the old views are gone.
						domain.flush();
						
						eaatFile = selectedFile;
						saved = false;
						
						getPropertyListeners().firePropertyChange(PROPERTY_PROJECT_LOADED, null, null);
						
						if(!amxFiles.isEmpty()){
							// New-format abstract views mark the project saved, while converting a
							// legacy .amCanvas marks it unsaved.
							setSaved(true);
							for (File xcanFile: amxFiles){
								loadAbstractViewFromNewCanvasFile(xcanFile);
							}
						} else if(amCanvasFile != null){
							setSaved(false);
							loadAllAbstractViewsFromOldCanvasFile(amCanvasFile);
							iprm.loadViewPointsFromOldCanvasFile(amCanvasFile);
						}
					}
				} catch (InvalidInputException e) {
					e.printStackTrace();
				} catch (UnexpectedException e) {
					e.printStackTrace();
				}
			}
			// Extracted temporary files are deleted whether or not the load succeeded or was
			// cancelled.
			for(File file: list){
				file.delete();
			}
			// CanvasRenamed fires PROPERTY_VIEW_ADDED with null values so listeners rebuild their
			// view lists after the reload.
			this.CanvasRenamed(null);
			setWindowTitle();
		}
	}
	
	
	/**
	 * Generates model objects from an XML file and a mapping file, then opens a read-only view
	 * laid out on the same four-per-row grid as addOCLInfluenceView. No view is created when the
	 * mapping yields 49 or more classes. Parser and IO exceptions propagate to the caller.
	 */
	public void generateModelByMapping(String xmlPath, String mappingPath) throws IOException, ParserConfigurationException, SAXException{
		XMLMapping xmlMapping = iprm.getMapping(xmlPath, mappingPath);
		ArrayList<IPrmClass> iprmClasses = xmlMapping.getIprmClasses();
		if(iprmClasses.size() < 49){
			CanvasView cv = addNewReadonlyEditor(DEFAULT_EDITOR_ID, "XML Generated View");
			int x = 10;
			int y = 100;
			int i = 0;
			for(IPrmClass iprmClass: iprmClasses){
				cv.getCanvasBase().addObject(iprmClass);
				cv.getCanvasBase().setObjectLocation(iprmClass, new Rectangle(x,y,-1,-1));
				x= x+200;
				i++;
				if(i == 4){
					x = 10;
					y = y+200;
					i=0;
				}
			}
			TextNode txt = new TextNode("XML generated view");
			cv.getCanvasBase().addObject(txt);
			cv.getCanvasBase().setObjectLocation(txt, new Rectangle(10,10,-1,-1));
			cv.synchronize();
		}
		
	}
	
	/**
	 * Starts a project from a meta model archive: the meta model is loaded, every concrete and
	 * abstract view is deleted, and abstract views are rebuilt from the archive. With refresh
	 * false, as openProject passes, iEaatFile is cleared so the project becomes untitled.
	 */
	private void loadProjectFromMetaModel(File selectedFile, boolean refresh) {
		ArrayList<File> list = ZipUtility.getFileFromZipFile(selectedFile);
		File amCanvasFile = null;
		ArrayList<File> amxFiles = new ArrayList<File>();
		if(selectedFile.getName().toLowerCase().endsWith(".eaat")){
			File prmFile = null;
			for(File file: list){
					if(file.getName().endsWith(".prm")){
						prmFile = file;
					}else if(file.getName().endsWith(".amCanvas")){
						// the old single abstract canvas
						amCanvasFile = file;
					} else if(file.getName().endsWith(".amxCanvas")){
						amxFiles.add(file);
					}
			}
			if(prmFile != null && prmFile.exists()){
				try {
					iprm.loadAbstractModelFromFile(prmFile);
					
					// deleteAllViews already removes each view from both lists; the clear calls
					// make sure both lists end up empty.
					deleteAllViews();
					editors.clear();
					abstractAditors.clear();
					domain.flush();
					
					eaatFile = selectedFile;
					if(!refresh){
						iEaatFile = null;
					}
					saved = false;
					getPropertyListeners().firePropertyChange(PROPERTY_PROJECT_LOADED, null, null);
					
					// The legacy branch loads viewpoints from the old canvas file before
					// rebuilding abstract views from it.
					if(!amxFiles.isEmpty()){
						setSaved(true);
						for (File xcanFile: amxFiles){
							loadAbstractViewFromNewCanvasFile(xcanFile);
						}
					} else if(amCanvasFile != null){
						setSaved(false);
						iprm.loadViewPointsFromOldCanvasFile(amCanvasFile);
						loadAllAbstractViewsFromOldCanvasFile(amCanvasFile);
					}
				} catch (InvalidInputException e) {
					e.printStackTrace();
				} catch (UnexpectedException e) {
					e.printStackTrace();
				}
			}
			for(File file: list){
				file.delete();
			}
			this.CanvasRenamed(null);
			setWindowTitle();
			refreshGUI();
		}
	}
	
	/**
	 * Loads a model archive (.iEaat). When the .iPrm loads in the current format, concrete views
	 * open from .cmxCanvas entries and abstract views register lazily from .amxCanvas entries.
	 * Otherwise, when a .prm is present, the legacy path loads the old model, viewpoints and
	 * single canvases and marks the project unsaved. Toggle states of two commands are then synced
	 * to the model and PROPERTY_PROJECT_LOADED is fired.
	 */
	private void loadProjectFromModel(File selectedFile) {
		
		ArrayList<File> list = ZipUtility.getFileFromZipFile(selectedFile);
		File canvasFile = null;
		File amCanvasFile = null;
		ArrayList<File> amxFiles = new ArrayList<File>();
		ArrayList<File> cmxFiles = new ArrayList<File>();
		if(selectedFile.getName().toLowerCase().endsWith(".ieaat")){
			File iprmFile = null;
			File prmFile = null;
			// Extract information
			for(File file: list){
					// The test is case sensitive, so ".iPrm" is checked before ".prm" and the two
					// do not overlap; an entry ending in ".iprm" matches neither.
					if(file.getName().endsWith(".iPrm")){
						iprmFile = file;
					}else if(file.getName().endsWith(".prm")){
						prmFile = file;
					}else if(file.getName().endsWith(".cmCanvas")){
						// the old single canvas
						canvasFile = file;
					}else if(file.getName().endsWith(".amCanvas")){
						// the old single abstract canvas
						amCanvasFile = file;
					} else if(file.getName().endsWith(".amxCanvas")){
						amxFiles.add(file);
					} else if(file.getName().endsWith(".cmxCanvas")){
						cmxFiles.add(file);
					}
	
			
			}
			// Nothing is cleared or loaded unless the archive contains an .iPrm entry; temporary
			// files are still deleted further down.
			if(iprmFile!= null){
				deleteAllViews();
				editors.clear();
				domain.flush();
				try {
					// A false result selects the legacy path, which only runs when a .prm entry
					// was also found.
					boolean loaded = iprm.loadFromIPrmFile(iprmFile);
					if(loaded){
						setSaved(true);
						for (File xcanFile: cmxFiles){
							XmlCanvasDescriptor canvas = new XmlCanvasDescriptor(xcanFile);
							AddEditor(canvas);
						}
						for (File xcanFile: amxFiles){
							loadAbstractViewFromNewCanvasFile(xcanFile);
						}
					} else if(prmFile != null){
						iprm.loadFromOldModel(iprmFile, prmFile);
						iprm.loadViewPointsFromOldCanvasFile(canvasFile);
						loadAllViewsFromOldFile(canvasFile);
						setSaved(false);
						if(amCanvasFile != null){
							loadAllAbstractViewsFromOldCanvasFile(amCanvasFile);
						}
					}
					// Opening a model forgets the meta model archive, so a later refreshMetaModel
					// has to ask for a file.
					iEaatFile = selectedFile;
					eaatFile = null;
					refreshGUI();
					// "org.eclipse.ui.commands.toggleState" is the standard workbench toggle
					// state, so setting it updates the checked state of the two menu commands to
					// match the loaded model.
					ICommandService service = PlatformUI.getWorkbench().getService(ICommandService.class);
				    Command command =
				    	  service.getCommand("ics.eaat.concretemodeller.main.DeterministicCalculation");
				    State state = command.getState(
				    				"org.eclipse.ui.commands.toggleState");
				    state.setValue(iprm.isPoclDeterministicCalculation());
				    Command command1 =
					    	  service.getCommand("ics.eaat.concretemodeller.main.CheckInvariant");
					State state1 = command1.getState(
					    				"org.eclipse.ui.commands.toggleState");
					state1.setValue(iprm.isInvalidInvariantsBeingChecked());
					if(iprm.isInvalidInvariantsBeingChecked()){
					     iprm.getLatestInvalidInvariantsDescription();
					}
					getPropertyListeners().firePropertyChange(PROPERTY_PROJECT_LOADED, null, null);
				} catch (InvalidInputException e) {
					e.printStackTrace();
				} catch (UnexpectedException e) {
					e.printStackTrace();
				}
			}
		}
		// Deleted for every archive, including ones whose name did not end in .ieaat.
		for(File file: list){
			file.delete();
		}
		this.CanvasRenamed(null);
		setWindowTitle();	
	}
	
	
	
	/**
	 * Removes all model objects before opening, so nothing from the previous model is kept.
	 */
	public void clearAndOpenProject(final File selectedFile) {	
		iprm.removeAllIPrmClasses();
		openProject(selectedFile);
	}
	
	/**
	 * Dispatches on the case-insensitive extension: .eaat starts a project from a meta model and
	 * .ieaat loads a model; any other name loads nothing, yet PROPERTY_OPENED is still fired.
	 * BusyIndicator.showWhile runs the work on the calling UI thread with a busy cursor.
	 */
	public void openProject(final File selectedFile) {
		  
		  Runnable openProject = new Runnable() {
		     public void run() {
		    	  if(selectedFile.getName().toLowerCase().endsWith(".eaat")){
						loadProjectFromMetaModel(selectedFile,false);
		    	  }else if(selectedFile.getName().toLowerCase().endsWith(".ieaat")){
						loadProjectFromModel(selectedFile); 
		    	  }
		    	  getPropertyListeners().firePropertyChange(PROPERTY_OPENED, null, null);
		     }
		  };

		  BusyIndicator.showWhile(PlatformUI.getWorkbench().getDisplay(), openProject);
		} 


	public void addPropertyChangeListener(PropertyChangeListener listener){
		listeners.addPropertyChangeListener(listener);
	}
	
	public PropertyChangeSupport getPropertyListeners(){
		return listeners;
	}
	/**
	 * Removes the property change listener.
	 *
	 * @param listener
	 *          Property Change Listener.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		listeners.removePropertyChangeListener(listener);
	}
	
	/**
	 * A null reference is ignored, so the previous pair of old and current selections stays
	 * intact.
	 */
	public void setSelectedPart(IWorkbenchPartReference ref){
		if(ref != null){
			oldSelectedPartRef = selectedPartRef;
			selectedPartRef = ref;
		}
	}
	
	
	public IWorkbenchPartReference getSelectedPart(){
		return selectedPartRef;
	}
	
	public IWorkbenchPartReference getOldSelectedPart(){
		return oldSelectedPartRef;
	}

	/**
	 * @return the undoRedoViewSelection
	 */
	public boolean isUndoRedoViewSelection() {
		return undoRedoViewSelection;
	}

	/**
	 * @param undoRedoViewSelection the undoRedoViewSelection to set
	 */
	public void setUndoRedoViewSelection(boolean undoRedoViewSelection) {
		this.undoRedoViewSelection = undoRedoViewSelection;
	}

	/**
	 * @return the saved
	 */
	public boolean isSaved() {
		return saved;
	}

	/**
	 * PropertyChangeSupport fires when both values are null, because its equality shortcut needs
	 * non-null values; listeners therefore receive PROPERTY_VIEW_ADDED with a null view and must
	 * refresh generally.
	 */
	public void CanvasRenamed(CanvasBase cb) {
		getPropertyListeners().firePropertyChange(PROPERTY_VIEW_ADDED, null, null);
	}

	/**
	 * Marks the project unsaved, synchronises the view owning this canvas and marks its canvas
	 * disposed so it can be restored later. Views before the match get their save action refreshed
	 * and the loop stops at the match; the abstract list is scanned the same way even after a
	 * concrete match.
	 */
	public void editorCancelPressed(CanvasBase<?> cb) {
		setSaved(false);
		for(CanvasView cv: editors){
			if(cv.getCanvasBase() == cb){
				cv.synchronize();
				cv.setCanvasBaseDisposed();
				break;
			} else if(cv.getCanvasBase() != null){
				cv.getCanvasBase().refreshSaveAction();
			}
		}
		for(CanvasView cv: abstractAditors){
			if(cv.getCanvasBase() == cb){
				cv.synchronize();
				cv.setCanvasBaseDisposed();
				break;
			} else if(cv.getCanvasBase() != null){
				cv.getCanvasBase().refreshSaveAction();
			}
		}
	}

	/**
	 * Reopens a closed concrete view from its descriptor, re-registers it if needed, refreshes its
	 * filters, focuses it and fires PROPERTY_VIEW_ADDED with the editor, not the view, as new
	 * value. An already open view is only reported on the console.
	 */
	public void restoreView(CanvasView cv) {
		String editorId = cv.getXmlDescriptor().getEditorId();
		if(cv.getCanvasBase() == null){
			try {
				IEditorPart editor = this.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(new DefaultEditorInput(cv.getXmlDescriptor(), true,false,false),editorId,false);
				CanvasBase cb = (CanvasBase) editor;
				cv.restoreCanvasBase(cb);
				cb.refreshFilters();
				if(!editors.contains(cv))
					editors.add(cv);
				editor.setFocus();
				getPropertyListeners().firePropertyChange(PROPERTY_VIEW_ADDED, null, editor);
			} catch (PartInitException e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("editor canvas is already there");
		}
	}

	/**
	 * Same reopening for abstract views, with a label node placed at (200,10). A canvas named
	 * "Security" that matches a viewpoint gets "Class Model View based on ViewPoint(Security)";
	 * otherwise the label is just "Class Model View".
	 */
	public void restoreAbstractView(CanvasView cv) {
		String editorId = cv.getXmlDescriptor().getEditorId();
		if(cv.getCanvasBase() == null){
			try {
				IEditorPart editor = this.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(new DefaultEditorInput(cv.getXmlDescriptor(), true,false,true),editorId,false);
				cv.restoreCanvasBase((CanvasBase) editor);
				if(!abstractAditors.contains(cv))
					abstractAditors.add(cv);
				
				// label the view with its viewpoint, if any
				ViewPoint vp = iprm.getViewPointByName(cv.getCanvasBase().getName());
				String text = "Class Model View";
				if(vp != null){
					text = text + " based on ViewPoint("+ cv.getCanvasBase().getName()+")"; 
				}
				TextNode txt = new TextNode(text);
				cv.getCanvasBase().addObject(txt);
				editor.setFocus();
				cv.getCanvasBase().setObjectLocation(txt, new Rectangle(200,10,-1,-1));
				getPropertyListeners().firePropertyChange(PROPERTY_VIEW_ADDED, null, editor);
			} catch (PartInitException e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("editor canvas is already there");
		}
	}
	
	/**
	 * Identity lookup over concrete views only; an abstract canvas, or a canvas of a closed view,
	 * yields null.
	 */
	public CanvasView getViewByCanvasBase(CanvasBase cb){
		for(CanvasView cv: editors){
			if(cv.getCanvasBase()==cb){
				return cv;
			}
		}
		return null;
	}
	
	/**
	 * Iterates over copies because deleteView and deleteAbstractView remove from the live lists,
	 * which would otherwise throw ConcurrentModificationException.
	 */
	private void deleteAllViews() {
		ArrayList<CanvasView> editorsCopy = new ArrayList<CanvasView>(editors);
		for(CanvasView  cv: editorsCopy){
			deleteView(cv);
		}
		editorsCopy.clear();
		
		
		editorsCopy = new ArrayList<CanvasView>(abstractAditors);
		for(CanvasView  cv: editorsCopy){
			deleteAbstractView(cv);
		}
	}
	
	private void deleteAllAbstractViews() {
		ArrayList<CanvasView> editorsCopy = new ArrayList<CanvasView>(abstractAditors);
		for(CanvasView  cv: editorsCopy){
			deleteAbstractView(cv);
		}
	}
	
	/**
	 * Closes each registered concrete view's tab while keeping it registered, then closes every
	 * remaining editor on the page, template editors included; true asks the workbench to save
	 * dirty editors.
	 */
	private void closeAllViews(){
		ArrayList<CanvasView> editorsCopy = new ArrayList<CanvasView>(editors);
		for(CanvasView  cv: editorsCopy){
			closeView(cv);
		}
		getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(true);
	}

	/**
	 * Closes the tab if it is open, then unregisters the view; the delete event fires only if the
	 * view was actually in the list, and the result says whether it was.
	 */
	public boolean deleteAbstractView(CanvasView cv) {
		if(cv.getCanvasBase() != null)
		if(isEditorTabbed(cv.getCanvasBase())){
			getWorkbench().getActiveWorkbenchWindow().getActivePage().closeEditor((IEditorPart) cv.getCanvasBase(), true);
		}
		boolean res = abstractAditors.remove(cv);
		if(res)
		getPropertyListeners().firePropertyChange(PROPERTY_ABSTRACT_VIEW_DELETED, null, cv);
		return res;
	}

	public void closeView(CanvasView cv) {
		if(cv.getCanvasBase() != null)
			if(isEditorTabbed(cv.getCanvasBase())){
				getWorkbench().getActiveWorkbenchWindow().getActivePage().closeEditor((IEditorPart) cv.getCanvasBase(), true);
			}
	}
	
	/**
	 * Concrete counterpart of deleteAbstractView, firing PROPERTY_VIEW_DELETED when the view was
	 * registered.
	 */
	public boolean deleteView(CanvasView cv) {
		if(cv.getCanvasBase() != null)
			if(isEditorTabbed(cv.getCanvasBase())){
				getWorkbench().getActiveWorkbenchWindow().getActivePage().closeEditor((IEditorPart) cv.getCanvasBase(), true);
			}
		boolean res = editors.remove(cv);
		if(res)
		getPropertyListeners().firePropertyChange(PROPERTY_VIEW_DELETED, null, cv);
		return res;
	}
	
	/**
	 * Refreshes workbench parts by activating each view and each template editor, and refreshing
	 * the save action of every open canvas. Which views were visible and which editor was active
	 * are recorded first, so the original editor and the formerly visible views are activated
	 * again at the end.
	 */
	private void refreshGUI() {
		IEditorPart editorPart = getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		IViewReference[] viewsRef = getWorkbench().getActiveWorkbenchWindow().getActivePage().getViewReferences();
		Hashtable<IViewReference,Boolean> table = new Hashtable<IViewReference, Boolean>();
		for(IViewReference vf: viewsRef){
			boolean b = getWorkbench().getActiveWorkbenchWindow().getActivePage().isPartVisible(vf.getPart(false));
			table.put(vf, b);
		}
		for(IViewReference vf: viewsRef){
			// getPart(true) creates view parts that were not yet instantiated so activation can
			// reach them.
			getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(vf.getPart(true));
		}
		for(CanvasView cv: editors){
			if(cv.getCanvasBase() != null)
				cv.getCanvasBase().refreshSaveAction();
		}
		for(CanvasView cv: abstractAditors){
			if(cv.getCanvasBase() !=null)
				cv.getCanvasBase().refreshSaveAction();
		}
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	    IEditorReference[] editorReferences = page.getEditorReferences();
	    for(IEditorReference editorRef: editorReferences){
	    	try {
	    		IEditorInput input = editorRef.getEditorInput();
				if(input instanceof TemplateEditorInput){
						page.activate(editorRef.getEditor(true));
				}
			} catch (PartInitException e) {
				e.printStackTrace();
			}
	    }
		if(editorPart != null){
			getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(editorPart);
		}
		// Hashtable iteration order is unspecified, so the order in which visible views are
		// reactivated, and thus which ends up focused, is not fixed.
		for(IViewReference vf: table.keySet()){
			Boolean b = table.get(vf);
			if(b){
				getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(vf.getPart(b));
			}
		}
	}

	/**
	 * For example, "EAAT Object Modeler : plant.iEaat", or "EAAT Object Modeler : untitled.iEaat"
	 * for an unsaved project.
	 */
	private void setWindowTitle(){
		getWorkbench().getActiveWorkbenchWindow().getShell().setText(titlePreFix + " : " + getProjectName());
	}
	
	public String getWindowsTitle(){
		return titlePreFix + " : " + getProjectName();
	}
	
	/**
	 * Each message is followed by a newline, so the text ends with one; an empty list gives "".
	 */
	public String getMetaModelReplacementExceptionsAsText(){
		ArrayList<String> metaModelReplacementExceptions = iprm.getMetaModelReplacementExceptions();
		String text = "";
		for(String str: metaModelReplacementExceptions){
			text = text + str + "\n";
		}
		return text;
		
	}
	public String getMetaModelReplacementObsoleteText(){
		ArrayList<String> list = iprm.getObsolete();
		String text = "";
		for(String str: list){
			text = text + str + "\n";
		}
		return text;
	}
	
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}

	/**
	 * @return the isProjectLoaded
	 */
	public boolean isProjectLoaded() {
		// True as soon as either a meta model or a model archive is known.
		if(eaatFile == null && iEaatFile == null){
			return false;
		} else {
			return true;
		}
	}
	
	public IPrm.SamplingMethod getSamplingMethod(){ 
			return iprm.getSamplingMethod();
	}
	public int getTotalSamples() { 
		return iprm.getTotalSamples();
	}
	public double getBooleanJumpProbability() {
		return iprm.getBooleanJumpProbability();
	}
	public void setBooleanJumpProbability(double booleanJumpProbability) {
		iprm.setBooleanJumpProbability(booleanJumpProbability);
	}
	public double getDoubleUniformJumpRange() {
		return iprm.getDoubleUniformJumpRange();
	}
	public void setDoubleUniformJumpRange(double doubleUniformJumpRange) {
		iprm.setDoubleUniformJumpRange(doubleUniformJumpRange);
	}
	public double getDoubleEqualityRange() { 
		return iprm.getDoubleEqualityRange();
	}
	public int getBurnInSamples(){ 
		return iprm.getBurnInSamples(); 
	}
	public boolean isExistenceActivated(){ 
		return iprm.isExistenceActivated(); 
	}
	public boolean isCalculationMultithreading(){
		return iprm.isCalculationMultithreading(); 
	}
	public boolean isConsiderInvariantsForSampling(){ 
		return iprm.isConsiderInvariantsForSampling();
	}
	public int getIntegerPrunedUniformJumpStep() {
		return iprm.getIntegerPrunedUniformJumpStep();
	}
	public void setIntegerPrunedUniformJumpStep(int integerPrunedUniformJumpStep) {
		iprm.setIntegerPrunedUniformJumpStep(integerPrunedUniformJumpStep);
	}
	public int getIntegerUniformJumpRange() {
		return iprm.getIntegerUniformJumpRange();
	}
	//////// EXPOSING Methods and sampler
	public SamplingMethod[] getPossibleSamplingMathods() {
		return IPrm.SamplingMethod.values();
	}
	/**
	 * Names follow the enum's declaration order, so array index i matches the combo index used by
	 * the property sheet.
	 */
	public String[] getPossibleSamplingMathodAsString() {
		SamplingMethod[] methods = getPossibleSamplingMathods();
		String[] values = new String[IPrm.SamplingMethod.values().length];
		for(int i=0;i<methods.length;i++){
			values[i] = methods[i].toString();
		}
		return values;
	}
	//// EXPOSING Methods ends
	public void setPOCLConfigurations(final int samples, final int burnIn, final boolean exitenceActivated, final double doubleRange,
			final String sampling, final int integerUniformJumpRange, final int integerPrunedUniformJumpStep,
			final double doubleUniformJumpRange, final double booleanJumpProbability,final boolean multithrading,
			final boolean considerInvariantsForSampling, final boolean pivot) {

		iprm.setPOCLConfigurations(samples, burnIn, exitenceActivated, doubleRange, sampling, integerUniformJumpRange, integerPrunedUniformJumpStep,  doubleUniformJumpRange, booleanJumpProbability, multithrading, considerInvariantsForSampling, pivot);
		setSaved(false);
		refreshGUI();
	}
	
	/**
	 * Duration in milliseconds of the last calculation, measured around iprm.calculate and, on the
	 * dialog path, the sampling wait.
	 */
	private long lastCalculationTime;
	/**
	 * Runs the model calculation once the install location folder exists; otherwise nothing
	 * happens. Non-deterministic runs use a forked, cancelable progress dialog; deterministic runs
	 * execute inline. Afterwards an empty rejection result and every problematic derivation are
	 * logged as warnings.
	 */
	public void calculate(){	
		rejectionSamplingEvidenceProblem = false;
		Location location = Platform.getInstallLocation();
		File folder =new File(location.getURL().getPath());
		if(folder != null && folder.exists()){
			
				if(!iprm.isPoclDeterministicCalculation()){
					ProgressMonitorDialog dialog = new ProgressMonitorDialog(getWorkbench().getActiveWorkbenchWindow().getShell());
			
					try {
						getPropertyListeners().firePropertyChange(PROPERTY_CALCULATE_START, null, null);
						// With fork true the runnable executes outside the UI thread and with
						// cancelable true the user can press Cancel; run blocks until the runnable
						// returns.
						dialog.run(true, true, new IRunnableWithProgress() {
							@Override
							public void run(IProgressMonitor monitor)  {
								long start = System.currentTimeMillis();
								try {
									iprm.calculate("temp");
								} catch (AbstractException e) {
									Status status = new Status(IStatus.ERROR, "ics.eaat.concretemodeller.main", e.getMessage());	
									StatusManager.getManager().handle(status, StatusManager.LOG);
									e.printStackTrace();
									// On failure the runnable returns early, no exception leaves
									// dialog.run, and PROPERTY_CALCULATE_DONE is still fired
									// below.
									monitor.setCanceled(true);
									return;
								}
								int total = iprm.getTotalSamples();
								monitor.beginTask("Calculating Model", total);
								int oldnum = 0;
								// Polls the model until sampling finishes, leaving the loop early
								// if sampling was interrupted. Progress is reported as the
								// difference since the last poll: readings of 100 then 250 report
								// worked(100) then worked(150).
								while(!iprm.isSamplingFinished()){
									if(!iprm.isSamplingInterrupted()){
										int num = iprm.getNumberOfSamplesPerformed();
										monitor.subTask("Calculating " + num);
										if(num - oldnum >0){
											monitor.worked(num - oldnum);
											oldnum = num;
										} 
										// Cancel asks the model to stop sampling; the loop keeps
										// polling until the model reports finished or interrupted.
										if(monitor.isCanceled()){
											iprm.stopSampling();
										}
									} else {
										break;
									}
								}
								monitor.done();
								lastCalculationTime = System.currentTimeMillis()- start;
								checkProblematicEvidence();
							}  
						});
						getPropertyListeners().firePropertyChange(PROPERTY_CALCULATE_DONE, null, null);
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					// The deterministic path runs on the calling thread, and on failure returns
					// before the warning checks below.
					try {
						long start = System.currentTimeMillis();
						iprm.calculate("temp");
						lastCalculationTime = System.currentTimeMillis()-start;
						checkProblematicEvidence();
						getPropertyListeners().firePropertyChange(PROPERTY_CALCULATE_DONE, null, null);
					} catch (AbstractException e) {
						Status status = new Status(IStatus.ERROR, "ics.eaat.concretemodeller.main", e.getMessage());	
						StatusManager.getManager().handle(status, StatusManager.LOG);
						e.printStackTrace();
						return;
					}
				}
				if(rejectionSamplingEvidenceProblem){
					Status status = new Status(IStatus.WARNING, "ics.eaat.concretemodeller.controller", "Calculation result is empty. Sampling did not find any sample conforming to evidences.");	
					StatusManager.getManager().handle(status, StatusManager.LOG);
				}
				
				for(ErrorStatus obj: iprm.getProblematicDerivations()){
					if(!obj.hasException())
					{
						Status status = new Status(IStatus.WARNING, "ics.eaat.concretemodeller.controller", obj.getMessage());
						StatusManager.getManager().handle(status, StatusManager.LOG);
					}
					else{
						Status status = new Status(IStatus.WARNING, "ics.eaat.concretemodeller.controller", obj.getMessage(), obj.getException());
						StatusManager.getManager().handle(status, StatusManager.LOG);
					}
				}
			}
	}
	
	public long getLastCalcultionTime(){
		return lastCalculationTime;
	}
	public boolean isPoclDeterministicCalculation(){
		return iprm.isPoclDeterministicCalculation();
	}
	
	public boolean isProblematicEvidence(){
		return rejectionSamplingEvidenceProblem;
	}
	
	/**
	 * Only rejection and Metropolis-Hastings sampling can flag a problem: it is flagged unless
	 * some attribute of some class has a non-empty calculated value array. An empty model with
	 * either method is flagged; any other method clears the flag.
	 */
	private void checkProblematicEvidence(){
		boolean problem = false;
		if((iprm.getSamplingMethod() == SamplingMethod.REJECTION) ||
				(iprm.getSamplingMethod() == SamplingMethod.METROPOLIS_HASTINGS)){
			problem = true;
			for(IPrmClass iprmClass: iprm.getIPrmClasses()){
				for(IPrmAttribute iAttribute: iprmClass.getIPrmAttributes()){
					double[] values = iAttribute.getCalculatedValues();
					if(values != null && values.length > 0){
						problem = false;
						// break leaves only the attribute loop; the class loop continues, but the
						// flag stays false once cleared.
						break;
					}
				}
			}
		}
		rejectionSamplingEvidenceProblem = problem;
	}

	public MetaModelController getMetaModelController() {
		return iprm;
	}

	@Override
	public Object getAdapter(Class adapter) {
		return null;
	}

	@Override
	public Object getEditableValue() {
		return null;
	}

	/**
	 * Offers the sampling method as a combo box followed by seven text fields, all keyed by the
	 * PROPERTY_ ids used in getPropertyValue and setPropertyValue.
	 */
	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		ArrayList<IPropertyDescriptor> properties = new ArrayList<IPropertyDescriptor>();
		ComboBoxPropertyDescriptor samplingDescriptor = new ComboBoxPropertyDescriptor(PROPERTY_SAMPLING,"Sampling Method",getPossibleSamplingMathodAsString());
		
		samplingDescriptor.setLabelProvider(new LabelProvider(){
			@Override
			public String getText(Object element) {
				System.out.println("element = " + element.toString());
				if(element instanceof Integer){
					// The combo hands over its selected index; an element of 1 shows the second
					// name from getPossibleSamplingMathodAsString.
					return getPossibleSamplingMathodAsString()[Integer.parseInt(element.toString())];
				}
				return super.getText(element);
			}
			
		});
		properties.add(samplingDescriptor);
		properties.add(new TextBoxPropertyDescriptor(PROPERTY_SAMPLES, "Samples", true));
		properties.add(new TextBoxPropertyDescriptor(PROPERTY_BURN_SAMPLES, "BurnIn Samples", false));
		properties.add(new TextBoxPropertyDescriptor(PROPERTY_DOUBLE_EQUALITY_RANGE, "Double Equality Range", false));
		properties.add(new TextBoxPropertyDescriptor(PROPERTY_BOOL_RANGE, "Jump Range For Boolean Attributes", false));
		properties.add(new TextBoxPropertyDescriptor(PROPERTY_DOUBLE_UNI_RANGE, "Uniform Jump Range For Double Attributes", false));
		properties.add(new TextBoxPropertyDescriptor(PROPERTY_INT_UNI_RANGE, "Uniform Jump Range For Integer Attributes", false));
		properties.add(new TextBoxPropertyDescriptor(PROPERTY_INT_UNI_PRUNED_RANGE, "Pruned Uniform Jump Range For Integer Attributes", false));
		return properties.toArray(new IPropertyDescriptor[0]);
	}

	@Override
	public Object getPropertyValue(Object id) {
		if(id.equals(PROPERTY_SAMPLING)){
			return SamplingMethod.getIndexOf(iprm.getSamplingMethod());
		} else if(id.equals(PROPERTY_SAMPLES)){
			return Integer.toString(iprm.getTotalSamples());
		} else if(id.equals(PROPERTY_BURN_SAMPLES)){
			return Integer.toString(iprm.getBurnInSamples());
		} else if(id.equals(PROPERTY_DOUBLE_EQUALITY_RANGE)){
			return Double.toString(iprm.getDoubleEqualityRange());
		} else if(id.equals(PROPERTY_BOOL_RANGE)){
			return Double.toString(iprm.getBooleanJumpProbability());
		} else if(id.equals(PROPERTY_DOUBLE_UNI_RANGE)){
			return Double.toString(iprm.getDoubleUniformJumpRange());
		} else if(id.equals(PROPERTY_INT_UNI_RANGE)){
			return Integer.toString(iprm.getIntegerUniformJumpRange());
		} else if(id.equals(PROPERTY_INT_UNI_PRUNED_RANGE)){
			return Integer.toString(iprm.getIntegerPrunedUniformJumpStep());
		} else 
			return null;
	}

	@Override
	public boolean isPropertySet(Object id) {
		return false;
	}

	@Override
	public void resetPropertyValue(Object id) {
		
	}

	/**
	 * Starts from the model's current settings, replaces only the one named by id and writes them
	 * all back through setPOCLConfigurations. Null or empty values leave the setting unchanged,
	 * and text that does not parse throws NumberFormatException. Existence activation is passed as
	 * true and multithreading as false on every call, while pivot evaluation keeps the model's
	 * value. For example, PROPERTY_SAMPLES with "5000" changes only the sample count to 5000.
	 */
	@Override
	public void setPropertyValue(Object id, Object value) {
		String str = null;
		int samples = iprm.getTotalSamples();
		int burnIn = iprm.getBurnInSamples();
		double doubleRange = iprm.getDoubleEqualityRange() ;
		double booleanJumpProbability = iprm.getBooleanJumpProbability() ;
		double doubleUniformJumpRange = iprm.getDoubleUniformJumpRange() ;
		int integerUniformJumpRange =  iprm.getIntegerUniformJumpRange() ;
		int integerPrunedUniformJumpStep = iprm.getIntegerPrunedUniformJumpStep();
		String sampling = iprm.getSamplingMethod().toString();
		boolean considerInavriantsForSampling = iprm.isConsiderInvariantsForSampling();
		
		if(value != null){
			str = value.toString();
		}
		 if(id.equals(PROPERTY_SAMPLING)){
				if(str != null && !str.equals("") ){
					// The value is the combo index as text: "0" selects the first method name.
					sampling = getPossibleSamplingMathodAsString()[Integer.parseInt(str)];
				}
			} else if(id.equals(PROPERTY_SAMPLES)){
				if(str != null && !str.equals("") ){
					samples = Integer.parseInt(str);
				}
			} else if(id.equals(PROPERTY_BURN_SAMPLES)){
				if(str != null && !str.equals("") ){
					burnIn = Integer.parseInt(str);
				}
			} else if(id.equals(PROPERTY_DOUBLE_EQUALITY_RANGE)){
				if(str != null && !str.equals("") ){
					doubleRange= Double.parseDouble(str);
				}
			} else if(id.equals(PROPERTY_BOOL_RANGE)){
				if(str != null && !str.equals("") ){
					booleanJumpProbability = Double.parseDouble(str);
				}
			} else if(id.equals(PROPERTY_DOUBLE_UNI_RANGE)){
				if(str != null && !str.equals("") ){
					doubleUniformJumpRange= Double.parseDouble(str);
				}
			} else if(id.equals(PROPERTY_INT_UNI_RANGE)){
				if(str != null && !str.equals("") ){
					integerUniformJumpRange = Integer.parseInt(str);
				}
			} else if(id.equals(PROPERTY_INT_UNI_PRUNED_RANGE)){
				if(str != null && !str.equals("") ){
					integerPrunedUniformJumpStep= Integer.parseInt(str);
				}
			}else if(id.equals(PROPERTY_CONSIDER_INVARIANTS_SAMPLING)){
				if(str != null && !str.equals("") ){
					considerInavriantsForSampling= Boolean.parseBoolean(str);
				}
			}
		 setPOCLConfigurations(samples, burnIn , true, doubleRange, sampling, integerUniformJumpRange, integerPrunedUniformJumpStep, doubleUniformJumpRange, booleanJumpProbability,false,considerInavriantsForSampling, iprm.isPivotEvaluation());
		 
	}

	/**
	 * Like the configuration setter, marks the project unsaved and refreshes the GUI after
	 * changing the model flag.
	 */
	public void setPOCLDeterministicCalculation(boolean b) {
		iprm.setPoclDeterministicCalculation(b);
		setSaved(false);
		refreshGUI();
	}
	/**
	 * For example "plant.iEaat (name)" when a meta file name is known, or "untitled.iEaat" alone
	 * when neither file name is set.
	 */
	public String toString(){
		String meta = "";
		if(iprm.getMetaFileName()!= null && !iprm.getMetaFileName().equals("")){
			meta = " (" + iprm.getMetaFileName() + ")";
		}
		if(iEaatFile != null){
			return iEaatFile.getName() + meta;
		}else 
			return "untitled.iEaat" + meta;
	}

	/**
	 * Collects each attribute's non-empty continuous evidence, then removes all evidences from the
	 * model and returns what was taken, keyed by attribute.
	 */
	public Hashtable<IPrmAttribute, String> removePOCLEvidences() {
		Hashtable<IPrmAttribute,String> table = new Hashtable<IPrmAttribute, String>();
		for(IPrmClass iprmClass: iprm.getIPrmClasses()){
			for(IPrmAttribute iAttribute: iprmClass.getIPrmAttributes())
			{
				String evidence = iAttribute.getContinuousEvidence();
				if(!(evidence == null || evidence.equals("")))
					table.put(iAttribute, evidence);
			}
		}
		
		iprm.removeAllEvidences();
		return table;
	}

	/**
	 * Resets the deterministic calculation toggle to unchecked without changing the model's own
	 * flag.
	 */
	public void handleModelDependentActions() {
		ICommandService service = PlatformUI.getWorkbench().getService(ICommandService.class);
		Command command = service.getCommand("ics.eaat.concretemodeller.main.DeterministicCalculation");
		State state = command.getState("org.eclipse.ui.commands.toggleState");
		state.setValue(false);
	}

	/**
	 * Open views are checked through their canvas objects and closed views through the CanvasView
	 * itself; a null class gives an empty list.
	 */
	public ArrayList<CanvasView> findObjectInViews(IPrmClass iprmClass){
		ArrayList<CanvasView> list = new ArrayList<CanvasView>();
		if(iprmClass != null){
			for(CanvasView cv: editors){
				if(cv.getCanvasBase() != null){
					if(cv.getCanvasBase().getObjects().contains(iprmClass)){
						list.add(cv);
					}
				} else {
					if(cv.contains(iprmClass)){
						list.add(cv);
					}
				}
			}
			return list;
		}
		return list;
	}

	public boolean containsViews(CanvasView cv) {
		return editors.contains(cv);
	}

	/**
	 * Shows an error box once per raised alarm and then clears it, so repeated stack changes do
	 * not repeat the message.
	 */
	public void CommandStackChangedhandler(EventObject event) {
		
		if(iprm.isInvalidEvidenceAlarm()){
			MessageBox dialog =  
				    new MessageBox(getMainWindow().getActiveWorkbenchWindow().getShell(), SWT.ICON_ERROR | SWT.OK);
				dialog.setText("Invalid Evidence");
				dialog.setMessage("Invalid Evidence");
				dialog.open();
				iprm.clearInvalidEvidenceAlarm();
		}
	}

	/**
	 * An open canvas is activated through its matching editor reference; a closed one is reopened
	 * by restoreView. An open canvas with no matching reference is left alone.
	 */
	public void showView(CanvasView cv) {
		if(cv.getCanvasBase() != null){
			IEditorReference[] editorReferences = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences();
			for(IEditorReference reference : editorReferences){
				if(reference.getEditor(false) == cv.getCanvasBase()){
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(reference.getEditor(true));
					break;
				}
			}
		} else {
			restoreView(cv);
		}
		
	}

	/**
	 * Resets to an empty untitled project: model content and all views are removed, the editing
	 * domain is flushed and a fresh concrete view "View1" is opened. eaatFile is left set, so
	 * isProjectLoaded can still return true.
	 */
	public void clear() {
		iprm.removeAllEvidences();
		iprm.removeAllIPrmClasses();
		iEaatFile = null;
		deleteAllViews();
		getEditingDomain().flush();
		addNewEditor(Controller.DEFAULT_EDITOR_ID, null, "View1");
		setSaved(false);
		setWindowTitle();	
	}

	/* @see ics.eaat.abstractcanvas.controller.AbstractController#canRenameCanvas(
	 * ics.eaat.abstractcanvas.CanvasBase, java.lang.String)*/
	@Override
	public boolean canRenameCanvas(CanvasBase cv,String newName) {
		// Rejects null, empty or unchanged names and any name already used by another concrete
		// view; abstract view names are not checked. Renaming "View 1" to "View 2" fails while
		// another view is called "View 2".
		if(cv != null && newName != null && !newName.equals("") && !cv.getName().equals(newName)){
			for(CanvasView view: editors){
				if(view.getCanvasBase() != cv && view.getName().equals(newName)){
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/* @see ics.eaat.abstractcanvas.controller.AbstractController#canRenameCanvas
	 * (ics.eaat.abstractcanvas.CanvasView, java.lang.String)*/
	@Override
	public boolean canRenameCanvas(CanvasView cv, String newName) {
		// Renaming through a CanvasView is never allowed.
		return false;
	}

	/**
	 * Both overloads delegate to the model; the second passes a parent association along with the
	 * two ports.
	 */
	public IAssociation createAssociation(IPort parentPort, IPort childPort) {
		return iprm.createAssociation(parentPort, childPort);
	}
	
	public IAssociation createAssociation(IAssociation parent,IPort parentPort, IPort childPort) {
		return iprm.createAssociation(parent,parentPort, childPort);
	}
	
	
	/**
	 * Activates the editor already showing this exact template object, compared by identity, or
	 * opens a new template editor when none is found.
	 */
	public void openTemplateEditor(ITemplate template) {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		boolean found = false;
		IEditorReference[] editorReferences = page.getEditorReferences();
	    for(IEditorReference editorRef: editorReferences){
	    	try {
	    		IEditorInput input = editorRef.getEditorInput();
	    		if(input instanceof TemplateEditorInput){
	    			TemplateEditorInput templateInput = (TemplateEditorInput)input;
	    			if(templateInput.getTemplate() == template){
	    				found = true;
	    				getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(editorRef.getEditor(true));
	    				break;
	    			}
				}
			} catch (PartInitException e) {
				e.printStackTrace();
			}
	    }
	    if(!found){
	    	try {
				page.openEditor(new TemplateEditorInput(template),TemplateEditorInput.EDITOR_ID,false);
			} catch (PartInitException e) {
				e.printStackTrace();
			}
	    }
	}
	
	/**
	 * Exact, case-sensitive comparison against concrete view names only; used by addNewEditor to
	 * pick a free default name.
	 */
	private boolean isEditorWithNameExists(String name) {
		for(CanvasView cv: editors){
			if(cv.getName().equals(name)){
				return true;
			}
		}
		return false;
	}
	
	public int getTotalObjects(){
		return iprm.getIPrmClasses().size();
	}

	/**
	 * Counts model objects of each class that can be instantiated; a class with no objects maps to
	 * 0.
	 */
	public Hashtable<PrmClass, Integer> getTotalObjectsByPrmClass() {
		Hashtable<PrmClass, Integer> table = new Hashtable<PrmClass, Integer>();
		ArrayList<PrmClass> prmClasses = iprm.getPossibleIPrmsToCreate();
		Collections.sort(prmClasses);
		for(PrmClass prmClass: iprm.getPossibleIPrmsToCreate()){
			int num = iprm.getIPrmClassOfType(prmClass).size();
			table.put(prmClass, num);
		}
		return table;
	}
	
	/**
	 * An association is counted only under the class that owns its parent port and only when its
	 * reference slot is not POCL-derived.
	 */
	public int getTotalNumberOfNonDerivedRelations(){
		int num = 0;
		for(IPrmClass iprmClass:iprm.getIPrmClasses()){
			for(IAssociation iAssociation: iprmClass.getLeafAssociations())
			if(iAssociation.getParentPort().getOwner() == iprmClass && !iAssociation.getReferenceSlot().isPOCLDerived()){
				num++;
			}
		}
		return num;
	}
	
	/**
	 * Sums the target list sizes over every derived reference slot of every class; slots holding 2
	 * and 3 targets give 5.
	 */
	public int getTotalNumberOfDerivedRelations(){
		int num = 0;
		for(IPrmClass iprmClass:iprm.getIPrmClasses()){
			Hashtable<ReferenceSlot,ArrayList<IPrmClass>> table = iprmClass.getDerivedRelationValues();
			for(ReferenceSlot reference: table.keySet()){
				ArrayList<IPrmClass> list = table.get(reference);
				num = num + list.size();
			}
		}
		return num;
	}

	/**
	 * An incompatible class is logged as an error and yields null instead of a console object.
	 */
	public EObject getOCLConsole(IPrmClass iprmClass) {
		try {
			return iprm.getOCLConsole(iprmClass);
		} catch (InCompatibleException e) {
			Status status = new Status(IStatus.ERROR, "ics.eaat.concretemodeller.controller", e.getMessage());	
			StatusManager.getManager().handle(status, StatusManager.LOG);
			e.printStackTrace();
		}
		return null;
	}
}
