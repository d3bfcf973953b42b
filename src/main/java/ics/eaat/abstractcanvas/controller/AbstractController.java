/*
 * Holds what every controller shares: the workbench, one editing domain, the saved flag with its
 * listeners, and helpers around the native file dialog. setSaved is the only method here that
 * changes the flag, and each real change is reported to the registered listeners. The save-dialog
 * overloads all narrow down to openFileDialog, which takes its shell from the active workbench
 * window, so one must be open. Subclasses supply the Excel export and the rename checks.
 */
package ics.eaat.abstractcanvas.controller;

import ics.eaat.abstractcanvas.CanvasBase;
import ics.eaat.abstractcanvas.CanvasView;
import ics.eaat.concretemodeller.controller.CustomEditingDomain;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbench;

/** The shared part of the controllers: workbench, editing domain, saved flag, listeners and file dialogs. */
public abstract class AbstractController implements PropertyChangeListener {

	/**
	 * Property name carried by every event that setSaved fires.
	 */
	public static final String PROPERTY_SAVED_FLAG = "PROPERTY_SAVED_FLAG";

	protected static AbstractController instance;

	protected IWorkbench workbench;

	protected PropertyChangeSupport listeners;

	protected boolean saved;

	protected CustomEditingDomain domain;

	public AbstractController(IWorkbench workbench, boolean saved) {
		this.workbench = workbench;
		this.saved = saved;
		this.listeners = new PropertyChangeSupport(this);
		this.domain = new CustomEditingDomain(null);
	}

	public IWorkbench getWorkbench() {
		return workbench;
	}

	public CustomEditingDomain getEditingDomain() {
		return domain;
	}

	/** Open editors follow the flag through the PROPERTY_SAVED_FLAG event. */
	public void setSaved(boolean saved) {
		boolean old = this.saved;
		this.saved = saved;
		// PropertyChangeSupport drops the event when old and new values are equal, so setting the
		// same value twice notifies listeners only once.
		listeners.firePropertyChange(PROPERTY_SAVED_FLAG, old, saved);
	}

	public String openSaveDialog(String title) {
		return openSaveDialog(title, new String[] { "*.iEaat" });
	}

	public String openSaveDialog(String title, String[] extensions) {
		return openSaveDialog(title, null, extensions);
	}

	/** A chosen name that does not end with the first extension gets it ("plant" becomes "plant.iEaat"). */
	public String openSaveDialog(String title, String fileName, String[] extensions) {
		String path = openFileDialog(SWT.SAVE, title, fileName, extensions);
		// Drops the leading "*" of the first filter, so "*.iEaat" gives ".iEaat"; a cancelled
		// dialog returns null, which is passed on unchanged.
		String suffix = extensions[0].substring(1);
		if (path != null && !path.endsWith(suffix)) {
			path = path + suffix;
		}
		return path;
	}

	public String openDialog(String title, String[] extensions) {
		return openFileDialog(SWT.OPEN, title, null, extensions);
	}

	/** The native file dialog: the chosen path, null when cancelled. */
	protected String openFileDialog(int style, String title, String fileName, String[] extensions) {
		FileDialog dialog = new FileDialog(workbench.getActiveWorkbenchWindow().getShell(), style);
		dialog.setText(title);
		dialog.setFilterExtensions(extensions);
		// On save, the dialog asks the user before an existing file is replaced.
		dialog.setOverwrite(true);
		if (fileName != null) {
			dialog.setFileName(fileName);
		}
		return dialog.open();
	}

	public abstract void exportToExcel();

	public abstract boolean canRenameCanvas(CanvasBase cv, String newName);

	public abstract boolean canRenameCanvas(CanvasView cv, String newName);
}
