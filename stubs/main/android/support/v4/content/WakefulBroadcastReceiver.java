/*
 * Stand-in for the support library's android.support.v4.content.WakefulBroadcastReceiver: the support
 * library is not served here. Hands on to the platform: Context.startService, with a partial wake lock
 * held until the service calls completeWakefulIntent.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

	private static final String EXTRA_WAKE_LOCK_ID = "wakeful-broadcast-receiver.wake-lock-id";
	/** A lock is let go at the latest after this long, should the service never complete. */
	private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;

	private static final Map<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<>();
	private static int nextId = 1;

	/** Starts the service of the intent and keeps the device awake until it completes the intent. */
	public static ComponentName startWakefulService(Context context, Intent intent) {
		synchronized (wakeLocks) {
			int id = nextId++;
			intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
			ComponentName service = context.startService(intent);
			if (service != null) {
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeful:" + service.flattenToShortString());
				wakeLock.setReferenceCounted(false);
				wakeLock.acquire(WAKE_LOCK_TIMEOUT);
				wakeLocks.put(id, wakeLock);
			}
			return service;
		}
	}

	/** Releases the wake lock taken for the intent by startWakefulService, if it holds one. */
	public static void completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		synchronized (wakeLocks) {
			PowerManager.WakeLock wakeLock = wakeLocks.remove(id);
			if (wakeLock != null) {
				wakeLock.release();
			}
		}
	}
}
