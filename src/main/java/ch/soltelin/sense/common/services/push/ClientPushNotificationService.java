package ch.soltelin.sense.common.services.push;

/**
 * Push service of the application server: records the device's push registration id for the
 * session's user.
 */
public interface ClientPushNotificationService {

	void register(String registrationId);

}
