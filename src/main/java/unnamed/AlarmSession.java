/*
 * Runs the session timers as AlarmManager alarms instead of on the executor, so they count elapsed
 * time through device sleep and wake the device when due. Each timer broadcasts a package-only
 * intent whose action ends in a random per-session suffix, and a receiver registered on the first
 * update handles it. The session and offline receivers mark the session invalid and close it. The
 * inactivity receiver sets locked and sends hasLocked to each listener. close runs the base
 * teardown, then cancels the alarms and unregisters the receivers.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import java.math.BigInteger;
import java.security.SecureRandom;

import ch.soltelin.sense.android.core.service.SenseSessionService;
import ch.soltelin.sense.client.api.SessionStatusListener;
import ch.soltelin.sense.client.keychain.SenseKeychain;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmSession extends ActiveSession {

    private static final Logger logger = LoggerFactory.getLogger(AlarmSession.class);

    private AlarmManager alarmManager;
    private PendingIntent sessionTimerIntent;
    private PendingIntent userInactivityIntent;
    private PendingIntent offlineTimerIntent;
    private BroadcastReceiver sessionTimerReceiver;
    private BroadcastReceiver userInactivityReceiver;
    private BroadcastReceiver offlineTimerReceiver;
    private Context context;
    /**
     * A dot plus a 130-bit random number in base 32, at most 26 digits, so the actions of two
     * sessions in the same process do not reach each other's receivers.
     */
    private final String actionSuffix;

    public AlarmSession(byte[] secretKey, String sessionId, SenseKeychain keychain, Context context) {
        super(secretKey, sessionId, keychain);
        this.context = context;
        this.actionSuffix = "." + new BigInteger(130, new SecureRandom()).toString(32);

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Registers the session service as a status listener of this session, so expiry and lock
     * reach it.
     */
    public void initialize(SenseSessionService service) {
        addListener(service);
    }

    private String timerAction(String name) {
        return "ch.soltelin.sense.android.core.session." + name + actionSuffix;
    }

    /**
     * setPackage limits delivery to receivers in this app's own package.
     */
    private Intent timerIntent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        return intent;
    }

    @Override
    public void updateSessionInactivityTimer() {
        // The receiver is registered only on the first call, while the pending intent is still
        // null; later calls only move the alarm.
        if (sessionTimerIntent == null) {
            sessionTimerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    AlarmSession.this.setValid(false);
                    logger.info("Session expired");
                    AlarmSession.this.close();
                }
            };
            context.registerReceiver(sessionTimerReceiver, new IntentFilter(timerAction("SESSION_TIMER")));
        }

        // With the same request code and action, FLAG_UPDATE_CURRENT yields the same
        // PendingIntent, and AlarmManager replaces an alarm set with a matching intent. So each
        // call restarts the countdown instead of adding a second alarm.
        sessionTimerIntent = PendingIntent.getBroadcast(context, 1, timerIntent(timerAction("SESSION_TIMER")), PendingIntent.FLAG_UPDATE_CURRENT);

        // From KITKAT on, set may delay or batch the alarm, so setExact is used there to fire on
        // time. The timeout is in seconds, so 600 becomes elapsedRealtime() plus 600000 ms.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (getContext().getSessionInactivityTimeout() * 1000L), sessionTimerIntent);
        } else {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (getContext().getSessionInactivityTimeout() * 1000L), sessionTimerIntent);
        }
    }

    @Override
    public void updateOfflineActivityTimer(long offlineTimeout) {
        if (offlineTimerIntent == null) {
            offlineTimerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    AlarmSession.this.setValid(false);
                    logger.info("Offline session expired");
                    AlarmSession.this.close();
                }
            };
            context.registerReceiver(offlineTimerReceiver, new IntentFilter(timerAction("OFFLINE_TIMER")));
        }

        // Request codes 1, 2 and 3 keep the three timers' pending intents apart.
        offlineTimerIntent = PendingIntent.getBroadcast(context, 2, timerIntent(timerAction("OFFLINE_TIMER")), PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // offlineTimeout is a long, so offlineTimeout * 1000 is computed in long arithmetic,
            // like the other timers' 1000L products.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (offlineTimeout * 1000), offlineTimerIntent);
        } else {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (offlineTimeout * 1000), offlineTimerIntent);
        }
    }

    @Override
    public void updateUserInactivityTimer() {
        if (userInactivityIntent == null) {
            userInactivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Locking leaves the session valid and its keys in place; listeners learn of
                    // it only through hasLocked.
                    AlarmSession.this.setLocked(true);
                    logger.info("Session locked");
                    for (SessionStatusListener sessionListener : AlarmSession.this.getListeners()) {
                        sessionListener.hasLocked();
                    }
                }
            };
            context.registerReceiver(userInactivityReceiver, new IntentFilter(timerAction("INACTIVITY_TIMER")));
        }
        userInactivityIntent = PendingIntent.getBroadcast(context, 3, timerIntent(timerAction("INACTIVITY_TIMER")), PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (getContext().getUserInactivityTimeout() * 1000L), userInactivityIntent);
        } else {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (getContext().getUserInactivityTimeout() * 1000L), userInactivityIntent);
        }
    }

    /**
     * Cancels each alarm and its PendingIntent, then unregisters each receiver and nulls its
     * field, since unregistering the same receiver twice throws IllegalArgumentException.
     */
    public synchronized void cancelTimers() {
        if (sessionTimerIntent != null) {
            alarmManager.cancel(sessionTimerIntent);
            sessionTimerIntent.cancel();
        }

        if (userInactivityIntent != null) {
            alarmManager.cancel(userInactivityIntent);
            userInactivityIntent.cancel();
        }

        if (offlineTimerIntent != null) {
            alarmManager.cancel(offlineTimerIntent);
            offlineTimerIntent.cancel();
        }

        if (sessionTimerReceiver != null) {
            context.unregisterReceiver(sessionTimerReceiver);
            sessionTimerReceiver = null;
        }

        if (offlineTimerReceiver != null) {
            context.unregisterReceiver(offlineTimerReceiver);
            offlineTimerReceiver = null;
        }

        if (userInactivityReceiver != null) {
            context.unregisterReceiver(userInactivityReceiver);
            userInactivityReceiver = null;
        }
    }

    @Override
    public void close() {
        // The base close runs first, so listeners get hasExpired before the alarms are cancelled
        // and the receivers unregistered.
        super.close();
        cancelTimers();
    }
}
