package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Transport handler for the security service which wraps the request and response streams.
 */
public abstract class SecureServiceConnection extends TransportUrlHandler {
	
	private String id;
	
	/**
	 * Constructor
	 * @param id
	 * @throws IOException
	 */
	public SecureServiceConnection(String id) throws IOException {
		
		this.id = id;
	}

	@Override
	protected OutputStream getRequestStream() throws IOException {
		
		return new SenseRequestOutputStream(super.getRequestStream(), id, false);
	}

	@Override
	protected InputStream getResponseStream() throws IOException {

		return new SenseRequestInputStream(super.getResponseStream());
	}
	
	@Override
	protected String getApplicationName() {
		
		return "SecurityService";
	}

	/**
	 * Name of the remote method, the service of the transport envelope
	 */
	protected abstract String getMethodName();

	@Override
	protected String getServiceName() {

		return getMethodName();
	}
}
