package ics.eaat.concretemodeller.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ics.eaat.concretemodeller.controller.Controller;
import ics.eaat.concretemodeller.main.ApplicationWorkbenchAdvisor;

import java.util.ArrayList;

import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * Issue 2: the application comes up with the Controller bound to the running workbench.
 */
public class StartTest {

	@Test
	public void workbenchComesUpWithTheController() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		Controller controller = Controller.getIntance(workbench);
		assertTrue(controller instanceof TestController);
		assertSame(workbench, controller.getWorkbench());
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		assertEquals(controller.getWindowsTitle(), window.getShell().getText());
		assertEquals(ApplicationWorkbenchAdvisor.PERSPECTIVE_ID, window.getActivePage().getPerspective().getId());
		ArrayList<String> menus = new ArrayList<String>();
		for (MenuItem item : window.getShell().getMenuBar().getItems()) {
			menus.add(item.getText());
		}
		assertTrue(menus.toString(), menus.contains("File") && menus.contains("Calculation"));
	}
}
