package ch.soltelin.sense.client.exception;

/**
 * The device does not comply with the security policy (e.g. it is rooted).
 */
public class DeviceNotCompliantException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeviceNotCompliantException(String message) {
		super(message);
	}
}
