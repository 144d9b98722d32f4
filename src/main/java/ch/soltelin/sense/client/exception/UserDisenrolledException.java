package ch.soltelin.sense.client.exception;

/**
 * The server no longer knows the user's enrolment on this device.
 */
public class UserDisenrolledException extends Exception {

	private static final long serialVersionUID = 1L;

}
