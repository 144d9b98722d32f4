package ch.soltelin.sense.common.model;

import ch.soltelin.sense.common.enums.AccessDeniedReason;

/**
 * Holder for the session context that contains the type of access and user context
 * 
 */
public class SessionContextHolder {
	
	@Deprecated
	public static enum Reason {
		NO_REASON,
		UNTRUSTED_DEVICE,
		UNTRUSTED_NETWORK
	}
	
	/**
	 * Until set, access stays denied with NO_REASON.
	 */
	private boolean accessGranted = false;
	private AccessDeniedReason accessDeniedReason = AccessDeniedReason.NO_REASON;
	private SessionContext sessionContext;

	public boolean isAccessGranted() {
		return this.accessGranted;
	}
	
	/**
	 * The access denied reason if applicable
	 * 
	 * @return a reason of {@link SessionContextHolder.Reason#NO_REASON} if no matching reason exists
	 * 
	 * @deprecated use {@link #getAccessDeniedReason()} instead
	 */
	@Deprecated
	public Reason getReason() {
		// Converts by constant name. DISALLOWED_APPLICATION has no Reason counterpart and maps to
		// NO_REASON. A null accessDeniedReason throws NullPointerException.
		try {
			return Reason.valueOf(this.accessDeniedReason.name());
		}
		catch (IllegalArgumentException iae) {
			return Reason.NO_REASON;
		}
	}
	
	/**
	 * The access denied reason if applicable
	 * 
	 * @return a reason of {@link AccessDeniedReason#NO_REASON}, {@link AccessDeniedReason#UNTRUSTED_DEVICE},
	 * {@link AccessDeniedReason#UNTRUSTED_NETWORK} or {@link AccessDeniedReason#DISALLOWED_APPLICATION}
	 */
	public AccessDeniedReason getAccessDeniedReason() {
		return this.accessDeniedReason;
	}
	
	/**
	 * Set the access denied reason
	 */
	public void setAccessDeniedReason(AccessDeniedReason accessDeniedReason) {
		this.accessDeniedReason = accessDeniedReason;
	}
	
	/**
	 * The current session context if applicable
	 * 
	 * @return the current session context
	 */
	public SessionContext getSessionContext() {
		return this.sessionContext;
	}
	
	public void setAccessGranted(boolean accessGranted) {
		this.accessGranted = accessGranted;
	}
	
	/**
	 * @deprecated use {@link #setAccessDeniedReason(AccessDeniedReason)} instead
	 */
	@Deprecated
	public void setReason(Reason reason) {
		// Every Reason name exists in AccessDeniedReason, so this lookup never fails for a
		// non-null reason.
		this.accessDeniedReason = AccessDeniedReason.valueOf(reason.name());
	}

	public void setSessionContext(SessionContext sessionContext) {
		this.sessionContext = sessionContext;
	}
}
