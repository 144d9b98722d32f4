/*
 * Holds the per-session policy settings: timeouts, maximum authentication attempts, offline,
 * storage and push flags, the set of authorized applications and a solution id. Besides the plain
 * accessors, setAppRefsRestriction narrows the authorized set in place, using a private lookup by
 * applicationRef. equals and hashCode cover every field. The authorized apps are compared by
 * membership through setsEqual, so two contexts holding the same apps in any order are equal.
 */
package ch.soltelin.sense.common.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Session context settings
 * 
 */
public class SessionContext implements Serializable {

	private static final long serialVersionUID = -6518217204317060200L;
	
	private long userInactivityTimeout;
	private long sessionInactivityTimeout;
	private boolean backgroundExecutionEnabled;
	private int maximumAuthenticationAttempts;
	private boolean offlineAccessEnabled;
	private long offlineAccessValidity;
	private boolean localStorageEnabled;
	private boolean pushNotificationsEnabled;
	/**
	 * setAuthorizedApps stores the caller's set object itself, so setAppRefsRestriction later
	 * changes that same set.
	 */
	private Set<ApplicationMetadata> authorizedApps;
	private String solutionUniqueId;

	/**
	 * User inactivity timeout
	 */
	public long getUserInactivityTimeout() {
		return this.userInactivityTimeout;
	}
	
	/**
	 * Session inactivity timeout
	 */
	public long getSessionInactivityTimeout() {
		return this.sessionInactivityTimeout;
	}
	
	public boolean isBackgroundExecutionEnabled() {
		return this.backgroundExecutionEnabled;
	}
	
	public int getMaximumAuthenticationAttempts() {
		return this.maximumAuthenticationAttempts;
	}
	
	public boolean isOfflineAccessEnabled() {
		return this.offlineAccessEnabled;
	}
	
	/**
	 * Offline access validity
	 */
	public long getOfflineAccessValidity() {
		return this.offlineAccessValidity;
	}
	
	public boolean isLocalStorageEnabled() {
		return this.localStorageEnabled;
	}
	
	public boolean isPushNotificationsEnabled() {
		return this.pushNotificationsEnabled;
	}

	/**
	 * Apps that this user is authorized to use
	 */
	public Set<ApplicationMetadata> getAuthorizedApps() {
		return this.authorizedApps;
	}
	
	/**
	 * The unique ID of the solution that this user is associated with
	 */
	public String getSolutionUniqueId() {
		return this.solutionUniqueId;
	}

	public void setUserInactivityTimeout(long userInactivityTimeout) {
		this.userInactivityTimeout = userInactivityTimeout;
	}
	
	public void setSessionInactivityTimeout(long sessionInactivityTimeout) {
		this.sessionInactivityTimeout = sessionInactivityTimeout;
	}
	
	public void setBackgroundExecutionEnabled(boolean backgroundExecutionEnabled) {
		this.backgroundExecutionEnabled = backgroundExecutionEnabled;
	}

	public void setMaximumAuthenticationAttempts(int maximumAuthenticationAttempts) {
		this.maximumAuthenticationAttempts = maximumAuthenticationAttempts;
	}

	public void setOfflineAccessEnabled(boolean offlineAccessEnabled) {
		this.offlineAccessEnabled = offlineAccessEnabled;
	}

	public void setOfflineAccessValidity(long offlineAccessValidity) {
		this.offlineAccessValidity = offlineAccessValidity;
	}

	public void setLocalStorageEnabled(boolean localStorageEnabled) {
		this.localStorageEnabled = localStorageEnabled;
	}

	public void setPushNotificationsEnabled(boolean pushNotificationsEnabled) {
		this.pushNotificationsEnabled = pushNotificationsEnabled;
	}
	
	public void setAuthorizedApps(Set<ApplicationMetadata> authorizedApps) {
		this.authorizedApps = authorizedApps;
	}
	
	/**
	 * Keeps only the authorized apps whose applicationRef is listed, and ignores refs that are not
	 * already authorized. Example: authorized {A,B,C} with refs ("A","X") leaves {A}. An empty
	 * argument list returns at once and leaves the set unchanged, while refs that all miss empty
	 * the set. authorizedApps must be set before this call.
	 */
	public void setAppRefsRestriction(String...appRefs) {
		if (appRefs.length == 0) {
			return;
		}
		
		// Matches are gathered first because clearing authorizedApps before the lookups would
		// leave nothing to find.
		final Set<ApplicationMetadata> restrictedApplicationMetadataSet = new HashSet<ApplicationMetadata>();
		for (final String appRef : appRefs) {
			final ApplicationMetadata appMetadata = getApplicationMetadata(appRef);
			if (appMetadata != null) {
				restrictedApplicationMetadataSet.add(appMetadata);
			}
		}
		
		this.authorizedApps.clear();
		this.authorizedApps.addAll(restrictedApplicationMetadataSet);
	}
	
	/**
	 * Linear search that returns the first authorized app whose applicationRef equals appRef, or
	 * null when none does.
	 */
	private ApplicationMetadata getApplicationMetadata(String appRef) {
		for (final ApplicationMetadata authorizedAppMetadata : this.authorizedApps) {
			if (authorizedAppMetadata.getApplicationRef().equals(appRef)) {
				return authorizedAppMetadata;
			}
		}
		
		return null;
	}
	
	public void setSolutionUniqueId(String solutionUniqueId) {
		this.solutionUniqueId = solutionUniqueId;
	}

	@Override
	public boolean equals(Object object) {
		if (object == null || !(object instanceof SessionContext)) {
			return false;
		}
		
		SessionContext other = (SessionContext)object;
		
		// solutionUniqueId counts as equal when both values are null, or when both are non-null
		// and equal.
		return this.userInactivityTimeout == other.userInactivityTimeout &&
				this.sessionInactivityTimeout == other.sessionInactivityTimeout &&
				this.backgroundExecutionEnabled == other.backgroundExecutionEnabled &&
				this.maximumAuthenticationAttempts == other.maximumAuthenticationAttempts &&
				this.offlineAccessEnabled == other.offlineAccessEnabled &&
				this.offlineAccessValidity == other.offlineAccessValidity &&
				this.localStorageEnabled == other.localStorageEnabled &&
				this.pushNotificationsEnabled == other.pushNotificationsEnabled &&				
				setsEqual(this.authorizedApps, other.authorizedApps) &&
				((this.solutionUniqueId == null && other.solutionUniqueId == null) ||
						(this.solutionUniqueId != null && other.solutionUniqueId != null && 
								this.solutionUniqueId.equals(other.solutionUniqueId)));
	}
	
	@Override
	public int hashCode() {
		// Joins every field with "-" and hashes the resulting string; a default instance gives
		// "0-0-false-0-false-0-false-false-null-null". Set.hashCode sums the element hashes, so
		// the order of the authorized apps does not change the result, which keeps it consistent
		// with equals.
		return (this.userInactivityTimeout + "-" + 
				this.sessionInactivityTimeout + "-" + 
				this.backgroundExecutionEnabled + "-" + 
				this.maximumAuthenticationAttempts + "-" + 
				this.offlineAccessEnabled + "-" + 
				this.offlineAccessValidity + "-" + 
				this.localStorageEnabled + "-" + 
				this.pushNotificationsEnabled + "-" + 
				(this.authorizedApps != null ? this.authorizedApps.hashCode() : null) + "-" + 
				this.solutionUniqueId).hashCode();
	}
	
	/**
	 * Two sets are equal here when both are null, or when neither holds an element that the other
	 * lacks.
	 */
	private <E> boolean setsEqual(Set<E> set1, Set<E> set2) {
		if ((set1 == null && set2 != null) || (set1 != null && set2 == null)) {
			return false;
		}
		if (set1 == null && set2 == null) {
			return true;
		}
		
		// We create a copy in order to not alterate the original sets.
		Set<E> set1Copy = new HashSet<E>(set1);
		Set<E> set2Copy = new HashSet<E>(set2);
		
		// Each copy loses whatever the other set holds. {a,b} against {b,a} leaves both copies
		// empty and gives true, while {a} against {a,b} leaves {b} in the second copy and gives
		// false.
		set1Copy.removeAll(set2);
		set2Copy.removeAll(set1);

		return set1Copy.isEmpty() && set2Copy.isEmpty();
	}
}
