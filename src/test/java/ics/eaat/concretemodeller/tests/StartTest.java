/*
 * Checks that the Controller obtained for the running workbench reports that same workbench, and
 * that the active window shows the controller's title, the application perspective, and the File
 * and Calculation menus.
 */
package ics.eaat.concretemodeller.tests;

import static org.junit.Assert.*;

import ics.eaat.concretemodeller.controller.Controller;
import ics.eaat.concretemodeller.main.ApplicationWorkbenchAdvisor;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/** The application comes up with the Controller bound to the running workbench. */
public class StartTest {

	@Test
	public void workbenchComesUpWithTheController() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		Controller controller = Controller.getIntance(workbench);
		assertSame(workbench, controller.getWorkbench());
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		assertEquals(controller.getWindowsTitle(), window.getShell().getText());
		assertEquals(ApplicationWorkbenchAdvisor.PERSPECTIVE_ID, window.getActivePage().getPerspective().getId());
		// Menu positions are fixed, so a new top-level menu inserted before Calculation moves it
		// off index 3 and fails this check.
		assertEquals("File", window.getShell().getMenuBar().getItem(0).getText());
		assertEquals("Calculation", window.getShell().getMenuBar().getItem(3).getText());
	}
}
