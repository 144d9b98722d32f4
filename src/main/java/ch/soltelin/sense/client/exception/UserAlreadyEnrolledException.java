package ch.soltelin.sense.client.exception;

/**
 * The user is already enrolled on this device.
 */
public class UserAlreadyEnrolledException extends Exception {

	private static final long serialVersionUID = 1L;

}
