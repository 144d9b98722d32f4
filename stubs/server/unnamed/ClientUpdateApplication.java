package unnamed;

import ch.soltelin.sense.common.distribution.applicationsInterface.ApplicationMobile;
import ch.soltelin.sense.common.distribution.applicationsInterface.ServicesModule;
import ch.soltelin.sense.common.distribution.applicationsInterface.SessionModule;
import ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule;
import ch.soltelin.sense.common.services.ClientUpdateService;
import ch.soltelin.sense.common.transport.tools.TransportUtils;

/**
 * STAND-IN for the solution update service of the Sense security server, which cannot be had here.
 * The newest solution is the one of the session context the server grants (set by whoever starts
 * it): updateSolution answers its id to a client naming another one, null otherwise.
 */
public class ClientUpdateApplication implements ApplicationMobile {

	private final SenseServerStandIn server;
	private TransportModule transport;

	public ClientUpdateApplication(SenseServerStandIn server) {
		this.server = server;
	}

	@Override
	public void init(ServicesModule services, TransportModule transport, SessionModule session) {
		this.transport = transport;
	}

	@Override
	public String getName() {
		return ClientUpdateService.SERVICE_NAME;
	}

	@Override
	public void selectService(String serviceName) {
		if (!"updateSolution".equals(serviceName)) {
			transport.sendException(UnsupportedOperationException.class.getName(), serviceName);
			return;
		}
		String current = TransportUtils.read(transport, String.class);
		String newest = server.getSessionContext().getSolutionUniqueId();
		TransportUtils.write(transport, "valid", String.class);
		TransportUtils.write(transport, newest != null && !newest.equals(current) ? newest : null, String.class);
	}
}
