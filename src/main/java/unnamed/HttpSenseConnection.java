package unnamed;

import ch.soltelin.sense.common.transport.connection.SslConnectionUtils;
import ch.soltelin.sense.sdk.SenseConnection;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Connection to a service of an application on the server, within a session. The request goes
 * through the same chain as a ServiceRequest: transport envelope naming application and service,
 * AES-GCM encryption, HMAC signature and the request envelope naming the session.
 */
public class HttpSenseConnection implements SenseConnection {

	private String application;
	private String service;
	private String sessionId;
	private byte[] key;
	private HttpURLConnection connection;

	/**
	 * @param secret shared secret of the session's key establishment
	 * @param bypassSsl https without certificate and host name verification
	 */
	public HttpSenseConnection(String application, String service, String sessionId, byte[] secret, URL url,
			Map<String, String> headers, boolean bypassSsl) throws IOException {
		this.application = application;
		this.service = service;
		this.sessionId = sessionId;
		this.key = ServiceRequest.deriveKey(secret);

		connection = (HttpURLConnection) url.openConnection();
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestMethod("POST");
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		if ("https".equals(url.getProtocol()) && bypassSsl) {
			((HttpsURLConnection) connection).setSSLSocketFactory(SslConnectionUtils.createSSLSocketFactory());
			((HttpsURLConnection) connection).setHostnameVerifier(new SslConnectionUtils.DummyHostnameVerifier());
		}
	}

	/**
	 * The request body; closing it completes the request
	 */
	@Override
	public OutputStream getOutputStream() throws IOException {
		try {
			OutputStream signed = new HmacSigningOutputStream(
					new SenseRequestOutputStream(connection.getOutputStream(), sessionId, false), key);
			return new TransportOutputStream(new EncryptingOutputStream(signed, key), application, service);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The answer. Its envelopes are opened on the first read, so that an error answer of the server
	 * comes out of a read as an IOException caused by the server's exception.
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		final InputStream answer = new ResponseErrorInputStream(connection.getInputStream());
		return new FilterInputStream(answer) {

			private InputStream decoded;

			private InputStream decoded() throws IOException {
				if (decoded == null) {
					try {
						decoded = new TransportInputStream(new DecryptingInputStream(
								new HmacVerifyingInputStream(new SenseRequestInputStream(answer), key), key));
					} catch (GeneralSecurityException e) {
						throw new IOException(e);
					}
				}
				return decoded;
			}

			@Override
			public int read() throws IOException {
				return decoded().read();
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return decoded().read(b, off, len);
			}

			@Override
			public long skip(long n) throws IOException {
				return decoded().skip(n);
			}

			@Override
			public int available() throws IOException {
				return decoded().available();
			}
		};
	}
}
