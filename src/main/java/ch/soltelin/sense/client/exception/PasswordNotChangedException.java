package ch.soltelin.sense.client.exception;

/**
 * The old enterprise password is still accepted by the server.
 */
public class PasswordNotChangedException extends Exception {

	private static final long serialVersionUID = 1L;

}
