/*
 * Checked exception for input that cannot be read; also catchable as AbstractException.
 */
package ics.eaat.abstractmodeller.throwables.exceptions;

/** A file or value that cannot be read as the model expects. */
public class InvalidInputException extends AbstractException {
	private static final long serialVersionUID = 1L;

	public InvalidInputException(String message) {
		super(message);
	}
}
