package unnamed;

import ch.soltelin.sense.common.distribution.applicationsInterface.ApplicationMobile;
import ch.soltelin.sense.common.distribution.applicationsInterface.ServicesModule;
import ch.soltelin.sense.common.distribution.applicationsInterface.SessionModule;
import ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule;
import ch.soltelin.sense.common.services.push.ClientPushNotificationService;
import ch.soltelin.sense.common.transport.tools.TransportUtils;

/**
 * STAND-IN for the push service of the application server ("ch.soltelin.sense.services.push"), which
 * cannot be had here: {@link ClientPushNotificationService#register} keeps the device's push
 * registration id on the session's user of the {@link SenseServerStandIn}.
 */
public class PushApplication implements ApplicationMobile {

	private final SenseServerStandIn server;
	private TransportModule transport;
	private SessionModule session;

	public PushApplication(SenseServerStandIn server) {
		this.server = server;
	}

	@Override
	public void init(ServicesModule services, TransportModule transport, SessionModule session) {
		this.transport = transport;
		this.session = session;
	}

	@Override
	public String getName() {
		return "ch.soltelin.sense.services.push";
	}

	@Override
	public void selectService(String serviceName) {
		if (!"register".equals(serviceName)) {
			transport.sendException(UnsupportedOperationException.class.getName(), serviceName);
			return;
		}
		server.getUser(session.getUserLogin()).pushRegistration = TransportUtils.read(transport, String.class);
		TransportUtils.write(transport, "valid", String.class);
	}
}
