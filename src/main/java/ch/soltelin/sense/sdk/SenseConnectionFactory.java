package ch.soltelin.sense.sdk;

import java.io.IOException;

/**
 * Opens connections to the services of one application.
 */
public interface SenseConnectionFactory {

	SenseConnection openConnection(String service) throws IOException;
}
