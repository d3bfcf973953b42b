/*
 * Immutable pair of a message and an optional exception; hasException tells callers whether
 * getException returns something usable.
 */
package ics.eaat.abstractmodeller.model;

/** A problem found in the model, with the exception behind it when there is one. */
public class ErrorStatus {
	private String message;
	private Exception exception;

	public ErrorStatus(String message, Exception exception) {
		this.message = message;
		this.exception = exception;
	}

	public boolean hasException() {
		return exception != null;
	}

	public String getMessage() {
		return message;
	}

	public Exception getException() {
		return exception;
	}
}
