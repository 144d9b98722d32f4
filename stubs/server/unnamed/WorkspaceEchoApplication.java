package unnamed;

import ch.soltelin.sense.common.distribution.applicationsInterface.ApplicationMobile;
import ch.soltelin.sense.common.distribution.applicationsInterface.ServicesModule;
import ch.soltelin.sense.common.distribution.applicationsInterface.SessionModule;
import ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule;
import ch.soltelin.sense.common.distribution.serverException.ServiceException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for a business application on the application server: its service "echo" answers the
 * request's bytes prefixed with the login of the session's user.
 */
public class WorkspaceEchoApplication implements ApplicationMobile {

	private final String name;
	private TransportModule transport;
	private SessionModule session;

	public WorkspaceEchoApplication(String name) {
		this.name = name;
	}

	@Override
	public void init(ServicesModule services, TransportModule transport, SessionModule session) {
		this.transport = transport;
		this.session = session;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void selectService(String serviceName) throws ServiceException {
		if (!"echo".equals(serviceName)) {
			throw new ServiceException("No service " + serviceName);
		}
		try {
			byte[] request = transport.getInputStream().readAllBytes();
			transport.getOutputStream().write((session.getUserLogin() + ":").getBytes(StandardCharsets.UTF_8));
			transport.getOutputStream().write(request);
		} catch (IOException e) {
			throw new ServiceException(e.getMessage());
		}
	}
}
