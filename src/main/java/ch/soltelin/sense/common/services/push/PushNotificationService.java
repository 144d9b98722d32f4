/*
 * Declares how pushes reach devices: a device handle is registered with its platform, and messages
 * go to one session, one user within a domain, every user, or every user of chosen domains.
 */
package ch.soltelin.sense.common.services.push;

import java.util.Collection;

import unnamed.IdentityPrincipal;
import unnamed.SubjectPrincipal;

/**
 * Defines a service able to send push notifications to Sense user devices.
 */
public interface PushNotificationService {

    /**
     * Action passed to actionOnUser and actionOnUsers together with a message.
     */
    public enum UserAction {
        CLOSE_SESSION,
        WIPE_DATA,
        UPDATE_SECURITY_SETTINGS;
    }

    void registerDevice(String handle, String platform);

    void notifySession(String sessionId, String message);

    void notifyUser(IdentityPrincipal user, SubjectPrincipal domain, String message);

    void notifyAllUsers(String message);

    void notifyAllUsersInDomains(String message, Collection<SubjectPrincipal> domains);

    void actionOnUser(IdentityPrincipal user, SubjectPrincipal domain, UserAction action, String message);

    /**
     * Applies one action and message to several users who all share a single domain.
     */
    void actionOnUsers(Collection<IdentityPrincipal> users, SubjectPrincipal domain, UserAction action, String message);
}
