/*
 * Text property descriptor that can restrict input to digits.
 */
package ics.eaat.abstractcanvas.descriptor;

import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/** A text property; with wholeNumber set the editor accepts only whole numbers. */
public class TextBoxPropertyDescriptor extends TextPropertyDescriptor {

	public TextBoxPropertyDescriptor(String id, String name, boolean wholeNumber) {
		super(id, name);
		if (wholeNumber) {
			// A null result means valid; "\\d+" needs one or more digits, so "12" passes while "",
			// "-3" and " 5" get the message.
			setValidator(value -> value.toString().matches("\\d+") ? null : "Enter a whole number");
		}
	}
}
