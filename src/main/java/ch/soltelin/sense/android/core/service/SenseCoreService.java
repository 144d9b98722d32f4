/*
 * An Android service that, on creation, binds to SenseSessionService and exposes a remote stub.
 * Through that stub, business applications read the current session, report activity and
 * exceptions, open the Core menu and look up business services. The stub methods act on the
 * sessionService field set by the connection callback, so they depend on that binding having
 * completed. If the session service disconnects, this service stops itself, and onDestroy releases
 * the binding. Business services are resolved by intent action, among activities first and then
 * services. A component is accepted only if it is protected by this package's inter-service
 * permission and signed with the same certificate.
 */
package ch.soltelin.sense.android.core.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import ch.soltelin.sense.android.core.service.remote.AndroidParcelableException;
import ch.soltelin.sense.android.core.service.remote.AndroidParcelableSession;
import ch.soltelin.sense.android.core.service.remote.BusinessServiceInfo;
import ch.soltelin.sense.common.server.exception.SessionException;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.PackageChecker;

/**
 * Service giving business applications access to the SENSE session, the SENSE Core menu
 * and the business services of the SENSE applications.
 */
public class SenseCoreService extends Service {

    private final Logger logger = LoggerFactory.getLogger(SenseCoreService.class);

    /**
     * Stays null until onServiceConnected runs; it is read by every stub method.
     */
    public SenseSessionService sessionService;

    private ServiceConnection serviceConnection = new ServiceConnection() {


        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the binder to be SenseSessionService's local binder, which is what
            // the intent in onCreate targets.
            SenseSessionService.LocalBinder localBinder = (SenseSessionService.LocalBinder)service;
            SenseCoreService.this.sessionService = localBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Without the session service the stub has nothing to serve, so this service ends
            // itself.
            SenseCoreService.this.stopSelf();
        }
    };

    private final ch.soltelin.sense.android.core.service.remote.SenseCoreService.Stub binder = new ch.soltelin.sense.android.core.service.remote.SenseCoreService.Stub() {

        @Override
        public AndroidParcelableSession getSession() throws RemoteException {

            // Returns a parcelable snapshot only for an existing, valid session. Otherwise it
            // logs, stops the session service and returns null to the caller.
            if(sessionService.getSession() != null && sessionService.getSession().isValid()) {
                final String username = sessionService.getUserName();

                // Copies the session id, keys, app server URL as text, headers, user name, SSL and
                // proxy settings, and the temporary storage key into one object the remote caller
                // can receive.
                return new AndroidParcelableSession(sessionService.getSession().getSessionId(), sessionService.getSession().getSecretKey(), sessionService.getAppServerUrl().toExternalForm(),
                        sessionService.getHeaders(), username, sessionService.getSession().getStorageKey(), sessionService.isBypassSslVerification(), sessionService.getSessionProxyConfig(),
                        sessionService.getSession().getTempStorageKey());

            }
            SenseCoreService.this.logger.error("Session is not valid");
            sessionService.stopSelf();
            return null;
        }

        @Override
        public void closeSession() throws RemoteException {
            sessionService.stopSelf();
        }

        @Override
        public void showMenu() throws RemoteException {
            // Resolves the Core package among the packages sharing this process's uid and launches
            // its entry activity in a new, cleared task without animation. If no package
            // qualifies, findSenseCorePackage throws IllegalStateException.
            final Intent startIntent = getPackageManager().getLaunchIntentForPackage(findSenseCorePackage());
            startIntent.putExtra("EXTRA_STARTED_FROM_HOME", false);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(startIntent);
        }

        @Override
        public void update() throws RemoteException {
            // Does nothing when unbound, without a session, or offline; otherwise only the session
            // inactivity timer is refreshed.
            if(sessionService != null && sessionService.getSession() != null && !sessionService.isSessionOffline()) {
                sessionService.getSession().updateSessionInactivityTimer();
            }
        }

        @Override
        public void onTouch() throws RemoteException {
            // Handles three cases: a missing or invalid session stops the session service, and a
            // locked session is reported through hasLocked. Only an active, unlocked session
            // refreshes the user inactivity timer.
            if(sessionService.getSession() == null || !sessionService.getSession().isValid()) {
                SenseCoreService.this.logger.error("Session is not valid");
                sessionService.stopSelf();
            } else if(sessionService.getSession().isLocked()) {
                sessionService.hasLocked();
            } else {
                sessionService.getSession().updateUserInactivityTimer();
            }
        }

        @Override
        public void handleException(AndroidParcelableException exception) throws RemoteException {

            Throwable rootException = exception.getCause();

            rootException.getMessage();

            // Unwraps one level: an IOException with a cause is replaced by that cause, so a
            // SessionException wrapped in an IOException is still recognised.
            if(rootException instanceof IOException && rootException.getCause() != null) {
                rootException = rootException.getCause();

            }

            // A session failure marks the session expired and relaunches this package's launch
            // activity.
            if(rootException instanceof SessionException) {
                sessionService.hasExpired();
                final Intent startIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                startActivity(startIntent);
            }
        }

        @Override
        public boolean isServiceAvailable(String serviceAction) throws RemoteException {
            // Uses the same lookup as getService, but reports absence as false instead of
            // throwing.
            return findBusinessService(serviceAction) != null;
        }

        @Override
        public BusinessServiceInfo getService(String serviceAction) throws RemoteException {

            BusinessServiceInfo serviceInfo = findBusinessService(serviceAction);

            if(serviceInfo != null) {
                return serviceInfo;
            } else {
                // An unknown action is reported by throwing rather than by returning null.
                throw new IllegalAccessError("business service with action " + serviceAction + " not found");
            }

        }

        @Override
        public void updateBackgroundStatus(boolean backgrounded) throws RemoteException {

            // Ignored when unbound or offline.
            if(sessionService != null && !sessionService.isSessionOffline()) {
                sessionService.setAppForeground(backgrounded);
            }

        }
    };



    protected static Intent createIntent(Context context) {
        // Names this class explicitly by the caller's package name and this class's canonical
        // name, so the intent is explicit.
        final ComponentName senseCoreServiceName = new ComponentName(context.getPackageName(), SenseCoreService.class.getCanonicalName());
        Intent senseCoreServiceIntent = new Intent();
        senseCoreServiceIntent.setComponent(senseCoreServiceName);
        return senseCoreServiceIntent;
    }

    private String findSenseCorePackage() {

        // get the package name of the core service
        final String[] packages = getPackageManager().getPackagesForUid(Process.myUid());
        // Returns the first matching package, in the order the package manager lists them.
        for (String pack : packages) {
           if(PackageChecker.isSenseCorePackage(this, pack)) {
               return pack;
           }
        }
        throw new IllegalStateException("Sense core is not found");
    }

    private String getPermissionName() {
        // For example, a package named a.b yields a.b.permission.ACCESS_SENSE_INTER_SERVICE. A
        // business component must declare exactly this permission to be found.
        return getPackageName() + ".permission.ACCESS_SENSE_INTER_SERVICE";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Flags 0 means this bind does not create the session service, so the connection callback
        // fires only once that service is running.
        bindService(SenseSessionService.createIntent(SenseCoreService.this), serviceConnection, 0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    private BusinessServiceInfo findBusinessService(String action) {

        // try to find the service if it's an activity

        Intent startIntent = new Intent(action);
        // Activities are searched first, so an action matched by both an activity and a service
        // resolves to the activity.
        List <ResolveInfo> activityList = getPackageManager().queryIntentActivities(startIntent, 0);
        for (ResolveInfo info : activityList) {
            final ActivityInfo activityInfo = info.activityInfo;
            // A match needs both the exact permission name and a signature match with this
            // package; the first qualifying entry wins.
            if(getPermissionName().equals(activityInfo.permission) && getPackageManager().checkSignatures(getPackageName(), activityInfo.packageName) == PackageManager.SIGNATURE_MATCH) {
                return new BusinessServiceInfo(action, activityInfo.packageName, activityInfo.name);
            }
        }

        // no service found, try to find the service if it's not an activity

        List <ResolveInfo> servicesList = getPackageManager().queryIntentServices(startIntent, 0);
        for (ResolveInfo info : servicesList) {
            final ServiceInfo serviceInfo = info.serviceInfo;
            if(getPermissionName().equals(serviceInfo.permission) && getPackageManager().checkSignatures(getPackageName(), serviceInfo.packageName) == PackageManager.SIGNATURE_MATCH) {
                return new BusinessServiceInfo(action, serviceInfo.packageName, serviceInfo.name);
            }
        }

        // Null means no activity or service passed both checks.
        return null;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate this service after killing it unless
        // new start intents arrive.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate.
        unbindService(serviceConnection);
    }
}
