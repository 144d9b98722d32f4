/*
 * Resolves the security group for a user principal or for a managed device id, tells whether MDM
 * enrollment is enabled for a user, and lists every available group. The lookups may throw
 * SecurityGroupNotFoundException.
 */
package ch.soltelin.sense.common.services;

import ch.soltelin.sense.common.server.exception.SecurityGroupNotFoundException;

import java.io.Serializable;
import java.security.Principal;
import java.util.Set;

public interface SecurityGroupService {

	boolean isMDMEnrollmentEnabled(Principal userIdentity) throws SecurityGroupNotFoundException;
	
	SecurityGroup getSecurityGroup(final Principal userIdentity) throws SecurityGroupNotFoundException;
	
	SecurityGroup getSecurityGroupUsingManagedDevice(final String deviceId) throws SecurityGroupNotFoundException;
	
	Set<SecurityGroup> getAllAvailableSecurityGroups();
	
	static class SecurityGroup implements Serializable {
		
		private String groupId;

		/**
		 * Groups are equal when their groupIds are equal, with two null ids counting as equal;
		 * hashCode gives 0 for a null id, so equal groups share a hash.
		 */
		@Override
		public boolean equals(Object object) {
			if (object == null) {
				return false;
			}
			
			if (object == this) {
				return true;
			}
			
			if (!(object instanceof SecurityGroup)) {
				return false;
			}
			
			final SecurityGroup that = (SecurityGroup)object;
			
			if (this.groupId != null) {
				return this.groupId.equals(that.groupId);
			}

			return that.groupId == null;
		}
		
		@Override
		public int hashCode() {
			return this.groupId != null ? this.groupId.hashCode() : 0;
		}
	}
}
