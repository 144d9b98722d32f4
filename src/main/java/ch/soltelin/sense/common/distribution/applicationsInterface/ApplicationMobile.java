/*
 * Contract for a mobile application that receives its services, transport and session modules,
 * reports its name and selects services by name.
 */
package ch.soltelin.sense.common.distribution.applicationsInterface;

import ch.soltelin.sense.common.distribution.serverException.ServiceException;

public interface ApplicationMobile {

	void init(ServicesModule services, TransportModule transport, SessionModule session);

	String getName();
	
	void selectService(String serviceName) throws ServiceException;

}
