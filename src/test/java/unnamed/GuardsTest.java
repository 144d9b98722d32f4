package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import ch.soltelin.sense.android.core.keychain.AndroidKeychain;
import ch.soltelin.sense.android.core.service.Sense;
import ch.soltelin.sense.android.core.update.SenseApplicationUpdateReceiver;
import ch.soltelin.sense.common.model.SessionContext;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The application update receiver, the trial watchdog, the clipboard guard and the close
 * after the app stays in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class GuardsTest {

	private final Application application = RuntimeEnvironment.getApplication();
	private SenseApp app;
	/** The app's one activity, bound to the SDK: Robolectric drives its lifecycle */
	private final ActivityController<Activity> main = Robolectric.buildActivity(Activity.class).setup();

	@After
	public void tearDown() {
		if (app != null) {
			Sense.unbind(main.get());
			app.server.stop();
		}
	}

	/**
	 * The system's broadcast of an installed or replaced package. Robolectric registers manifest
	 * receivers with their actions only (no data scheme), so the intent names the receiver.
	 */
	private void packageBroadcast(String action, String packageName) {
		application.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName))
				.setClass(application, SenseApplicationUpdateReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void updateReceiverCompletesOnlyAPendingSwitchOfThisUid() throws Exception {
		AndroidKeychain keychain = new AndroidKeychain(application);
		keychain.updateCurrentApplicationId("solution-1");
		packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, application.getPackageName());
		assertEquals("solution-1", keychain.getCurrentApplicationId());

		keychain.updateNewApplicationId("solution-2");
		PackageInfo other = new PackageInfo();
		other.packageName = "ch.soltelin.other";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		other.applicationInfo.uid = Process.myUid() + 1;
		shadowOf(application.getPackageManager()).installPackage(other);
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, other.packageName);
		assertEquals("solution-1", keychain.getCurrentApplicationId());

		packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, application.getPackageName());
		assertEquals("solution-2", keychain.getCurrentApplicationId());
		assertNull(keychain.getNewApplicationId());

		// The app becomes a workspace core: its config asset says sense-core
		File core = new File(application.getCacheDir(), "core.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(core))) {
			zip.putNextEntry(new ZipEntry("assets/sense-config.properties"));
			zip.write("application-ref=sense-core\n".getBytes(StandardCharsets.UTF_8));
		}
		application.getAssets().addAssetPath(core.getPath());
		keychain.updateNewApplicationId("solution-3");
		packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, application.getPackageName());
		assertEquals("solution-2", keychain.getCurrentApplicationId());
	}

	private static CharSequence clip(ClipboardManager clipboard) {
		return clipboard.getPrimaryClip().getItemAt(0).getText();
	}

	/** The app's activities all stop, stay away the given time (or until the session closes), and one comes back */
	private void background(long millis, Runnable whileAway) throws Exception {
		main.pause().stop();
		whileAway.run();
		for (int i = 0; i < millis / 100 && app.service.isSessionValid(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		main.restart().resume();
	}

	@Test
	public void trialWatchdogClipboardAndBackgroundClose() throws Exception {
		app = new SenseApp();
		long created = SystemClock.elapsedRealtime();
		app.bind(main.get(), null, app.config());
		ShadowAlarmManager.ScheduledAlarm watchdog = shadowOf(application.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, watchdog.getType());
		long timeout = watchdog.getTriggerAtMs() - 30 * 60 * 1000;
		assertTrue(created <= timeout && timeout <= SystemClock.elapsedRealtime());

		app.enrol("alice", "enterprise", "enrol");
		ClipboardManager clipboard = application.getSystemService(ClipboardManager.class);
		clipboard.setPrimaryClip(ClipData.newPlainText("", "outside"));
		// an activity starts: the outside clip is put aside, the app's own (none yet) comes in
		ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
		assertNull(clip(clipboard));
		clipboard.setPrimaryClip(ClipData.newPlainText("", "inside"));
		second.pause().stop();
		// in the background the outside clip is back; background execution is allowed
		background(3000, () -> assertEquals("outside", clip(clipboard)));
		assertEquals("inside", clip(clipboard));
		assertTrue(app.service.isSessionValid());

		SessionContext forbidden = SenseApp.context();
		forbidden.setBackgroundExecutionEnabled(false);
		app.server.setSessionContext(forbidden);
		app.service.closeSession();
		app.open("alice", "enterprise", Sense.SessionService.FLAG_SKIP_UPDATE);
		// back within the grace period: the session stays; away longer: it is closed
		background(1500, () -> { });
		Thread.sleep(1000);
		assertTrue(app.service.isSessionValid());
		background(6000, () -> { });
		assertFalse(app.service.isSessionValid());
	}
}
