package ch.soltelin.sense.android.core.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushBroadcastReceiver extends WakefulBroadcastReceiver {

    private final Logger logger = LoggerFactory.getLogger(PushBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that PushNotificationService will handle the intent.
        ComponentName service = new ComponentName(context.getPackageName(), PushNotificationService.class.getName());

        // setComponent changes and returns the same intent, so the push extras reach
        // PushNotificationService as received.
        // Holds a wake lock until the service calls completeWakefulIntent, so the device stays
        // awake while the message is handled.
        startWakefulService(context, intent.setComponent(service));
        setResultCode(Activity.RESULT_OK);
    }
}
