/*
 * Thrown with a message when the account is locked.
 */
package ch.soltelin.sense.common.server.exception;

/**
 * The account is locked.
 */
public class AccountLockedException extends Exception {

	private static final long serialVersionUID = 1L;

	public AccountLockedException(String message) {
		super(message);
	}
}
