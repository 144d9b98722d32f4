package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import ch.soltelin.sense.android.core.push.PushNotificationService;
import ch.soltelin.sense.android.core.service.SenseSessionService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Android's part (and GCM's) for the example apps and the tests, under Robolectric: services the
 * system creates, broadcasts it delivers, and the main looper that hands results to the app.
 */
class AndroidSystem {

	/** The session service is created and its binder handed to whoever binds it */
	static ServiceController<SenseSessionService> startSessionService() {
		Application application = RuntimeEnvironment.getApplication();
		Intent intent = SenseSessionService.createIntent(application);
		ServiceController<SenseSessionService> controller = Robolectric.buildService(SenseSessionService.class, intent).create();
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, SenseSessionService.class), controller.get().onBind(intent));
		return controller;
	}

	/** Runs the main looper until done, e.g. until a login's background task has answered on it */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** GCM's part: the broadcast the manifest declares PushBroadcastReceiver for; returns the service it started */
	static Intent broadcastPush(String... extras) {
		Application application = RuntimeEnvironment.getApplication();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(application.getPackageName());
		for (int i = 0; i < extras.length; i += 2) {
			message.putExtra(extras[i], extras[i + 1]);
		}
		shadowOf(application).clearStartedServices();
		application.sendBroadcast(message);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(application).getNextStartedService();
	}

	/** The system runs the started PushNotificationService until it stops itself */
	static void runPushService(Intent started) throws InterruptedException {
		ServiceController<PushNotificationService> service = Robolectric.buildService(PushNotificationService.class, started).create();
		shadowOf(Looper.getMainLooper()).idle();
		service.startCommand(0, 1);
		for (int i = 0; i < 200 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		service.destroy();
	}
}
