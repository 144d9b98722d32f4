/*
 * Builds a new HttpSenseConnection for each service asked for, passing on the same application,
 * session id, secret, URL, headers and SSL choice every time, so connections differ only in their
 * service name.
 */
package unnamed;

import ch.soltelin.sense.sdk.SenseConnection;
import ch.soltelin.sense.sdk.SenseConnectionFactory;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Opens HttpSenseConnections to the services of one application within a session.
 */
public class HttpSenseConnectionFactory implements SenseConnectionFactory {

	private String application;
	private String sessionId;
	private byte[] secret;
	private URL url;
	private Map<String, String> headers;
	private boolean bypassSsl;

	public HttpSenseConnectionFactory(String application, String sessionId, byte[] secret, URL url,
			Map<String, String> headers, boolean bypassSsl) {
		this.application = application;
		this.sessionId = sessionId;
		// The secret array is cloned, so later changes to the caller's array do not reach
		// connections opened afterwards; a null secret stays null.
		this.secret = ArrayUtils.clone(secret);
		this.url = url;
		this.headers = headers;
		this.bypassSsl = bypassSsl;
	}

	@Override
	public SenseConnection openConnection(String service) throws IOException {
		return new HttpSenseConnection(application, service, sessionId, secret, url, headers, bypassSsl);
	}
}
