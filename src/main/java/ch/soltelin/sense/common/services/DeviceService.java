/*
 * Returns the device ids that belong to a given security group.
 */
package ch.soltelin.sense.common.services;

import java.util.Set;

public interface DeviceService {

	Set<String> getDeviceIds(final SecurityGroupService.SecurityGroup securityGroup);
	
}
