package ch.soltelin.sense.common.services;

import java.security.Principal;

/**
 * The password comes as a char array, so callers can overwrite it afterwards.
 */
public interface AuthenticationService {
	
	/**
	 * Check the authentication of the user
	 * @param principal Provide UserIdentity
	 * @param credentials Provide password
	 * @return true if the user is authenticated
	 */
	boolean authenticate(Principal principal, char[] credentials);
}
