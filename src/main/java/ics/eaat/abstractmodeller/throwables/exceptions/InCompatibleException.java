/*
 * Checked exception for an object the class model cannot hold; also catchable as
 * AbstractException.
 */
package ics.eaat.abstractmodeller.throwables.exceptions;

/** An object that does not fit the current class model. */
public class InCompatibleException extends AbstractException {
	private static final long serialVersionUID = 1L;

	public InCompatibleException(String message) {
		super(message);
	}
}
