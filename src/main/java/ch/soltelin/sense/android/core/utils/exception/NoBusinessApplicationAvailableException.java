/*
 * Checked exception offering the four standard constructors, each passing its message and cause
 * straight to Exception.
 */
package ch.soltelin.sense.android.core.utils.exception;

public class NoBusinessApplicationAvailableException extends Exception {

	public NoBusinessApplicationAvailableException() {
		super();
	}
	
	public NoBusinessApplicationAvailableException(String msg) {
		super(msg);
	}

	public NoBusinessApplicationAvailableException(Throwable cause) {
		super(cause);
	}

	public NoBusinessApplicationAvailableException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
