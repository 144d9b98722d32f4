package ch.soltelin.sense.common.server.exception;

/**
 * The server session is unknown or expired.
 */
public class SessionException extends Exception {

	private static final long serialVersionUID = 1L;

	public SessionException(String message) {
		super(message);
	}
}
