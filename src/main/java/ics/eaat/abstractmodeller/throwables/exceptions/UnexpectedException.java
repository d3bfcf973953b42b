/*
 * Checked exception for unforeseen failures; callers can also catch it as AbstractException.
 */
package ics.eaat.abstractmodeller.throwables.exceptions;

/** A failure nobody could foresee, such as a file that cannot be read. */
public class UnexpectedException extends AbstractException {
	private static final long serialVersionUID = 1L;

	public UnexpectedException(String message) {
		super(message);
	}
}
