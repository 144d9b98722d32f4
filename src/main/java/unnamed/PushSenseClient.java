/*
 * Extends the keychain-based client so that opening or enrolling a session also registers the
 * device for Google Cloud Messaging push. Once the session exists, registerForPush checks the
 * sender id, the server's push setting and Google Play services. It then gets a registration id
 * from GCM and sends it to the server's push service over a connection bound to the new session.
 * The id is stored in the Android keychain only after that call returns. IOException and
 * UndeclaredThrowableException during registration are logged rather than thrown, so the session
 * is still returned.
 */
package unnamed;

import android.content.Context;

import ch.soltelin.sense.android.core.keychain.AndroidKeychain;
import ch.soltelin.sense.client.api.SenseSession;
import ch.soltelin.sense.client.exception.UserAlreadyEnrolledException;
import ch.soltelin.sense.client.exception.UserDisenrolledException;
import ch.soltelin.sense.client.keychain.SenseKeychain;
import ch.soltelin.sense.common.model.DeviceInformation;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.services.push.ClientPushNotificationService;
import ch.soltelin.sense.common.transport.remoting.MethodNameSenseConnectionTransportInvocationHandler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushSenseClient extends KeychainSessionService {

    private static final Logger logger = LoggerFactory.getLogger(PushSenseClient.class);

    private Context context;
    /**
     * Null or empty turns push registration off; canRegisterPush checks it first.
     */
    private String senderId = null;
    /**
     * The same object as the keychain passed to the superclass, kept with its Android type so the
     * registration id can be stored.
     */
    private AndroidKeychain androidKeychain;

    public PushSenseClient(String clientId,
                           URL secServerUrl,
                           URL appServerUrl,
                           AndroidKeychain keychain,
                           Context context,
                           Map<String, String> additionalHeaders,
                           boolean bypassSslVerification,
                           String senderId) {

        super(clientId, secServerUrl, appServerUrl, keychain, bypassSslVerification, additionalHeaders);
        this.context = context;
        androidKeychain = keychain;
        this.senderId = senderId;
    }

    @Override
    public SenseSession openSession(String userId, char[] password, Collection<DeviceInformation> deviceInformations) throws AuthenticationException, IOException, ServerException, AccountLockedException, UserDisenrolledException, AccessDeniedException {
        ActiveSession session = (ActiveSession) super.openSession(userId, password, deviceInformations);
        registerForPush(session);
        return session;
    }

    @Override
    public SenseSession enrollUser(String userId, char[] supervisorPassword, char[] userPassword, Collection<DeviceInformation> deviceInformations) throws AuthenticationException, IOException, ServerException, AccountLockedException, AccessDeniedException, UserAlreadyEnrolledException, UserDisenrolledException {
        ActiveSession session = (ActiveSession) super.enrollUser(userId, supervisorPassword, userPassword, deviceInformations);
        registerForPush(session);
        return session;
    }

    /**
     * Runs after the session is open, because the push proxy's connection factory is built from
     * this session.
     */
    private void registerForPush(ActiveSession session) {
        if(canRegisterPush(session)) {
            try {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                // GoogleCloudMessaging.register is a blocking network call, so openSession and
                // enrollUser wait until it returns.
                String registrationId = gcm.register(senderId);
                // A dynamic proxy hands each ClientPushNotificationService call to
                // MethodNameSenseConnectionTransportInvocationHandler, which uses a connection
                // factory for the push service bound to this session.
                ClientPushNotificationService proxy = (ClientPushNotificationService) Proxy.newProxyInstance(ClientPushNotificationService.class.getClassLoader(),
                        new Class[]{ClientPushNotificationService.class},
                        new MethodNameSenseConnectionTransportInvocationHandler(getSenseConnectionFactory("ch.soltelin.sense.services.push", session)));
                try {
                    proxy.register(registrationId);
                    this.androidKeychain.setPushRegistrationId(registrationId);
                } catch (UndeclaredThrowableException ex) {
                    logger.error("Could not register token to the Sense server");
                }
            } catch (IOException ex) {
                logger.error("Cannot register for push",ex);
            }
        }
    }

    /**
     * The checks run in order, and the first one that fails logs why and returns false. Google
     * Play services are queried only when a sender id exists and the server enables push.
     */
    private boolean canRegisterPush(ActiveSession session) {
        if(senderId == null || senderId.isEmpty()) {
            logger.warn("Push is not properly configured, registration will not be done.");
            return false;
        }

        if(!session.getContext().isPushNotificationsEnabled()) {
            logger.info("Push notifications are disabled by server config.");
            return false;
        }

        int errCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if(errCode != ConnectionResult.SUCCESS) {
            logger.info("Google Play services connection failed. Result code: {}", errCode);
            return false;
        }

        return true;
    }

    @Override
    protected ActiveSession createSession(byte[] sessionKey, String sessionId, SenseKeychain keychain) {
        // Sessions made by this factory method are AlarmSessions tied to the client's Context, so
        // their timers use AlarmManager and broadcasts.
        return new AlarmSession(sessionKey, sessionId, keychain, context);
    }
}
