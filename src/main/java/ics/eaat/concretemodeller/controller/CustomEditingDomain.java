/*
 * Wraps the GEF command stack of an editor's edit domain, so that callers can run, undo, redo and
 * flush commands and register stack listeners through one object.
 */
package ics.eaat.concretemodeller.controller;

import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.ui.IEditorPart;

public class CustomEditingDomain extends DefaultEditDomain
{

	public CustomEditingDomain(IEditorPart editorPart)
	{
		super(editorPart);
	}

	public void executeCommand(Command command)
	{
		getCommandStack().execute(command);
	}

	public void undo()
	{
		// The stack is checked first, so calling undo or redo with nothing to undo or redo does
		// nothing.
		if (getCommandStack().canUndo())
			getCommandStack().undo();
	}

	public void redo()
	{
		if (getCommandStack().canRedo())
			getCommandStack().redo();
	}

	public boolean canUnDo()
	{
		return getCommandStack().canUndo();
	}

	public boolean canReDo()
	{
		return getCommandStack().canRedo();
	}

	public void addToCommandStackListener(CommandStackListener listener)
	{
		getCommandStack().addCommandStackListener(listener);
	}

	public void removeCommandStackListener(CommandStackListener listener)
	{
		getCommandStack().removeCommandStackListener(listener);
	}

	public void flush()
	{
		// Flushing clears the undo and redo history, after which canUnDo and canReDo report false.
		getCommandStack().flush();
	}
}
