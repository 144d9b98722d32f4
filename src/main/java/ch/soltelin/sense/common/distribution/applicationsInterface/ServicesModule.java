package ch.soltelin.sense.common.distribution.applicationsInterface;

/**
 * Server facilities handed to an ApplicationMobile through init; users are named by login, and the
 * user list may fail with any checked Exception.
 */
public interface ServicesModule {

	/**
	 * Send a push notification to a user's device with a given title and a
	 * given content.
	 * 
	 * @param login
	 *            the login of the user on the mobile device identity domain
	 * @param userDomainId
	 *            the user's domain this device is registered with
	 * @param title
	 *            the notification title
	 * @param payload
	 *            the notification content
	 */
	public void sendPushEvent(String login, String userDomainId, String title,
			String payload);

	@Deprecated
	public void addStoreFile(String storeType, String storeName,
			String description, boolean encrypted, boolean flag, byte[] bytes)
			throws Exception;

	/**
	 * Return the list of user's logins currently connected on this server
	 * 
	 * @return the list of user logins
	 */
	public String[] getConnectedUserList() throws Exception;

}
