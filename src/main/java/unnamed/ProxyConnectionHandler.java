/*
 * Carries one client request per run: the request head is read line by line, with
 * Proxy-Authorization removed and Content-Length or Transfer-Encoding noted, then the credentials
 * are checked and the session's inactivity timer is refreshed. Head and body go to a fresh "proxy"
 * service connection; closing that request stream completes it before the answer is read. The
 * answer head loses its connection headers and gains close headers, then the answer body is
 * streamed to the end. Failures become 407, 403 or 502, and the socket is closed on every path.
 */
package unnamed;

import android.util.Base64;

import ch.soltelin.sense.client.api.SenseSession;
import ch.soltelin.sense.common.server.exception.SessionException;
import ch.soltelin.sense.sdk.SenseConnection;
import ch.soltelin.sense.sdk.SenseConnectionFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One client connection of the {@link LocalProxyServer}. The client must authenticate with the
 * user name and password of the {@link LocalProxyConfig} (Basic "Proxy-Authorization"), otherwise
 * it gets 407. The raw HTTP request, less that header, is written to a connection of the
 * application server's proxy service, and the raw HTTP answer read from it goes back to the
 * client. Each client connection carries one request: the answer is sent with "Connection: close".
 */
public class ProxyConnectionHandler implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(ProxyConnectionHandler.class);

	/** Service name of the application server's proxy within the proxy application. */
	private static final String PROXY_SERVICE = "proxy";

	/**
	 * ISO-8859-1 maps every byte 0 to 255 to one char and back, so head bytes survive readLine and
	 * getBytes unchanged.
	 */
	private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

	private final Socket socket;
	private final SenseConnectionFactory connectionFactory;
	private final LocalProxyConfig proxyConfig;
	private final SenseSession session;

	public ProxyConnectionHandler(Socket socket, SenseConnectionFactory connectionFactory, LocalProxyConfig proxyConfig, SenseSession session) {
		this.socket = socket;
		this.connectionFactory = connectionFactory;
		this.proxyConfig = proxyConfig;
		this.session = session;
	}

	@Override
	public void run() {
		// Becomes true once any status line has reached the client; the catch sends 502 only while
		// it is false, since a second status after a partial answer would corrupt the response.
		boolean answered = false;
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();

			// Null means the client closed without sending a byte; the finally block just closes
			// the socket.
			String line = readLine(in);
			if (line == null) {
				return;
			}
			StringBuilder head = new StringBuilder(line).append("\r\n");
			String authorization = null;
			// A request with neither Content-Length nor chunked encoding is forwarded with no
			// body.
			long contentLength = 0;
			boolean chunked = false;
			while ((line = readLine(in)) != null && line.length() > 0) {
				if (isHeader(line, "Proxy-Authorization")) {
					authorization = headerValue(line);
					// Skipping the append keeps the client's proxy credentials out of the
					// forwarded head.
					continue;
				} else if (isHeader(line, "Content-Length")) {
					contentLength = Long.parseLong(headerValue(line));
				} else if (isHeader(line, "Transfer-Encoding")) {
					// Matched as a substring, so "gzip, chunked" or "Chunked" both select chunked
					// copying.
					chunked = headerValue(line).toLowerCase().contains("chunked");
				}
				head.append(line).append("\r\n");
			}
			head.append("\r\n");

			// Credentials are checked only after the whole head is read, so the 407 is sent after
			// the client has finished its head.
			if (!isAuthorized(authorization)) {
				answered = answer(out, "407 Proxy Authentication Required", "Proxy-Authenticate: Basic realm=\"Sense\"\r\n");
				return;
			}
			try {
				// A SessionException here means the session can no longer be used, and the client
				// gets 403 instead of a forwarded request.
				session.updateSessionInactivityTimer();
			} catch (SessionException e) {
				logger.debug("Session timed out, proxy request refused");
				answered = answer(out, "403 Forbidden", "");
				return;
			}

			SenseConnection connection = connectionFactory.openConnection(PROXY_SERVICE);
			OutputStream request = connection.getOutputStream();
			request.write(head.toString().getBytes(ISO_8859_1));
			if (chunked) {
				copyChunked(in, request);
			} else {
				copy(in, request, contentLength);
			}
			// Closing completes the request; the answer must not be read before this.
			request.close();

			InputStream response = new BufferedInputStream(connection.getInputStream());
			try {
				if ((line = readLine(response)) == null) {
					throw new EOFException("Empty answer from the proxy service");
				}
				StringBuilder responseHead = new StringBuilder(line).append("\r\n");
				while ((line = readLine(response)) != null && line.length() > 0) {
					// The service's own connection headers are dropped and replaced below, so the
					// client never reuses this socket for a second request.
					if (!isHeader(line, "Connection") && !isHeader(line, "Proxy-Connection")) {
						responseHead.append(line).append("\r\n");
					}
				}
				responseHead.append("Connection: close\r\nProxy-Connection: close\r\n\r\n");
				out.write(responseHead.toString().getBytes(ISO_8859_1));
				answered = true;
				// A length of -1 copies the answer body until the service's stream ends.
				copy(response, out, -1);
				out.flush();
			} finally {
				response.close();
			}
		} catch (IOException e) {
			logger.error("Error while carrying a proxy request", e);
			if (!answered) {
				try {
					// Tried only when nothing was sent yet; if writing it fails too, the error is
					// only logged.
					answer(socket.getOutputStream(), "502 Bad Gateway", "");
				} catch (IOException e2) {
					logger.debug("Cannot answer the proxy client", e2);
				}
			}
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				logger.debug("Error closing the proxy client socket", e);
			}
		}
	}

	private boolean isAuthorized(String authorization) {
		// Case-insensitive check of the six characters "Basic " before the Base64 part.
		if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
			return false;
		}
		byte[] credentials;
		try {
			// Malformed Base64 makes decode throw IllegalArgumentException, which counts as not
			// authorized.
			credentials = Base64.decode(authorization.substring(6).trim(), Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return false;
		}
		PasswordAuthentication expected = proxyConfig.getPasswordAuthentication();
		// The decoded bytes must equal "user:password" in UTF-8 exactly; for user "a" and password
		// "b" that is the three bytes of "a:b".
		return MessageDigest.isEqual(credentials,
				(expected.getUserName() + ":" + new String(expected.getPassword())).getBytes(Charset.forName("UTF-8")));
	}

	private static boolean answer(OutputStream out, String status, String headers) throws IOException {
		// Always returns true so callers can assign it straight to answered.
		out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
		out.flush();
		return true;
	}

	private static boolean isHeader(String line, String name) {
		// A colon at index 0 or no colon at all is not a header; "Content-Length: 12" gives the
		// name "Content-Length".
		int colon = line.indexOf(':');
		return colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name);
	}

	private static String headerValue(String line) {
		// Everything after the first colon, trimmed, so "Host: a:80" yields "a:80".
		return line.substring(line.indexOf(':') + 1).trim();
	}

	/**
	 * Reads one line, without its CR LF. Null at the end of the stream.
	 */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			line.write(b);
		}
		// Null only when the stream ends before any byte; a last line without LF is still
		// returned.
		if (b == -1 && line.size() == 0) {
			return null;
		}
		String text = new String(line.toByteArray(), ISO_8859_1);
		// Dropping one trailing CR lets both CR LF and bare LF line ends work.
		return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
	}

	/**
	 * Copies {@code length} bytes, or everything up to the end of the stream when it is negative.
	 */
	private static void copy(InputStream in, OutputStream out, long length) throws IOException {
		byte[] buffer = new byte[8192];
		long remaining = length;
		while (remaining != 0) {
			// Each read is capped at the buffer or what remains: a length of 10000 reads 8192,
			// then 1808.
			int read = in.read(buffer, 0, (int) (remaining < 0 ? buffer.length : Math.min(buffer.length, remaining)));
			if (read == -1) {
				// A positive remaining count at end of stream is a short body; a negative one
				// means "until end" and returns normally.
				if (remaining > 0) {
					throw new EOFException("Request body ended early");
				}
				return;
			}
			out.write(buffer, 0, read);
			// A negative remaining count stays negative, so the loop runs until the stream ends.
			remaining = remaining < 0 ? remaining : remaining - read;
		}
	}

	/**
	 * Copies a chunked body as it is: each size line and chunk, then the trailer up to its empty
	 * line.
	 */
	private static void copyChunked(InputStream in, OutputStream out) throws IOException {
		long size;
		do {
			String sizeLine = readLine(in);
			if (sizeLine == null) {
				throw new EOFException("Chunked request body ended early");
			}
			out.write((sizeLine + "\r\n").getBytes(ISO_8859_1));
			int extension = sizeLine.indexOf(';');
			// The size is hex with any ";extension" cut off: "1a;x=y" gives 26, and 28 bytes are
			// copied with the CR LF.
			size = Long.parseLong((extension < 0 ? sizeLine : sizeLine.substring(0, extension)).trim(), 16);
			// the chunk data and its CR LF
			copy(in, out, size > 0 ? size + 2 : 0);
		} while (size > 0);
		String line;
		do {
			// After the zero-size chunk, trailer lines are copied up to and including the empty
			// line that ends the body.
			if ((line = readLine(in)) == null) {
				throw new EOFException("Chunked request body ended early");
			}
			out.write((line + "\r\n").getBytes(ISO_8859_1));
		} while (line.length() > 0);
	}
}
