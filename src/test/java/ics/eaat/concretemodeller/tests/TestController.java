package ics.eaat.concretemodeller.tests;

import ics.eaat.concretemodeller.controller.Controller;

import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.ui.IWorkbench;

/**
 * The Controller every test sees. TestApplication installs it before the first window opens, so
 * Controller.getIntance(workbench) hands it out to the views, editors, handlers and tests alike; it
 * takes over the program's first Controller's editing domain (with the advisor's command-stack
 * hook) and property listeners.
 * <p>
 * Its file dialogs never open: each openDialog/openSaveDialog call takes the next path a test
 * queued in {@link #answers}; an empty queue answers null, like a cancelled dialog:
 * <pre>
 * TestController.answers.add(file.getPath());
 * Controller.getIntance(PlatformUI.getWorkbench()).saveAs();
 * </pre>
 */
public class TestController extends Controller {

	public static final Deque<String> answers = new ArrayDeque<String>();

	private TestController(Controller first) {
		super(first.getWorkbench());
		domain = first.getEditingDomain();
		listeners = first.getPropertyListeners();
	}

	static void install(IWorkbench workbench) {
		instance = new TestController(Controller.getIntance(workbench));
	}

	public String openSaveDialog(String title, String fileName, String[] extensions) {
		return answers.poll();
	}

	public String openDialog(String title, String[] extensions) {
		return answers.poll();
	}
}
