/*
 * Connects a host Activity or Service to a core package's services in one of two modes. The first
 * constructor binds a remote core service and hands a CoreServices view to a
 * SenseCoreLifecycleListener. The second binds a local session service and hands it to a
 * SessionServiceLifecycleListener. Both modes mark activity windows FLAG_SECURE, resolve the
 * application reference used for push action names and private data folders, load the database
 * native libraries once per process, and copy per-user folders. Every broadcast receiver they
 * register is tracked in receivers, so disconnect() can unbind, unregister and then notify the
 * listener or end the host component.
 */
package unnamed;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import ch.soltelin.sense.android.core.keychain.AndroidKeychain;
import ch.soltelin.sense.android.core.push.SenseNotification;
import ch.soltelin.sense.android.core.push.SenseNotificationListener;
import ch.soltelin.sense.android.core.service.Sense;
import ch.soltelin.sense.android.core.service.SenseCore;
import ch.soltelin.sense.android.core.service.SenseRemoteBusinessActivityRequest;
import ch.soltelin.sense.android.core.service.SenseSessionService;
import ch.soltelin.sense.android.core.service.context.SenseContext;
import ch.soltelin.sense.android.core.service.remote.AndroidParcelableSession;
import ch.soltelin.sense.android.core.service.remote.BusinessServiceInfo;
import ch.soltelin.sense.android.core.service.remote.SenseCoreService;
import ch.soltelin.sense.client.proxy.ProxyConfig;
import ch.soltelin.sense.common.server.exception.SessionException;
import ch.soltelin.sense.sdk.SenseConnection;
import ch.soltelin.sense.sdk.SenseConnectionFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SenseClient {

    private static Logger log = LoggerFactory.getLogger(SenseClient.class);
    /**
     * Shared by every instance in the process and by both library loaders. Whichever loader runs
     * first sets it, and later calls to either loader then do nothing.
     */
    private static boolean libsLoaded = false;
    private Context context;
    /**
     * Assigned only in coreConnection.onServiceConnected, so it stays null until the asynchronous
     * bind completes and again after disconnect(); the inner classes read it on each call.
     */
    private SenseCoreService coreService = null;
    private SenseSessionService sessionService = null;
    private SenseCore.SenseCoreLifecycleListener coreListener;
    private Sense.SessionServiceLifecycleListener sessionListener;
    /**
     * Comes from manifest meta-data or from sense-config.properties. It suffixes the push
     * broadcast action, is passed into SenseContext and SenseHttpConnection, and names the private
     * folder that receives copied user data.
     */
    private String applicationRef;
    private Properties properties;
    /**
     * Holds every receiver this instance registered, so disconnect() can unregister them. One-shot
     * business response receivers remove themselves after their single delivery.
     */
    private List<BroadcastReceiver> receivers = new ArrayList<>();

    /**
     * Core mode: coreListener.onStart is called later, from coreConnection, not from this
     * constructor.
     */
    public SenseClient(Context context, SenseCore.SenseCoreLifecycleListener coreListener, SenseNotificationListener senseNotificationListener) {

        this.context = context;
        this.coreListener = coreListener;

        if (context instanceof Activity) {
            final Window window = ((Activity) context).getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Flags of 0 omit BIND_AUTO_CREATE, so the connection callback arrives only while the core
        // service is already running.
        context.bindService(PackageChecker.coreIntent(context), coreConnection, 0);
        // Manifest meta-data wins; the properties asset is read only when meta-data yields null,
        // and loadConfig throws if that also fails, so applicationRef is non-null afterwards.
        resolveApplicationRef();
        if (applicationRef == null) {
            loadConfig();
        }
        if (senseNotificationListener != null) {
            // self is false here, so senders must hold the core package's C2D_MESSAGE permission.
            this.registerPushListener(senseNotificationListener, false);
        }

        // Throws IllegalStateException when no package sharing this uid is accepted as a core
        // package.
        loadNativeLibs(context);
        if (!PackageChecker.isSenseCorePackage(context, context.getPackageName())) {
            synchronized (this) {
                // The keychain is read from the core package found among packages sharing this
                // uid.
                copyUserData(findCorePackage(context));
            }
        }
    }

    /**
     * Session mode: binds the in-process session service and passes the given properties to it
     * once connected.
     */
    public SenseClient(final Context context, final Sense.SessionServiceLifecycleListener sessionListener, SenseNotificationListener senseNotificationListener, Properties properties) {
        this.context = context;
        this.sessionListener = sessionListener;
        this.properties = properties;

        // The licence check only logs. A missing, mismatched or unparsable licence never stops
        // construction.
        try {
            final JSONObject json = LicenceReader.loadLicence(this.context);
            if (json != null) {
                final String identifier = json.getString("androidIdentifier");
                if (log.isDebugEnabled()) {
                    log.debug("Licenced identifier : {}",identifier);
                }
                // A trailing asterisk makes the identifier a prefix. For "com.example.*" the
                // prefix is "com.example.", so "com.example.app" matches but "com.examples" does
                // not; without an asterisk the package name must be equal.
                if (!context.getPackageName().equals(identifier) && !(identifier.endsWith("*") && context.getPackageName().startsWith(identifier.substring(0, identifier.lastIndexOf("*"))))) {
                    log.warn("The licence for Sense Framework is not valid for your application. Please contact the support");
                }

            } else {
                log.warn("The licence for Sense Framework is missing. You are using a trial version");
            }
        } catch (JSONException e) {
            // Reached when the licence JSON is malformed or lacks the "androidIdentifier" key.
            log.warn("The licence for Sense Framework is invalid. Please contact the support");
            if (log.isDebugEnabled()) {

                log.debug("Invalid json",e);
            }
        }

        // When RootDetector.isRooted() returns true the process exits at once, before any service
        // is bound.
        if (RootDetector.isRooted()){
            System.exit(0);
        }
        if (context instanceof Activity) {
            final Window window = ((Activity) context).getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // In this mode applicationRef comes only from the asset file, and callers may not replace
        // it through properties. The check throws before anything is bound or registered.
        if(properties != null && properties.containsKey("application-ref")){
            throw new IllegalArgumentException("Overriding the \"application-ref\" configuration key is not allowed");
        }

        loadConfig();
        context.bindService(SenseSessionService.createIntent(context), sessionConnection, 0);
        if (senseNotificationListener != null) {
            // When the host is not a core package, senders must hold the host's own C2D_MESSAGE
            // permission; otherwise the permission is built from findCorePackage.
            this.registerPushListener(senseNotificationListener, !PackageChecker.isSenseCorePackage(this.context, context.getPackageName()));
        }
        // Unlike core mode, the libraries are loaded by SQLiteDatabase.loadLibs from the host's
        // own context.
        loadDatabaseLibs(context);
        if (!PackageChecker.isSenseCorePackage(context, context.getPackageName())) {
            synchronized (this) {
                // The host's own package name is passed, so the keychain is read through the
                // host's own package context.
                copyUserData(context.getPackageName());
            }
        }
    }

    /**
     * Overwrites applicationRef from the "sense-config.properties" asset. A missing asset becomes
     * IllegalStateException, and a value that StringUtils.isEmpty reports as empty becomes
     * IllegalArgumentException.
     */
    private void loadConfig() {
        try {
            Properties p = new Properties();
            p.load(context.getAssets().open("sense-config.properties"));
            this.applicationRef = p.getProperty("application-ref");
            if (StringUtils.isEmpty(applicationRef)) {
                throw new IllegalArgumentException("\"application-ref\" key is mandatory in sense-config.properties file");
            }
        } catch (IOException e) {
            log.warn("Cannot load sense-config.properties");
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the "application-ref" meta-data of the host's own manifest entry. Only Activity and
     * Service hosts are looked up; any other context falls through to the warning and leaves
     * applicationRef null.
     */
    private void resolveApplicationRef() {
        log.debug("Trying reflect applicationRef");

        try {
            if (context instanceof Activity) {
                final String canonicalName = context.getClass().getCanonicalName();
                log.debug("Activity : {}", canonicalName);
                final Activity activity = (Activity) this.context;
                final ComponentName componentName = activity.getComponentName();
                final ActivityInfo activityInfo = this.context.getPackageManager().getActivityInfo(componentName, PackageManager.GET_META_DATA);
                if (activityInfo.metaData != null) {
                    applicationRef = activityInfo.metaData.getString("application-ref");
                }
                // Returns even when the entry has no meta-data, so no warning is logged and
                // applicationRef stays null for loadConfig to fill.
                return;

            }

            if (context instanceof Service) {
                final ComponentName componentName = new ComponentName(context, context.getClass());
                final ServiceInfo serviceInfo = context.getPackageManager().getServiceInfo(componentName, PackageManager.GET_META_DATA);
                if (serviceInfo.metaData != null) {
                    applicationRef = serviceInfo.metaData.getString("application-ref");
                }
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            log.error("Application " + context.getPackageName() + " not found in android PackageManager", e);
        }

        log.warn("Cannot retrieves the appref from metadata");
    }

    /**
     * Loads the libraries from the core package rather than the host. libsLoaded is set only after
     * all three loads and setICURoot complete, so a failure leaves the flag false.
     */
    private static void loadNativeLibs(Context context) {
        if (!libsLoaded) {
            Context coreContext = null;
            try {
                coreContext = context.createPackageContext(findCorePackage(context), Context.CONTEXT_INCLUDE_CODE);
            } catch (PackageManager.NameNotFoundException e) {
                log.debug("Cannot retrieve Core Context : {} ", e.getStackTrace());
                throw new IllegalStateException("Cannot retrieve Core Context", e);
            }

            final File dir = coreContext.getFilesDir();
            // System.load needs absolute paths; a core dataDir of "/data/data/pkg" gives
            // "/data/data/pkg/lib/libstlport_shared.so" for the first library.
            final String libDir = coreContext.getApplicationInfo().dataDir
                    + File.separator + "lib"
                    + File.separator;
            System.load(libDir + "libstlport_shared.so");
            System.load(libDir + "libsqlcipher_android.so");
            System.load(libDir + "libdatabase_sqlcipher.so");
            SQLiteDatabase.setICURoot(dir.getAbsolutePath());
            libsLoaded = true;
        }
    }

    private static void loadDatabaseLibs(Context context) {
        if (!libsLoaded) {
            SQLiteDatabase.loadLibs(context);
            libsLoaded = true;
        }
    }

    /**
     * self chooses whose C2D_MESSAGE permission a sender must hold: the host's own when true, the
     * core package's when false.
     */
    private void registerPushListener(SenseNotificationListener listener, boolean self) {
        if (applicationRef == null) {
            throw new IllegalStateException("Push notification cannot be used with a non-connected framework.");
        }
        final String permission;
        if (self) {
            permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        } else {
            permission = findCorePackage(context) + ".permission.C2D_MESSAGE";
        }
        final NotificationReceiver notificationReceiver = new NotificationReceiver(listener);
        // The action ends with applicationRef, so "demo" gives
        // "ch.soltelin.sense.android.core.push.notify.demo" and only that application's
        // notifications match.
        final IntentFilter filter = new IntentFilter("ch.soltelin.sense.android.core.push.notify." + applicationRef);
        // Only broadcasters holding the permission can deliver here. A null handler runs onReceive
        // on the main thread.
        context.registerReceiver(notificationReceiver, filter, permission, null);
        receivers.add(notificationReceiver);
    }

    /**
     * Handed to coreListener.onStart. Its three helpers are created once, while the
     * session-dependent getters query coreService again on every call.
     */
    class CoreServices implements SenseCore.SenseCoreServices {

        private SenseCore.SenseCoreUserInterface userInterface;
        private SenseCore.SenseCoreBusinessService businessService;
        private SenseConnectionFactory connectionFactory;

        public CoreServices() {
            userInterface = new UserInterfaceImpl();
            connectionFactory = new ConnectionFactoryImpl();
            businessService = new BusinessServiceImpl();
        }


        @Override
        public SenseCore.SenseCoreUserInterface getCoreUserInterface() {
            return userInterface;
        }

        @Override
        public SenseConnectionFactory getSenseConnectionFactory() {
            return connectionFactory;
        }

        @Override
        public SenseCore.SenseCoreBusinessService getSenseCoreBusinessService() {
            return businessService;
        }

        @Override
        public SenseContext getSenseContext() {
            try {
                // Returns null while unbound or while the core reports no session. Each
                // getSession() is a separate remote call.
                if (coreService == null || coreService.getSession() == null) {
                    return null;
                }
                final AndroidParcelableSession session = coreService.getSession();
                return new SenseContext(context, applicationRef,
                        session.getUsername(), session.getStorageKey(), session.getTempStorageKey());
            } catch (RemoteException e) {
                throw new IllegalStateException("Cannot retrieve the username", e);
            }

        }

        @Override
        public ProxyConfig getProxyConfig() {
            try {
                return coreService == null || coreService.getSession() == null ? null : coreService.getSession().getProxyConfig();
            } catch (RemoteException e) {
                throw new IllegalStateException("Cannot retrieve the proxy configuration", e);
            }
        }

        @Override
        public boolean isOffline() {
            // Offline means there is no proxy configuration or it has no proxy. getProxyConfig()
            // runs twice, each time with its own remote calls.
            return getProxyConfig() == null ? true : (getProxyConfig().getProxy() == null);
        }
    }

    class UserInterfaceImpl implements SenseCore.SenseCoreUserInterface {

        public UserInterfaceImpl() {
        }

        @Override
        public void showMenu() {
            // From an Activity, the core package's launch activity is brought to the front without
            // animation and marked as not started from home. Other hosts ask the core service to
            // show the menu, and a RemoteException is only logged.
            if (context instanceof Activity) {

                final Intent startActivityIntent = context.getPackageManager().getLaunchIntentForPackage(findCorePackage(context));
                startActivityIntent.putExtra("EXTRA_STARTED_FROM_HOME", false);
                startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(startActivityIntent);
            } else {
                try {
                    coreService.showMenu();
                } catch (RemoteException e) {
                    log.warn("Cannot show menu", e);
                }
            }
        }


        public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves the touch event unconsumed.
            return false;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Each text change reports activity to the core service; its failure is logged as a user
         * inactivity timer update.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                coreService.onTouch();
            } catch (RemoteException e) {
                log.warn("Cannot update user inactivity timer", e);
            }
        }

        public void afterTextChanged(Editable s) {
        }
    }

    class ConnectionFactoryImpl implements SenseConnectionFactory {

        private ConnectionFactoryImpl() {
        }

        @Override
        public SenseConnection openConnection(String service) throws IOException {
            try {
                // The session is refreshed through update() before each connection is built on
                // coreService.
                coreService.update();

                return new SenseHttpConnection(applicationRef, service, coreService);
            } catch (RemoteException e) {
                log.error("Cannot load session to open remote connections", e);
                throw new IOException(e);
            } catch(NullPointerException e) {
                log.error("Session service unreachable :", e);
                throw new IOException(new SessionException("Session service unreachable"));
            }
        }
    }

    /**
     * Runs a request and response exchange between apps. The caller broadcasts nothing itself: it
     * sends an explicit intent carrying a token, and the responder's setResult broadcasts the
     * reply on that token.
     */
    class BusinessServiceImpl implements SenseCore.SenseCoreBusinessService {

        private BusinessServiceImpl() {
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {

            final Intent requestIntent = buildRequestIntent(intent, requestCode);
            // The caller's intent flags are copied onto the explicit request intent; the same is
            // done for services below.
            requestIntent.addFlags(intent.getFlags());
            context.startActivity(requestIntent);

        }

        @Override
        public void startServiceForResult(Intent intent, int requestCode) {

            final Intent requestIntent = buildRequestIntent(intent, requestCode);
            requestIntent.addFlags(intent.getFlags());
            context.startService(requestIntent);

        }

        /**
         * Order matters: the host type is validated, a token is created, availability and service
         * info are fetched, and the one-shot reply receiver is registered before the request
         * intent is returned for starting, so the receiver exists before the request goes out.
         */
        private Intent buildRequestIntent(Intent intent, int requestCode) {

            // The host must be an Activity or Service and also implement one of the two result
            // listener interfaces, or IllegalArgumentException is thrown before any receiver is
            // registered.
            if (!(context instanceof Activity) && !(context instanceof Service)) {
                throw new IllegalArgumentException(context.getClass().getName() + " must extends " + Activity.class.getCanonicalName());
            }
            else if (!(context instanceof SenseCore.SenseActivityResultListener) && !(context instanceof SenseCore.SenseServiceResultListener)){
                throw new IllegalArgumentException(context.getClass().getName() + " must implement " + SenseCore.SenseActivityResultListener.class.getCanonicalName()+" or "+SenseCore.SenseServiceResultListener.class.getCanonicalName() );
            }

            // A fresh random token per request doubles as the reply broadcast action, so
            // concurrent requests each reach only their own receiver.
            final String token = UUID.randomUUID().toString();
            final String serviceAction = intent.getAction();

            log.debug("call business service action \"{}\" with token : \"{}\"", serviceAction, token);

            if (!isServiceAvailable(serviceAction)) {
                throw new IllegalStateException("service: " + serviceAction + " not available");
            }

            final BusinessServiceInfo serviceInfo;
            try {
                serviceInfo = coreService.getService(serviceAction);
            } catch (RemoteException e) {
                log.error("Cannot retrieve service", e);
                throw new IllegalStateException("Cannot retrieve service - {}", e);
            }

            final SenseRemoteBusinessActivityRequest request = new SenseRemoteBusinessActivityRequest(token, serviceInfo.getPackageName(), serviceInfo.getClassName(), context.getPackageName(), requestCode);
            final BroadcastReceiver listener = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    log.debug("receive business service action response");
                    final SenseRemoteBusinessActivityRequest request = intent.getParcelableExtra("EXTRA_REQUEST_DATA");
                    // A reply marked as coming from an activity goes to onActivityResult when the
                    // host implements that listener. Every other reply goes to onServiceResult if
                    // implemented; an activity reply to a host that only implements the service
                    // listener ends up there too.
                    if (intent.getBooleanExtra("ch.soltelin.sense.android.core.EXTRA_RESPONSE_FROM_ACTIVITY", false) && SenseClient.this.context instanceof SenseCore.SenseActivityResultListener) {
                        ((SenseCore.SenseActivityResultListener) SenseClient.this.context).onActivityResult(request.getRequestCode(), request.getResultCode(), intent);
                    } else if (SenseClient.this.context instanceof SenseCore.SenseServiceResultListener) {
                        ((SenseCore.SenseServiceResultListener) SenseClient.this.context).onServiceResult(request.getRequestCode(), request.getResultCode(), intent);
                    } else {
                        throw new IllegalStateException(context.getClass().getName() + " must implement " + SenseCore.SenseActivityResultListener.class.getCanonicalName()+" or "+SenseCore.SenseServiceResultListener.class.getCanonicalName() );
                    }
                    // The receiver unregisters after one reply and leaves receivers, so
                    // disconnect() does not unregister it a second time.
                    context.unregisterReceiver(this);
                    receivers.remove(this);
                }
            };
            final IntentFilter filter = new IntentFilter(token);
            // Registered with the inter-service permission, so only senders holding it can deliver
            // the reply.
            context.registerReceiver(listener, filter, interServicePermission(), null);
            receivers.add(listener);


            log.debug("for action : {} sending broadcast and waiting for result with token : {}", serviceAction, token);

            final Intent requestIntent = new Intent(serviceAction);
            // The explicit component comes from the core's BusinessServiceInfo for the action.
            requestIntent.setComponent(new ComponentName(request.getServicePackageName(), request.getServiceClassName()));
            requestIntent.putExtra("EXTRA_REQUEST_DATA", request);
            if (intent != null) {
                // Caller extras are added after EXTRA_REQUEST_DATA, so a caller extra with that
                // same key would replace the request.
                requestIntent.putExtras(intent);
            }

            return requestIntent;

        }

        /**
         * Reports false when unbound or when the remote call fails.
         */
        @Override
        public boolean isServiceAvailable(String action) {
            if (coreService == null) {
                return false;
            }

            try {
                return coreService.isServiceAvailable(action);
            } catch (RemoteException e) {
                log.error("error retrieving business service availability", e);
            }

            return false;
        }

        @Override
        public void setResult(int resultCode, Intent resultIntent) {
            // Casts the context, so this form works only for Activity hosts, replying to the
            // intent that started that activity.
            setResult(resultCode, ((Activity) context).getIntent(), resultIntent);
        }

        /**
         * Responder side: the incoming request parcel gets the result code and is broadcast back
         * on its token action, limited to the caller's package.
         */
        @Override
        public void setResult(int resultCode, Intent requestIntent, Intent resultIntent) {

            final SenseRemoteBusinessActivityRequest request = requestIntent.getParcelableExtra("EXTRA_REQUEST_DATA");
            if (request == null) {
                throw new IllegalArgumentException("Request invalid for action " + requestIntent.getAction() + " please provide the" +
                        " intent that start the service");
            }

            request.setResultCode(resultCode);

            final Intent result = new Intent(request.getToken());
            result.setPackage(request.getCallerPackageName());
            if (resultIntent != null) {
                result.putExtras(resultIntent);
            }
            // Added after the result extras, so the request parcel wins over any same-named result
            // extra.
            result.putExtra("EXTRA_REQUEST_DATA", request);
            // Tells the caller's receiver which listener callback to choose.
            result.putExtra("ch.soltelin.sense.android.core.EXTRA_RESPONSE_FROM_ACTIVITY", context instanceof Activity);


            // Receivers must hold the inter-service permission, matching the permission the
            // caller's reply receiver demands of senders.
            context.sendBroadcast(result, interServicePermission());

            log.debug("Sending result for action \"{}\"", request.getToken());
        }
    }


    /**
     * Forwards each push broadcast's SenseNotification extra to the listener, on the thread the
     * receiver was registered for.
     */
    class NotificationReceiver extends BroadcastReceiver {

        private SenseNotificationListener listener;

        public NotificationReceiver(SenseNotificationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            log.debug("receive notification");
            final SenseNotification notification = (SenseNotification) intent.getExtras().get("ch.soltelin.sense.android.core.push.SenseNotification");
            listener.onNotify(notification);
        }
    }

    private String interServicePermission() {
        return findCorePackage(context) + ".permission.ACCESS_SENSE_INTER_SERVICE";
    }

    /**
     * Searches the packages that share this process's uid and returns the first one PackageChecker
     * accepts as a core package, in the order the package manager lists them. It throws
     * IllegalStateException when none qualifies.
     */
    private static String findCorePackage(Context context) {
        final String[] packages = context.getPackageManager().getPackagesForUid(android.os.Process.myUid());
        for (String packageName : packages) {
            if (PackageChecker.isSenseCorePackage(context, packageName)) {
                return packageName;
            }
        }
        throw new IllegalStateException("Sense core is not found");
    }


    /**
     * On connect, stores the AIDL proxy, wraps an activity's window callback, and only then calls
     * coreListener.onStart, so CoreServices sees a bound coreService.
     */
    private ServiceConnection coreConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            log.debug("core service connected");

            coreService = SenseCoreService.Stub.asInterface(binder);
            if (context instanceof Activity) {
                final Activity activity = (Activity) context;
                log.debug("activity detected context implementing touch listener : {}", activity);
                // The current window callback is passed into the wrapper together with
                // coreService, rather than being dropped.
                activity.getWindow().setCallback(new WindowCallbackWrapper(activity.getWindow().getCallback(), coreService));
            }

            coreListener.onStart(new CoreServices());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            log.debug("core service disconnected");
            // Losing the core service runs disconnect(); in core mode that stops or finishes the
            // host.
            disconnect();
        }
    };

    private ServiceConnection sessionConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast to LocalBinder assumes the session service runs in this process.
            final SenseSessionService.LocalBinder localBinder = (SenseSessionService.LocalBinder) binder;
            sessionService = localBinder.getService();
            // Application lifecycle callbacks need API 14 or later, so older devices skip this
            // registration but still get the window wrapper.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (context instanceof Service) {
                    final Service service = (Service) context;
                    log.debug("service detected context : {}", service);
                    sessionService.registerLifecycleCallbacks(service.getApplication());
                }
                if (context instanceof Activity) {
                    final Activity activity = (Activity) context;
                    log.debug("activity detected context : {}", activity);
                    sessionService.registerLifecycleCallbacks(activity.getApplication());
                }
            }
            if (context instanceof Activity) {
                final Activity activity = (Activity) context;
                log.debug("activity detected context implementing touch listener : {}", activity);
                activity.getWindow().setCallback(new WindowCallbackWrapper(activity.getWindow().getCallback(), sessionService));
            }
            if (sessionListener != null) {
                // Properties are applied before the listener is told the service is ready. With no
                // listener, neither step runs.
                sessionService.applyConfig(properties);
                sessionListener.onServiceConnected(sessionService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            log.debug("session service disconnected");
            // Cleared first, so disconnect() skips unbinding this already lost connection.
            sessionService = null;
            disconnect();
        }
    };

    /**
     * Can run more than once: each binding is unbound only while its service field is non-null,
     * and both fields are then cleared. Receivers are unregistered from the front until the list
     * is empty.
     */
    public void disconnect() {
        log.debug("disconnect sense");
        if (coreService != null) {
            log.debug("unbind core service");
            context.unbindService(coreConnection);
            // Only the constructors bind, so this instance is not bound again afterwards.
            coreConnection = null;
            coreService = null;
        }

        if (sessionService != null) {
            log.debug("unbind session service");
            context.unbindService(sessionConnection);
            sessionConnection = null;
            sessionService = null;
        }

        log.debug("unbinding receivers -> {}", receivers.size());
        while(!receivers.isEmpty()) {
            final BroadcastReceiver receiver = receivers.get(0);
            log.debug("unbind receiver -> {}", receivers.size());
            context.unregisterReceiver(receiver);
            receivers.remove(receiver);
        }

        // A session listener is notified instead of ending the host. Without one, a Service host
        // stops itself and an Activity host finishes.
        if (sessionListener != null) {
            sessionListener.onServiceDisconnected();
        } else if (context instanceof Service) {
            final Service service = (Service) context;
            log.info("Terminating service {}", service);
            service.stopSelf();
        } else if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            log.info("Terminating activity {}", activity);
            activity.finish();
        }
    }

    /**
     * Lists users from the keychain of the given package. For each user it copies the host's
     * "app_<username>" folder into a per-user folder under getDir(applicationRef). For user "u1"
     * and ref "demo", dataDir/app_u1 goes to dataDir/app_demo/u1.
     */
    private void copyUserData(String coreAppname) {

        Context coreContext = null;
        try {
            coreContext = context.createPackageContext(coreAppname, Context.CONTEXT_INCLUDE_CODE);
        } catch (PackageManager.NameNotFoundException e) {
            log.debug("Cannot retrieve Core Context : {} ", e.getStackTrace());
            throw new IllegalStateException("Cannot retrieve Core Context", e);
        }

        AndroidKeychain keychain = new AndroidKeychain(coreContext);

        List<String> users = null;
        try {
            users = keychain.getAllUsers();
        } catch (IOException e) {
            log.error("Cannot retrieve users ", e);
            // A keychain read failure is logged and the copy is skipped for all users, without
            // throwing.
            return;
        }

        for (String username : users) {

            File source = new File(context.getApplicationInfo().dataDir, "app_" + username);
            if (source.exists()) {
                log.debug("{} exists", source.getAbsolutePath());
                File target = new File(context.getDir(applicationRef, Context.MODE_PRIVATE), username);
                try {
                    FileCopier.copy(source, target);
                } catch (IOException e) {
                    // A failed copy is logged and the loop continues with the next user.
                    log.debug("Cannot copy user dir {}", e.getMessage());
                }
            } else {
                log.debug("{} does not exists", source.getAbsolutePath());
            }

        }

    }
}
