/*
 * Exposes the set of all available domains as a raw Set.
 */
package ch.soltelin.sense.common.services;

import java.util.Set;

public interface AvailableDomainService {
	
	Set getAllAvailableDomains();
	
}
