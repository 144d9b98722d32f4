/*
 * Keeps a process-wide registry that maps each bound Android Context to its own SenseClient, and
 * declares the callback interfaces through which a caller opens sessions and receives session
 * services. Every bind overload funnels into the four-argument version. That version starts the
 * session service when the first context is registered. unbind disconnects a context's client,
 * drops it, and stops the service once the registry is empty. bind and unbind are static
 * synchronized, so registry changes and the start/stop decisions are serialized on the class lock.
 * Separately, testServerReachability builds a one-off client from a properties set, read from the
 * app assets or passed in, and asks it to probe the configured servers.
 */
package ch.soltelin.sense.android.core.service;

import android.content.Context;

import ch.soltelin.sense.android.core.keychain.AndroidKeychain;
import ch.soltelin.sense.android.core.push.SenseNotificationListener;
import ch.soltelin.sense.android.core.service.context.SenseContext;
import ch.soltelin.sense.client.api.SessionStatusListener;
import ch.soltelin.sense.client.proxy.ProxyConfig;
import ch.soltelin.sense.common.model.SessionContext;
import ch.soltelin.sense.sdk.SenseConnectionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.PushSenseClient;
import unnamed.SenseClient;

public class Sense {

    /**
     * Shared by every bind and unbind call and guarded only by the class lock those methods hold.
     * Keys are compared with Context.equals, so unbind must receive the same context that was
     * bound.
     */
    private static Map<Context, SenseClient> contextBindings = new HashMap<>();
    private final static Logger logger = LoggerFactory.getLogger(Sense.class);

    public interface SessionService {

        /**
         * The three option flags are distinct bits, so they can be combined with bitwise OR for
         * the sessionOptions argument of openSession; for example, FLAG_SKIP_UPDATE |
         * FLAG_OFFLINE_MODE gives 0x5.
         */
        int FLAG_SKIP_UPDATE = 0x1;
        int FLAG_SKIP_STORAGE_KEY_RENEWAL = 0x2;
        int FLAG_OFFLINE_MODE = 0x4;

        /**
         * Open a session
         */
        void openSession(String userName, char[] password, SenseSessionEstablishmentListener listener);

        /**
         * Open a session with options to skip the update, skip the storage key renewal or use offline mode
         */
        void openSession(String userName, char[] password, SenseSessionEstablishmentListener listener, int sessionOptions);

        /**
         * Complete an enrollment and open a session
         */
        void enrollUser(String userName, char[] oldPassword, char[] newPassword, SenseSessionEstablishmentListener listener);

        /**
         * Change the password
         */
        void changeEnterprisePassword(String userName, char[] oldPassword, char[] newPassword, SenseSessionEstablishmentListener listener);

        /**
         * Return the list of username enrolled in the device
         * @return the list of enrolled users or an empty list
         */
        List<String> getEnrolledUsers();

        /**
         * Close a session
         */
        void closeSession();

        /**
         * Check if the session is valid
         */
        boolean isSessionValid();

        /**
         * Check if the session is locked
         */
        boolean isSessionLocked();

        /**
         * Check if the session is offline
         */
        boolean isSessionOffline();
    }

    public interface SenseServices {
        SenseContext getSenseContext();
        SessionContext getSessionContext();
        SenseConnectionFactory getSenseConnectionFactory();
        void addSessionStatusListener(SessionStatusListener l);
        ProxyConfig getProxyConfig();
        boolean isOffline();
    }

    public interface SessionServiceLifecycleListener {
        void onServiceConnected(SessionService service);
        void onServiceDisconnected();
    }

    public interface SenseSessionEstablishmentListener {
        void onLoginSuccessful(SenseServices senseServices);
        void onLoginFailed(Throwable throwable);
        void onUpdateAvailable(String newApplicationId);
    }

    /**
     * Only static members are used, and the private constructor prevents instances.
     */
    private Sense() {
    }

    /**
     * Just bind the context
     * @param context
     */
    public static synchronized void bind(Context context) {
        // Passes null for the lifecycle listener, the notification listener and the configuration.
        bind(context, null, null, null);
    }

    public static synchronized void bind(Context context, SessionServiceLifecycleListener lifecycleListener) {
        bind(context, lifecycleListener, null);
    }

    public static synchronized void bind(Context context, SessionServiceLifecycleListener lifecycleListener, SenseNotificationListener notificationListener) {
        bind(context, lifecycleListener, notificationListener, null);
    }

    public static synchronized void bind(Context context, SessionServiceLifecycleListener lifecycleListener, SenseNotificationListener notificationListener, final Properties senseConfig) {
        // Checked before the new entry is added, so the service is started only for the first
        // bound context and later binds reuse it.
        if(contextBindings.isEmpty()) {
            context.startService(SenseSessionService.createIntent(context));
        }
        // A context may be bound only once. A second bind with an equal context throws
        // IllegalStateException and leaves the existing client in place. The detailed message is
        // only logged, while the thrown one stays generic.
        if(!contextBindings.containsKey(context)) {
            logger.info("Binding Context \"{}\"...", context);
            contextBindings.put(context, new SenseClient(context, lifecycleListener, notificationListener, senseConfig));
        } else {
            final String errorMessage = "Context \"" + context + "\" already bound !";
            logger.error(errorMessage);
            throw new IllegalStateException("Context already bound");
        }
    }

    public static synchronized void unbind(Context context) {
        logger.info("Removing binding for Context \"{}\"...", context);
        // An unknown context throws, so each unbind must pair with exactly one earlier bind.
        if(contextBindings.containsKey(context)) {
            // The client is disconnected before its entry is removed, so no client stays connected
            // after it leaves the registry.
            contextBindings.get(context).disconnect();
            contextBindings.remove(context);
            // The service is stopped only when the last context leaves, mirroring the start in
            // bind; the stop intent is built from the context being unbound.
            if(contextBindings.isEmpty()) {
                context.stopService(SenseSessionService.createIntent(context));
            }
        } else {
            throw new IllegalStateException("Context " + context + " not found. You must provide the same context that bound the SDK");
        }
    }

    /**
     * Utility method to test the reachability of the SENSE servers.
     * This method will open the sense-config.properties file to retrieve the parameters
     * @param context The Android context running this service
     */
    public static void testServerReachability(final Context context) throws IOException {

        final Properties senseConfig = new Properties();
        try {
            // Reads sense-config.properties from the app's assets. Try-with-resources closes the
            // stream even if load fails, and any IOException is logged and rethrown unchanged.
            try (InputStream in = context.getAssets().open("sense-config.properties")) {
                senseConfig.load(in);
            }
        } catch (IOException e) {
            logger.error("Sense configuration file is not found or invalid");
            throw e;
        }

        testServerReachability(context, senseConfig);
    }

    /**
     * Utility method to test the reachability of the SENSE servers.
     * @param context The Android context running this service
     * @param senseConfig A properties object containing the testing parameters.
     */
    public static void testServerReachability(final Context context, final Properties senseConfig) throws IOException {

        HashMap<String, String> headers = new HashMap<>();
        // The User-Agent header is sent only when the property is present and non-empty; otherwise
        // the header map stays empty.
        if(senseConfig.containsKey("user-agent") && !senseConfig.getProperty("user-agent").isEmpty()) {
            headers.put("User-Agent", senseConfig.getProperty("user-agent"));
        }

        boolean bypassSslVerification = false;
        if(senseConfig.containsKey("bypass-ssl-verification")) {
            // Boolean.valueOf yields true only for the text "true", ignoring case; any other
            // value, for example "yes", gives false.
            bypassSslVerification = Boolean.valueOf(senseConfig.getProperty("bypass-ssl-verification", "false"));
        }

        URL senseSecServerUrl = null;
        // Both server URLs are required. A missing key throws IllegalArgumentException, and a
        // malformed value makes new URL throw MalformedURLException, which is an IOException.
        if(senseConfig.containsKey("sec-server-url")) {
            senseSecServerUrl = new URL(senseConfig.getProperty("sec-server-url"));
        } else {
            throw new IllegalArgumentException("'sec-server-url' property is missing");
        }

        URL senseAppServerUrl = null;
        if(senseConfig.containsKey("app-server-url")) {
            senseAppServerUrl = new URL(senseConfig.getProperty("app-server-url"));
        } else {
            throw new IllegalArgumentException("'app-server-url' property is missing");
        }

        // Creates a throwaway client used only for this probe. Its first and last constructor
        // arguments are null, and its keychain is built from the given context.
        PushSenseClient client = new PushSenseClient(
                null, senseSecServerUrl, senseAppServerUrl, new AndroidKeychain(context), context, headers, bypassSslVerification, null);

        client.testServerReachability();
    }

}
