/*
 * An IntentService that handles GCM messages on a worker thread after PushBroadcastReceiver hands
 * them over. While it lives, the service stays bound to SenseSessionService, so a security action
 * in a push can close the current session. Other regular messages show a system notification;
 * unless they are addressed to sense-core, they are also rebroadcast to the target business
 * application. After the message branches, completeWakefulIntent releases the wake lock that the
 * receiver took.
 */
package ch.soltelin.sense.android.core.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import ch.soltelin.sense.android.core.service.Sense;
import ch.soltelin.sense.android.core.service.SenseSessionService;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushNotificationService extends IntentService {

    /**
     * Set and cleared by the connection callbacks and read in handleSecurityAction. It stays null
     * until the binding connects.
     */
    private Sense.SessionService sessionService;
    private final Logger logger = LoggerFactory.getLogger(PushNotificationService.class);

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SenseSessionService.LocalBinder binder = (SenseSessionService.LocalBinder) service;
            sessionService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sessionService = null;
        }
    };

    public PushNotificationService() {
        super(PushNotificationService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Flags 0 leave out BIND_AUTO_CREATE, so this binds only to a session service that is
        // already running and never starts it.
        this.bindService(SenseSessionService.createIntent(this), serviceConnection, 0);
    }

    @Override
    public void onDestroy() {
        // Pairs with the bind in onCreate. IntentService destroys itself once its queue of intents
        // is empty.
        this.unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Messages are sorted as send errors, deleted messages or regular messages. Only regular
        // messages are acted on; the other two types are only logged.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                logger.error("Send error: {}", extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                logger.error("Deleted messages on server: {}", extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                logger.info("Received push notification: {}", extras.toString());

                // A non-null security-action takes precedence: the user message and
                // application-ref are then ignored and no notification is shown.
                String applicationRef = extras.getString("application-ref");
                String securityAction = extras.getString("security-action");
                if (securityAction != null) {
                    handleSecurityAction(securityAction);
                } else {
                    // Tapping the notification opens this app's launch activity.
                    PendingIntent launchIntent = PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()), 0);
                    String userMessage = extras.getString("user-message");

                    // Also true when application-ref is absent; the broadcast action then ends in
                    // the text null.
                    if (!"sense-core".equals(applicationRef)) {
                        // Notifications for business applications are forwarded by broadcast
                        Date serverTimestamp = new Date(Long.parseLong(extras.getString("server-timestamp")));
                        sendBroadcastNotification(applicationRef, serverTimestamp);
                    }
                    // Shown for every regular message without a security action, including
                    // business-application messages that were also broadcast.
                    showNotification(userMessage, launchIntent);
                }
            }
        }

        // Runs for empty extras and for error message types as well, ending the wake lock held
        // since PushBroadcastReceiver started this service.
        PushBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void handleSecurityAction(String securityAction) {
        // Fully qualified to keep the shared UserAction enum apart from this class, which has the
        // same simple name.
        ch.soltelin.sense.common.services.push.PushNotificationService.UserAction userAction = null;

        try {
            // valueOf is case-sensitive and needs the exact constant name. Any other string is
            // logged and the push is ignored.
            userAction = ch.soltelin.sense.common.services.push.PushNotificationService.UserAction.valueOf(securityAction);
        } catch (IllegalArgumentException e) {
            logger.error("No action defined for String \"{}\"", securityAction);
            return;
        }

        switch (userAction) {
        // Both actions fall through to the same branch, so a push that updates security settings
        // also ends the session.
        case UPDATE_SECURITY_SETTINGS:
        case CLOSE_SESSION:
            if (sessionService != null) {
                sessionService.closeSession();
            } else {
                logger.info("Sense core not running, cannot close session.");
            }
            break;
        // Any other UserAction constant is only logged.
        default:
            logger.error("Usupported action: {}", userAction);
        }
    }

    private void showNotification(String userMessage, PendingIntent launchIntent) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // Uses the app's own icon and label for every notification, whichever application the
        // message targets.
        builder.setSmallIcon(getApplicationInfo().icon);
        builder.setContentTitle(getPackageManager().getApplicationLabel(getApplicationInfo()));
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(userMessage));
        builder.setContentText(userMessage);
        builder.setContentIntent(launchIntent);
        // DEFAULT_ALL adds the default sound, vibration and lights. Auto-cancel removes the
        // notification once it is tapped.
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);
        // The fixed id 1 makes each new notification replace the previous one rather than stack.
        manager.notify(1, builder.build());
    }

    private void sendBroadcastNotification(String applicationRef, Date serverTimestamp) {
        // The action is the prefix plus the application-ref, so ref viewer gives the prefix
        // followed by viewer, and each business app listens for its own action.
        Intent intent = new Intent(BusinessApplicationNotification.INTENT_ACTION_PREFIX + applicationRef);
        intent.putExtra(BusinessApplicationNotification.NOTIFICATIONS_CONTENT, new BusinessApplicationNotification(serverTimestamp));
        // Right permissions must be required to send/receive.
        String receiverPermission = getPackageName() + BusinessApplicationNotification.RECEIVE_NOTIFICATIONS_PERMISSION_SUFFIX;
        // Only receivers holding this package's C2D_MESSAGE permission get the broadcast.
        sendBroadcast(intent, receiverPermission);
    }
}
