/*
 * Extends the workbench list dialog with a checkbox asking whether templates that do not exist
 * should be decomposed, and records its value when OK is pressed.
 */
package ics.eaat.concretemodeller.controller.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListDialog;

public class MetaModelReplacementDialog extends ListDialog {

	protected Button templateBreakChk;

	protected boolean templateDecompose;

	public MetaModelReplacementDialog(Shell parent) {
		super(parent);
	}

	protected Label createMessageArea(Composite composite) {
		Label lbl = super.createMessageArea(composite);

		// The checkbox goes into the same composite right after the message label and starts
		// checked.
		this.templateBreakChk = new Button(composite, SWT.CHECK);
		this.templateBreakChk.setSelection(true);
		this.templateBreakChk.setText("Decompose non existing templates");
		return lbl;
	}

	public boolean isTemplateDecompositionSelected() {
		return this.templateDecompose;
	}

	protected void okPressed() {
		// The choice is copied before super.okPressed closes the dialog and disposes the widget,
		// so it can still be read afterwards; after a cancel it stays false.
		this.templateDecompose = this.templateBreakChk.getSelection();
		super.okPressed();
	}

}
