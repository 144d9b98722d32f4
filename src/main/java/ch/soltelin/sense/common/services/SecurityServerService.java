/*
 * Loads a session from a callback URL and a parameter map, returning a serializable LoadedSession
 * or throwing SessionException or ServerException; SERVICE_NAME holds the service name.
 */
package ch.soltelin.sense.common.services;

import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;

import java.io.Serializable;
import java.util.Map;

public interface SecurityServerService {

	String SERVICE_NAME = "SecServerService";

	LoadedSession loadSession(String callbackUrl, Map<String, Object> parameters)
			throws SessionException, ServerException;
	
	static class LoadedSession implements Serializable {
		
	}
}
