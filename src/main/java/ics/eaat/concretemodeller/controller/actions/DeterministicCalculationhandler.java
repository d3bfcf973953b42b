/*
 * Handles a toggle command that switches deterministic POCL calculation on or off in the shared
 * Controller. Each execution flips the command's toggle state and passes the new value to the
 * controller, so the shown check state and the controller setting change together.
 */
package ics.eaat.concretemodeller.controller.actions;

import ics.eaat.concretemodeller.controller.Controller;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class DeterministicCalculationhandler implements IHandler {
	public static final String ID = "ics.eaat.concretemodeller.controller.DeterministicCalculation";

	@Override
	public void addHandlerListener(IHandlerListener handlerListener) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Command command = event.getCommand();
		// toggleCommandState returns the state before the flip; for example, if it was false it
		// becomes true, and true is passed to the controller.
		boolean oldValue = HandlerUtil.toggleCommandState(command);

		Controller.getIntance(PlatformUI.getWorkbench())
				.setPOCLDeterministicCalculation(!oldValue);
		return null;
	}

	@Override
	public boolean isEnabled() {
		// The handler is always enabled and handled, so its state never changes and the listener
		// methods have nothing to notify.
		return true;
	}

	@Override
	public boolean isHandled() {
		return true;
	}

	@Override
	public void removeHandlerListener(IHandlerListener handlerListener) {

	}

}
