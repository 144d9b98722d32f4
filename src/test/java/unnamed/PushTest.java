package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import ch.soltelin.sense.android.core.keychain.AndroidKeychain;
import ch.soltelin.sense.android.core.push.PushNotificationService;
import ch.soltelin.sense.android.core.push.SenseNotification;
import ch.soltelin.sense.android.core.push.SenseNotificationListener;
import ch.soltelin.sense.android.core.service.Sense;
import ch.soltelin.sense.common.model.SessionContext;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Push: registration at login, and GCM messages from PushBroadcastReceiver through
 * PushNotificationService to the notification, the app's SenseNotificationListener and the session.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application application = RuntimeEnvironment.getApplication();
	private final List<SenseNotification> notifications = new ArrayList<>();
	private SenseApp app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	private static SessionContext context(boolean push) {
		SessionContext context = SenseApp.context();
		context.setPushNotificationsEnabled(push);
		return context;
	}

	private void bind(String senderId) throws Exception {
		Properties properties = app.config();
		// Without a sender id the property is left out altogether.
		if (senderId != null) {
			properties.setProperty("push-sender-id", senderId);
		}
		app.bind(app.activity, notifications::add, properties);
	}

	private String registration() {
		return app.server.getUser("alice").pushRegistration;
	}

	@Test
	public void registersAtLoginOnlyWithSenderIdAndPushEnabled() throws Exception {
		// no sender id
		app = new SenseApp(context(true));
		bind(null);
		assertTrue(app.enrol("alice", "enterprise", "enrol") instanceof Sense.SenseServices);
		assertNull(registration());
		app.service.closeSession();
		// Unbound so the same activity can be bound again below, this time with a sender id.
		Sense.unbind(app.activity);

		// a sender id, push disabled by the server, then enabled
		app.server.setSessionContext(context(false));
		bind("4711");
		assertTrue(app.open("alice", "enterprise", Sense.SessionService.FLAG_SKIP_UPDATE) instanceof Sense.SenseServices);
		// With push disabled in the granted context nothing is registered, neither on the server
		// nor in the device keychain.
		assertNull(registration());
		assertNull(new AndroidKeychain(application).getPushRegistrationId());

		app.server.setSessionContext(context(true));
		app.service.closeSession();
		assertTrue(app.open("alice", "enterprise", Sense.SessionService.FLAG_SKIP_UPDATE) instanceof Sense.SenseServices);
		String id = GoogleCloudMessaging.getInstance(application).register("4711");
		assertEquals(id, registration());
		assertEquals(id, new AndroidKeychain(application).getPushRegistrationId());
	}

	/** GCM's part: the broadcast the manifest declares PushBroadcastReceiver for, then the system starts the service */
	private void push(String... extras) throws Exception {
		// The returned intent is the one startWakefulService started; it must name
		// PushNotificationService.
		Intent started = AndroidSystem.broadcastPush(extras);
		assertEquals(PushNotificationService.class.getName(), started.getComponent().getClassName());
		// startWakefulService holds a partial wake lock for the intent; only completeWakefulIntent
		// or its 60 s timeout lets it go, so running the service must complete the intent.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		AndroidSystem.runPushService(started);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	private List<Notification> shown() {
		return shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void messagesReachNotificationListenerAndSession() throws Exception {
		app = new SenseApp();
		bind(null);
		app.enrol("alice", "enterprise", "enrol");

		// An example-app message is shown and reaches the listener; the timestamp extra comes back
		// unchanged from getTime, so it is read as milliseconds.
		push("application-ref", "sense-example", "server-timestamp", "1234567890", "user-message", "Hello");
		assertEquals(1, notifications.size());
		assertEquals(1234567890L, notifications.get(0).getServerTimestamp().getTime());
		assertEquals("Hello", shown().get(0).extras.getString(Notification.EXTRA_TEXT));

		// A sense-core message is shown but not passed to the app's listener, whose count stays at
		// 1.
		push("application-ref", "sense-core", "server-timestamp", "1", "user-message", "Core");
		assertEquals(1, notifications.size());
		assertEquals("Core", shown().get(0).extras.getString(Notification.EXTRA_TEXT));

		((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// send_error and deleted_messages carry a full message, yet neither is shown nor
		// delivered.
		for (String type : new String[] { GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR, GoogleCloudMessaging.MESSAGE_TYPE_DELETED }) {
			push("message_type", type, "application-ref", "sense-example", "server-timestamp", "2", "user-message", "Lost");
		}
		// REBOOT shows nothing and leaves the session open.
		push("security-action", "REBOOT");
		assertTrue(shown().isEmpty());
		assertEquals(1, notifications.size());
		assertTrue(app.service.isSessionValid());

		// UPDATE_SECURITY_SETTINGS and CLOSE_SESSION each end the session without a notification;
		// the login in between gives CLOSE_SESSION a session to close.
		push("security-action", "UPDATE_SECURITY_SETTINGS");
		assertFalse(app.service.isSessionValid());
		app.open("alice", "enterprise", Sense.SessionService.FLAG_SKIP_UPDATE);
		assertTrue(app.service.isSessionValid());
		push("security-action", "CLOSE_SESSION");
		assertFalse(app.service.isSessionValid());
		assertTrue(shown().isEmpty());
	}
}
