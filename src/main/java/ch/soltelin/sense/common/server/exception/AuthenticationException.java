/*
 * Thrown with or without a message when credentials are refused.
 */
package ch.soltelin.sense.common.server.exception;

/**
 * The credentials were refused.
 */
public class AuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthenticationException() {
		super();
	}

	public AuthenticationException(String message) {
		super(message);
	}
}
