/*
 * Keeps a static registry of Android contexts, each bound to its own SenseClient, and declares the
 * callback and service interfaces a business application uses with SENSE Core. bind creates and
 * registers a client per context and rejects a context that is already present. unbind disconnects
 * that client and removes it. Neither method starts or stops a service. Both are static
 * synchronized and share the one map.
 */
package ch.soltelin.sense.android.core.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextWatcher;
import android.view.View;

import ch.soltelin.sense.android.core.push.SenseNotificationListener;
import ch.soltelin.sense.android.core.service.context.SenseContext;
import ch.soltelin.sense.client.proxy.ProxyConfig;
import ch.soltelin.sense.sdk.SenseConnectionFactory;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.SenseClient;

public class SenseCore {

    /**
     * This map is separate from the one in Sense, so a context bound there is not seen here. Keys
     * are compared with Context.equals.
     */
    private static Map<Context, SenseClient> contextBindings = new HashMap<>();
    private final static Logger logger = LoggerFactory.getLogger(SenseCore.class);

    public interface SenseServiceResultListener  {
        void onServiceResult(int requestCode, int resultCode, Intent intent);
    }

    public interface SenseActivityResultListener  {
        void onActivityResult(int requestCode, int resultCode, Intent intent);
    }

    public interface SenseCoreBusinessService  {
        public void startActivityForResult(Intent intent, int requestCode);
        public void startServiceForResult(Intent intent, int requestCode);
        public boolean isServiceAvailable(String serviceAction);
        public void setResult(int resultCode, Intent resultIntent);
        public void setResult(int resultCode, Intent requestIntent, Intent resultIntent);
    }

    public interface SenseCoreServices {
        SenseCoreUserInterface getCoreUserInterface();
        SenseContext getSenseContext();
        SenseConnectionFactory getSenseConnectionFactory();
        SenseCoreBusinessService getSenseCoreBusinessService();
        ProxyConfig getProxyConfig();
        boolean isOffline();
    }

    public interface SenseCoreLifecycleListener {
        void onStart(SenseCoreServices senseCoreServices);
    }

    /**
     * Combines text-change and touch callbacks with showMenu, so one object can serve as both a
     * TextWatcher and a View.OnTouchListener.
     */
    public interface SenseCoreUserInterface extends TextWatcher, View.OnTouchListener {
        void showMenu();
    }

    public interface SenseCoreConnectivityState {
        /**
         * This broadcast message is send when there are some changes in the connectivity
         */
        public static final String ACTION_SENSE_CONNECTIVITY_CHANGE = "ch.soltelin.sense.android.ACTION_SENSE_CONNECTIVITY_CHANGE";

        /**
         * This extra value indicates that there is no connectivity to the SENSE security server
         */
        public static final String EXTRA_NO_SENSE_CONNECTIVITY = "ch.soltelin.sense.android.EXTRA_NO_SENSE_CONNECTIVITY";
    }

    private SenseCore() {
    }

    public static synchronized void bind(Context context, SenseCoreLifecycleListener senseCoreLifecycleListener) {
        // Delegates with a null notification listener.
        bind(context, senseCoreLifecycleListener, null);
    }

    public static synchronized void bind(Context context, SenseCoreLifecycleListener senseLifecycleListener, SenseNotificationListener pushListener) {
        // A second bind of an equal context throws IllegalStateException and keeps the first
        // client.
        if(!contextBindings.containsKey(context)) {
            logger.info("Binding Context \"{}\"...", context);
            SenseClient client = new SenseClient(context, senseLifecycleListener, pushListener);
            contextBindings.put(context, client);
        } else {
            final String errorMessage = "Context \"" + context + "\" already bound !";
            logger.error(errorMessage);
            throw new IllegalStateException("Context already bound");
        }
    }

    public static synchronized void unbind(Context context) {
        logger.info("Removing binding for Context \"{}\"...", context);
        if(contextBindings.containsKey(context)) {
            // Disconnects the client before dropping it. An unknown context throws instead, so
            // each call must pair with an earlier bind.
            contextBindings.get(context).disconnect();
            contextBindings.remove(context);
        } else {
            throw new IllegalStateException("Context " + context + " not found. You must provide the same context that bound the SDK");
        }
    }

}
