package ch.soltelin.sense.common.distribution.applicationsInterface;

import javax.security.auth.Subject;

/**
 * Session of the connected user, handed to ApplicationMobile.init together with the other modules.
 */
public interface SessionModule {

	/**
	 * Return the user ident, which is prefixed with the company's domain
	 */
	String getUserLogin();

	/**
	 * Return the user's domain which is the domain of the user in the
	 * <b>company's</b> backend.
	 */
	String getUserDomain();

	/**
	 * Return the mobile domain login which is composed with the company's
	 * domain and the user's login
	 * 
	 * @return the connected user login on the mobile domain
	 */
	String getMobileUserLogin();

	@Deprecated
	String getUserPassword();


	/**
	 * Standard JAAS subject of this session, holding its principals and credentials.
	 */
	Subject getSubject();


	/**
	 * Tell if this session has been connected anytime using the stealth mode
	 * 
	 * @return true if the stealth mode was enabled anytime
	 */
	public boolean isStealthSession();

}
