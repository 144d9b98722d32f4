package ch.soltelin.sense.common.enums;

/**
 * Possible reasons to deny the access to a particular user.
 */
public enum AccessDeniedReason {
	/**
	 * SessionContextHolder.Reason converts to these by constant name, so keep those names
	 * matching.
	 */
	NO_REASON,
	UNTRUSTED_DEVICE,
	UNTRUSTED_NETWORK,
	DISALLOWED_APPLICATION
}
