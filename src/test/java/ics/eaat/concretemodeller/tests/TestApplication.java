package ics.eaat.concretemodeller.tests;

import ics.eaat.concretemodeller.main.ApplicationWorkbenchAdvisor;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * The test application (ics.eaat.concretemodeller.main.tests): starts the workbench with the
 * program's advisor, installs the TestController, and once the workbench is up runs every class of
 * this package whose name ends in "Test" (with -Dtests=A,B only the classes named), prints
 * "N passed, N failed", closes the workbench and exits with 1 on a failure or when no test ran.
 */
public class TestApplication implements IApplication {

	private Result result;

	public Object start(IApplicationContext context) throws Exception {
		Class<?>[] classes = testClasses();
		Display display = PlatformUI.createDisplay();
		PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor() {
			public void preStartup() {
				super.preStartup();
				TestController.install(getWorkbenchConfigurer().getWorkbench());
			}

			public void postStartup() {
				super.postStartup();
				display.asyncExec(() -> display.asyncExec(() -> {
					JUnitCore junit = new JUnitCore();
					junit.addListener(new TextListener(System.out));
					result = junit.run(classes);
					PlatformUI.getWorkbench().close();
				}));
			}
		});
		display.dispose();
		int run = result == null ? 0 : result.getRunCount();
		int failed = result == null ? 1 : result.getFailureCount();
		System.out.println(Math.max(0, run - failed) + " passed, " + failed + " failed");
		return run > 0 && failed == 0 ? EXIT_OK : Integer.valueOf(1);
	}

	private Class<?>[] testClasses() throws ClassNotFoundException {
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		List<String> wanted = Arrays.asList(System.getProperty("tests", "").split(","));
		ArrayList<Class<?>> classes = new ArrayList<Class<?>>();
		Enumeration<URL> entries = bundle.findEntries("ics/eaat/concretemodeller/tests", "*Test.class", false);
		while (entries != null && entries.hasMoreElements()) {
			String path = entries.nextElement().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 6);
			if (wanted.get(0).isEmpty() || wanted.contains(name)) {
				classes.add(bundle.loadClass(getClass().getPackageName() + "." + name));
			}
		}
		return classes.toArray(new Class<?>[0]);
	}

	public void stop() {
	}
}
