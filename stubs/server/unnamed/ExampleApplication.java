package unnamed;

import ch.soltelin.sense.common.distribution.applicationsInterface.ApplicationMobile;
import ch.soltelin.sense.common.distribution.applicationsInterface.ServicesModule;
import ch.soltelin.sense.common.distribution.applicationsInterface.SessionModule;
import ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule;
import ch.soltelin.sense.common.transport.tools.TransportUtils;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for a business application hosted on the Sense application server, which cannot be had
 * here: an example whose services compute their answers from the request. "upper" reads the raw
 * request text and answers it in upper case after the caller's login; the typed calls of
 * {@link Calls} answer the "valid" verdict and their result, a failure of the computation going
 * back in place of the result; any other service is answered with an exception verdict.
 */
public class ExampleApplication implements ApplicationMobile {

	/** The typed calls, as a client declares them for MethodNameSenseConnectionTransportInvocationHandler */
	public interface Calls {

		String greet(String name);

		/** n! or an IllegalArgumentException for a negative n */
		BigInteger factorial(int n);
	}

	private final String name;
	private TransportModule transport;
	private SessionModule session;

	/**
	 * @param name the application-ref of the apps that call it
	 */
	public ExampleApplication(String name) {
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
	public void selectService(String serviceName) {
		switch (serviceName) {
		case "upper":
			try {
				String text = new String(transport.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				transport.getOutputStream().write((session.getUserLogin() + ": " + text.toUpperCase())
						.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			break;
		case "greet":
			String who = TransportUtils.read(transport, String.class);
			TransportUtils.write(transport, "valid", String.class);
			TransportUtils.write(transport, "Hello " + who + ", from " + session.getUserLogin(), String.class);
			break;
		case "factorial":
			int n = TransportUtils.read(transport, int.class);
			Serializable result;
			if (n < 0) {
				result = new IllegalArgumentException("No factorial of " + n);
			} else {
				BigInteger factorial = BigInteger.ONE;
				for (int i = 2; i <= n; i++) {
					factorial = factorial.multiply(BigInteger.valueOf(i));
				}
				result = factorial;
			}
			TransportUtils.write(transport, "valid", String.class);
			TransportUtils.write(transport, result, Serializable.class);
			break;
		default:
			transport.sendException(UnsupportedOperationException.class.getName(), "No service " + serviceName);
		}
	}
}
