/*
 * Starts the real workbench with the application's advisor, installs the TestController before the
 * first window opens, and after startup runs, on the UI thread, every *Test class found directly
 * in this bundle's tests folder. Closing the workbench ends createAndRunWorkbench, and the stored
 * Result then becomes a summary line and the exit code.
 */
package ics.eaat.concretemodeller.tests;

import ics.eaat.concretemodeller.main.ApplicationWorkbenchAdvisor;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.osgi.framework.FrameworkUtil;

/**
 * Runs this package's *Test classes in the workbench with the TestController, prints
 * "N passed, N failed"; exits with 1 on a failure or no test.
 */
public class TestApplication implements IApplication {

	/**
	 * Set on the UI thread and read once the workbench loop has returned; stays null if the tests
	 * never ran.
	 */
	private Result result;

	public Object start(IApplicationContext context) throws Exception {
		ArrayList<Class<?>> classes = new ArrayList<Class<?>>();
		for (URL entry : Collections.list(FrameworkUtil.getBundle(getClass()).findEntries("ics/eaat/concretemodeller/tests", "*Test.class", false))) {
			// Keeps only the simple class name, e.g. .../tests/StartTest.class becomes StartTest.
			String name = entry.getPath().replaceAll(".*/|\\.class$", "");
			classes.add(Class.forName(getClass().getPackageName() + "." + name));
		}
		Display display = PlatformUI.createDisplay();
		PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor() {
			public void preStartup() {
				super.preStartup();
				TestController.install(getWorkbenchConfigurer().getWorkbench());
			}

			public void postStartup() {
				super.postStartup();
				// Posted twice so the tests start only after runnables queued during startup have
				// run.
				display.asyncExec(() -> display.asyncExec(() -> {
					JUnitCore junit = new JUnitCore();
					junit.addListener(new TextListener(System.out));
					result = junit.run(classes.toArray(new Class<?>[0]));
					PlatformUI.getWorkbench().close();
				}));
			}
		});
		display.dispose();
		int run = result == null ? 0 : result.getRunCount();
		// With no result, zero tests and one failure are assumed; e.g. 5 run and 1 failed prints
		// "4 passed, 1 failed" and returns 1.
		int failed = result == null ? 1 : result.getFailureCount();
		System.out.println(Math.max(0, run - failed) + " passed, " + failed + " failed");
		return run > 0 && failed == 0 ? EXIT_OK : Integer.valueOf(1);
	}

	public void stop() {
	}
}
