/*
 * Configures the workbench lifecycle. In preStartup, before any window or view exists, the
 * Controller is created and wired to the command stack. After the first window opens, postStartup
 * sets its title and runs the model-dependent actions. Windows open in the modeller's perspective,
 * and their menu bar holds only the additions marker.
 */
package ics.eaat.concretemodeller.main;

import ics.eaat.concretemodeller.controller.Controller;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Creates the Controller before the first window opens (the views need it) with its command-stack handler.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	public static final String PERSPECTIVE_ID = "ics.eaat.concretemodeller.main.perspective";

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new WorkbenchWindowAdvisor(configurer) {
			public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
				return new ActionBarAdvisor(configurer) {
					// the menus of plugin.xml go after the additions marker
					protected void fillMenuBar(IMenuManager menuBar) {
						menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
					}
				};
			}
		};
	}

	public String getInitialWindowPerspectiveId() {
		return PERSPECTIVE_ID;
	}

	public void preStartup() {
		Controller controller = Controller.getIntance(getWorkbenchConfigurer().getWorkbench());
		// From here on every change of the editing domain's command stack reaches the Controller's
		// handler.
		controller.getEditingDomain().addToCommandStackListener(controller::CommandStackChangedhandler);
	}

	public void postStartup() {
		IWorkbench workbench = getWorkbenchConfigurer().getWorkbench();
		Controller controller = Controller.getIntance(workbench);
		// Needs the opened window, which is why this runs in postStartup and not earlier.
		workbench.getActiveWorkbenchWindow().getShell().setText(controller.getWindowsTitle());
		controller.handleModelDependentActions();
	}
}
