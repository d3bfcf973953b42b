package ics.eaat.concretemodeller.main;

import ics.eaat.concretemodeller.controller.Controller;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Creates the Controller before the first window opens, so that the views find it, and hangs its
 * handler on the editing domain's command stack.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	public static final String PERSPECTIVE_ID = "ics.eaat.concretemodeller.main.perspective";

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	public String getInitialWindowPerspectiveId() {
		return PERSPECTIVE_ID;
	}

	public void preStartup() {
		Controller controller = Controller.getIntance(getWorkbenchConfigurer().getWorkbench());
		controller.getEditingDomain().addToCommandStackListener(event -> controller.CommandStackChangedhandler(event));
	}

	public void postStartup() {
		IWorkbench workbench = getWorkbenchConfigurer().getWorkbench();
		workbench.getActiveWorkbenchWindow().getShell().setText(Controller.getIntance(workbench).getWindowsTitle());
	}
}
