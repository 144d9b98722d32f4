package ch.soltelin.sense.common.server.exception;

/**
 * No security group is defined for the user or device.
 */
public class SecurityGroupNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

}
