/*
 * Carries the server's error message and, through the second constructor, an underlying cause.
 */
package ch.soltelin.sense.common.server.exception;

/**
 * Error reported by the Sense server.
 */
public class ServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerException(String message) {
		super(message);
	}

	public ServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
