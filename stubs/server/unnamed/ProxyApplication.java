package unnamed;

import ch.soltelin.sense.common.distribution.applicationsInterface.ApplicationMobile;
import ch.soltelin.sense.common.distribution.applicationsInterface.ServicesModule;
import ch.soltelin.sense.common.distribution.applicationsInterface.SessionModule;
import ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the proxy service of the Sense application server, which cannot be had here: the
 * service "proxy" takes the raw HTTP request a client's local proxy carries (absolute URI in the
 * request line), sends it in origin form to the target host and answers the raw HTTP answer.
 */
public class ProxyApplication implements ApplicationMobile {

	private TransportModule transport;

	@Override
	public void init(ServicesModule services, TransportModule transport, SessionModule session) {
		this.transport = transport;
	}

	@Override
	public String getName() {
		return "ch.soltelin.sense.services.proxy";
	}

	@Override
	public void selectService(String serviceName) {
		if (!"proxy".equals(serviceName)) {
			transport.sendException(UnsupportedOperationException.class.getName(), serviceName);
			return;
		}
		try {
			byte[] request = transport.getInputStream().readAllBytes();
			String head = new String(request, StandardCharsets.ISO_8859_1);
			int end = head.indexOf("\r\n");
			String[] line = head.substring(0, end).split(" ");
			URI target = URI.create(line[1]);
			String path = target.getRawPath().isEmpty() ? "/" : target.getRawPath();
			try (Socket socket = new Socket(target.getHost(), target.getPort() < 0 ? 80 : target.getPort())) {
				OutputStream out = socket.getOutputStream();
				out.write((line[0] + " " + path + (target.getRawQuery() == null ? "" : "?" + target.getRawQuery())
						+ " " + line[2]).getBytes(StandardCharsets.ISO_8859_1));
				out.write(request, end, request.length - end);
				// the end of the request: the target closes after its answer
				socket.shutdownOutput();
				socket.getInputStream().transferTo(transport.getOutputStream());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
