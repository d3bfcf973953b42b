/*
 * Replaces the shared Controller with one that reuses the first controller's workbench, editing
 * domain and property listeners, and answers file dialogs from a queue the tests fill.
 */
package ics.eaat.concretemodeller.tests;

import ics.eaat.concretemodeller.controller.Controller;

import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.ui.IWorkbench;

/**
 * The tests' Controller (with the first one's domain and listeners): its file dialog answers the next
 * path queued in {@link #answers}, or null (cancelled).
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

	protected String openFileDialog(int style, String title, String fileName, String[] extensions) {
		// The dialog arguments are ignored; answers come in FIFO order, and an empty queue yields
		// null.
		return answers.poll();
	}
}
