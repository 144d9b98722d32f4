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
	protected OutputStream getOutputStream2() throws IOException {
		
		return new SenseRequestOutputStream(super.getOutputStream2(), id, false);
	}

	@Override
	protected InputStream getInputStream2() throws IOException {

		return new SenseRequestInputStream(super.getInputStream2());
	}
	
	@Override
	protected String getUserName() {
		
		return "SecurityService";
	}
}
