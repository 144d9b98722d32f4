/*
 * Runs one request/response exchange over a URLConnection. Arguments are written with their types
 * inside an envelope naming the application and service, the start of the response is checked for
 * a one-byte error code, and results are read back by type and handed to onRequest. The raw
 * streams are stored in two fields just before getRequestStream and getResponseStream return them,
 * which lets subclasses wrap them. Each exchange overwrites those fields, so one instance handles
 * one exchange at a time.
 */
package unnamed;

import ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule;
import ch.soltelin.sense.common.enums.AccessDeniedReason;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;
import ch.soltelin.sense.common.transport.tools.TransportUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URLStreamHandler that writes typed arguments to the request stream and reads
 * typed results from the response stream.
 * <p> Subclasses may wrap the request and response streams.
 */
public abstract class TransportUrlHandler extends URLStreamHandler {

	private OutputStream outputStream;

    /**
     * A pushback capacity of 2 matches the two bytes checkStatusCode reads and may push back.
     */
    private PushbackInputStream inputStream;

	/**
	 * Application name of the transport envelope
	 */
	protected abstract String getApplicationName();
	
	/**
	 * Service name of the transport envelope
	 */
	protected abstract String getServiceName();
	
	/**
	 * Input parameters for request, may be null
	 */
	protected Object[] getArguments() {
		return null;
	}

	/**
	 * Types for the input parameters, may be null
	 */
	protected Type[] getArgumentTypes() {
		return null;
	}

	/**
	 * Types for the return values, may be null
	 */
	protected Type[] getReturnTypes() {
		return null;
	}

	/**
	 * The return values from the response
	 * @param result
	 */
	protected void onRequest(Object[] result) throws AccessDeniedException, SessionException, AuthenticationException, ServerException, AccountLockedException {
		// default implementation does nothing
	}

	/**
	 * Stream the request is written to; subclasses may wrap it
	 * @throws IOException 
	 */
	protected OutputStream getRequestStream() throws IOException {
		return outputStream;
	}
	
	/**
	 * Stream the response is read from; subclasses may wrap it
	 * @throws IOException 
	 */
	protected InputStream getResponseStream() throws IOException {
		return inputStream;
	}
	
	/**
	 * The returned connection opens the real one on first stream access. Input is status-checked
	 * and wrapped in TransportInputStream, and output in TransportOutputStream with the envelope
	 * names.
	 */
	@Override
	public final URLConnection openConnection(URL url) throws IOException {
		return new URLConnection(url) {

			private URLConnection delegate;

			@Override
			public synchronized void connect() throws IOException {
				// Repeated connect calls keep the first delegate.
				if (connected) {
					return;
				}
				delegate = url.openConnection();
				delegate.setDoOutput(true);
				delegate.setDoInput(true);
				delegate.setUseCaches(false);
				connected = true;
			}
			
			@Override
			public InputStream getInputStream() throws IOException {
				if (!connected) {
					connect();
				}
				inputStream = new PushbackInputStream(delegate.getInputStream(), 2);
				try {
					// getInputStream may only throw IOException, so the error-code exceptions
					// arrive wrapped in one.
					checkStatusCode(inputStream);
				} catch (Exception e) {
					throw new IOException(e);
				}
				return new TransportInputStream(getResponseStream());
			}
			
			@Override
			public OutputStream getOutputStream() throws IOException {
				if (!connected) {
					connect();
				}
				outputStream = delegate.getOutputStream();
				return new TransportOutputStream(getRequestStream(), getApplicationName(), getServiceName());
			}
		};
	}
	
	
	/**
	 * Runs the service request on the connection.
	 * Will take care of any type conversion as necessary. 
	 */
	public final void invoke(URLConnection connection) throws IOException, AccessDeniedException, SessionException, AuthenticationException, ServerException, AccountLockedException {
		// Must be set before getRequestStream runs, since that getter returns it. The request is
		// closed before the response is opened, and the buffer is finished even if reading or
		// onRequest throws.
		outputStream = connection.getOutputStream();
		writeArguments(getRequestStream(), getApplicationName(), getServiceName());
		outputStream.flush();
		outputStream.close();
		
		inputStream = new PushbackInputStream(connection.getInputStream(), 2);
		
		checkStatusCode(inputStream);
		
		StreamTransportModule responseBuffer = createResponseBuffer();
		try {
			Object[] result = readResults(getReturnTypes(), responseBuffer);
			onRequest(result);
		} finally {
			responseBuffer.finish();
		}
	}
	
	/**
	 * An IOException caused by an AuthenticationException is rethrown as that
	 * AuthenticationException; other I/O errors pass unchanged.
	 */
	private StreamTransportModule createResponseBuffer() throws AuthenticationException, IOException {
		TransportInputStream transportInputStream;
		try {
			transportInputStream = new TransportInputStream(getResponseStream());
		} catch (IOException e) {
			Throwable cause = e.getCause();
			if (cause instanceof AuthenticationException) {
				throw (AuthenticationException) cause;
			}
			// other I/O errors are rethrown as they are
			throw e;
		}
		StreamTransportModule responseBuffer = new DelegatingTransport();
		responseBuffer.setStreams(
				transportInputStream,
				new ByteCaptureStream()
		);
		return responseBuffer;
	}
	
	private void writeArguments(OutputStream requestStream, String application, String service) throws IOException {
		OutputStream transportOutput = new TransportOutputStream(requestStream, application, service);
		Object[] arguments = getArguments();
		Type[] argumentTypes = getArgumentTypes();
		// With null arguments or types nothing goes inside the envelope, but the envelope stream
		// is still closed below.
		if (arguments != null && argumentTypes != null) {
			StreamTransportModule requestBuffer = new DelegatingTransport();
			try {
				requestBuffer.setStreams(
						null,
						transportOutput
				);

				// Loops over the types, so the arguments must have at least as many entries,
				// matched by index.
				for (int i = 0; i < argumentTypes.length; i++) {
					TransportUtils.write(requestBuffer, arguments[i], argumentTypes[i]);
				}
				requestBuffer.finish();
			} catch (IOException ex) {
				throw new RuntimeException("Error writing to request ITransport buffer", ex);
			}
		}
		transportOutput.close();
	}

	private void checkStatusCode(PushbackInputStream inputStream) throws IOException, SessionException, AuthenticationException, ServerException, AccountLockedException, AccessDeniedException {
		int firstByte = inputStream.read();
		int secondByte = inputStream.read();

		// A response that ends after one byte is an error code: a single byte 3 throws
		// AuthenticationException. An unlisted byte or an empty stream throws
		// IllegalArgumentException.
		if (secondByte == -1) {
			switch (firstByte) {
			case 1:
				throw new ServerException("Server exception");
			case 2:
				throw new SessionException("Session exception");
			case 3:
				throw new AuthenticationException("Authentication exception");
			case 4:
				throw new AccountLockedException("Account locked exception");
			case 5:
				throw new AccessDeniedException(AccessDeniedReason.NO_REASON);
			default:
				throw new IllegalArgumentException("Server response unknown!");
			}
		} else {
			// Pushing back in reverse order restores the original byte order for the readers.
			inputStream.unread(secondByte);
			inputStream.unread(firstByte);
		}
	}
	
	protected Object[] readResults(Type[] resultTypes, TransportModule responseBuffer) throws AuthenticationException, IOException {
		if (resultTypes == null) {
			// With no declared types, exactly one Void value is read.
			resultTypes = new Class[] {Void.class};
		}
		Object[] result = new Object[resultTypes.length];
		for (int i = 0; i < resultTypes.length; i++) {
			result[i] = TransportUtils.read(responseBuffer, resultTypes[i]);
		}
		return result;
	}
}
