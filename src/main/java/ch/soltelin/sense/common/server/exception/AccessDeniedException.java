package ch.soltelin.sense.common.server.exception;

import ch.soltelin.sense.common.enums.AccessDeniedReason;

/**
 * Access to the server or to a resource was denied for the given reason.
 */
public class AccessDeniedException extends Exception {

	private static final long serialVersionUID = 1L;

	private AccessDeniedReason reason;

	public AccessDeniedException(AccessDeniedReason reason) {
		this(null, reason);
	}

	public AccessDeniedException(String message, AccessDeniedReason reason) {
		super(message);
		this.reason = reason;
	}

	public AccessDeniedException(String message, AccessDeniedReason reason, Throwable cause) {
		super(message, cause);
		this.reason = reason;
	}
}
