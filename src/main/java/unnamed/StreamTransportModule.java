/*
 * Extends TransportModule with a call that supplies the raw input and output streams and a finish
 * call that ends the exchange.
 */
package unnamed;

import ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Deprecated
public interface StreamTransportModule extends TransportModule {

	@Deprecated
	void setStreams(InputStream inputStream, OutputStream outputStream) throws IOException;
	
	@Deprecated
	void finish() throws IOException;
	
}
