package unnamed;

import ch.soltelin.sense.common.distribution.applicationsInterface.ApplicationMobile;
import ch.soltelin.sense.common.distribution.applicationsInterface.ServicesModule;
import ch.soltelin.sense.common.distribution.applicationsInterface.SessionModule;
import ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule;
import ch.soltelin.sense.common.distribution.serverException.ServiceException;
import ch.soltelin.sense.common.services.ClientUpdateService;
import ch.soltelin.sense.common.transport.tools.TransportUtils;

/**
 * STAND-IN for the application server's ClientUpdateService: updateSolution(current id) answers
 * the latest solution id it was given, or null when the client already has it.
 */
public class SolutionUpdateApplication implements ApplicationMobile {

	private final String latest;
	private TransportModule transport;

	public SolutionUpdateApplication(String latest) {
		this.latest = latest;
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
	public void selectService(String serviceName) throws ServiceException {
		String current = TransportUtils.read(transport, String.class);
		TransportUtils.write(transport, "valid", String.class);
		TransportUtils.write(transport, latest == null || latest.equals(current) ? null : latest, String.class);
	}
}
