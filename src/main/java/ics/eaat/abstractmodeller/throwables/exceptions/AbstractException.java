/*
 * Checked base exception carrying only a message; the modeller's other exceptions extend it.
 */
package ics.eaat.abstractmodeller.throwables.exceptions;

/** The checked root of the modeller's exceptions. */
public class AbstractException extends Exception {
	private static final long serialVersionUID = 1L;

	public AbstractException(String message) {
		super(message);
	}
}
