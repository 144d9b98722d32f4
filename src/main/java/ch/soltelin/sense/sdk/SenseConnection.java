package ch.soltelin.sense.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection to a business service: the request is written to the output stream, the answer is
 * read from the input stream.
 */
public interface SenseConnection {

	OutputStream getOutputStream() throws IOException;

	InputStream getInputStream() throws IOException;
}
