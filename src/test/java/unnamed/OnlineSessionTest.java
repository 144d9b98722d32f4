package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;

import ch.soltelin.sense.android.core.service.Sense;
import ch.soltelin.sense.android.core.service.SenseSessionService;
import ch.soltelin.sense.client.api.SessionStatusListener;
import ch.soltelin.sense.client.exception.PasswordNotChangedException;
import ch.soltelin.sense.client.exception.UserAlreadyEnrolledException;
import ch.soltelin.sense.common.model.SessionContext;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The online session jobs, from Sense.bind against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineSessionTest {

	private SenseApp app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	/**
	 * Passes when result is an instance of expected, so it checks successes (Sense.SenseServices)
	 * as well as refusals; the message shows what came back instead.
	 */
	private static void assertFails(Class<?> expected, Object result) {
		assertTrue(expected.getSimpleName() + " expected, got " + result, expected.isInstance(result));
	}

	/**
	 * getEnrolledUsers is expected to list both users, bob first, the order in which they were
	 * enrolled.
	 */
	@Test
	public void enrolOpenReadContextListCloseReopen() throws Exception {
		app = new SenseApp();
		app.bind(app.config());
		app.server.addUser("bob", "bob-pass", "bob-enrol");
		assertFails(Sense.SenseServices.class, app.enrol("bob", "bob-pass", "bob-enrol"));
		// A successful enrolment leaves its session open, so it is closed before the next job.
		app.service.closeSession();
		assertFails(Sense.SenseServices.class, app.enrol("alice", "enterprise", "enrol"));
		assertEquals(600000, app.services.getSessionContext().getSessionInactivityTimeout());
		app.service.closeSession();
		assertFalse(app.service.isSessionValid());
		assertFails(Sense.SenseServices.class, app.open("bob", "bob-pass", Sense.SessionService.FLAG_SKIP_UPDATE));
		assertTrue(app.service.isSessionValid());
		assertFalse(app.service.isSessionOffline());
		assertEquals(Arrays.asList("bob", "alice"), app.service.getEnrolledUsers());
		// status 14: the login fetches a new shared key, which the next login must use
		app.service.closeSession();
		app.server.rotateSharedKey("bob");
		assertFails(Sense.SenseServices.class, app.open("bob", "bob-pass", Sense.SessionService.FLAG_SKIP_UPDATE));
		app.service.closeSession();
		assertFails(Sense.SenseServices.class, app.open("bob", "bob-pass", Sense.SessionService.FLAG_SKIP_UPDATE));
	}

	/**
	 * Each refusal reaches onLoginFailed as its own exception type; each server switch is set back
	 * before the next case, so each case sees only its own cause.
	 */
	@Test
	public void loginRefusals() throws Exception {
		app = new SenseApp();
		app.bind(app.config());
		assertFails(AuthenticationException.class, app.enrol("alice", "enterprise", "wrong enrolment password"));
		assertFails(Sense.SenseServices.class, app.enrol("alice", "enterprise", "enrol"));
		app.service.closeSession();
		assertFails(UserAlreadyEnrolledException.class, app.enrol("alice", "enterprise", "enrol"));
		assertFails(AuthenticationException.class, app.open("bob", "enterprise", 0));
		assertFails(AuthenticationException.class, app.open("alice", "wrong", 0));
		app.server.setLocked("alice", true);
		assertFails(AccountLockedException.class, app.open("alice", "enterprise", 0));
		app.server.setLocked("alice", false);
		// With the limit at 1 even the correct password is refused as locked; the limit goes back
		// to 3, the value of SenseApp.context().
		app.server.setMaximumAuthenticationAttempts(1);
		assertFails(AccountLockedException.class, app.open("alice", "enterprise", 0));
		app.server.setMaximumAuthenticationAttempts(3);
		// With alice's devices revoked on the server, a correct login is denied instead.
		app.server.revokeDevices("alice");
		assertFails(AccessDeniedException.class, app.open("alice", "enterprise", 0));
	}

	/**
	 * The password change answers through the same listener as a login: it fails while the server
	 * still holds the old password, and opens a session once the server holds the new one.
	 */
	@Test
	public void passwordChangeOnlyOnceTheServerChangedIt() throws Exception {
		app = new SenseApp();
		app.bind(app.config());
		app.enrol("alice", "enterprise", "enrol");
		app.service.closeSession();
		app.service.changeEnterprisePassword("alice", "enterprise".toCharArray(), "changed".toCharArray(), app);
		assertFails(PasswordNotChangedException.class, app.await());
		app.server.setEnterprisePassword("alice", "changed");
		app.service.changeEnterprisePassword("alice", "enterprise".toCharArray(), "changed".toCharArray(), app);
		assertFails(Sense.SenseServices.class, app.await());
		app.service.closeSession();
		assertFails(Sense.SenseServices.class, app.open("alice", "changed", 0));
	}

	@Test
	public void bindingRules() throws Exception {
		app = new SenseApp();
		// Empty properties carry no server URLs: the service still binds, but openSession fails
		// with the message asserted below.
		app.bind(new Properties());
		app.service.openSession("alice", "enterprise".toCharArray(), app);
		assertEquals("Session service not initialized", ((Throwable) app.await()).getMessage());
		try {
			// The activity is already bound, so a second bind throws IllegalStateException.
			Sense.bind(app.activity, app);
			fail("bound twice");
		} catch (IllegalStateException expected) {
		}
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		try {
			Sense.unbind(other);
			fail("unbound an unknown context");
		} catch (IllegalStateException expected) {
		}
		Properties override = app.config();
		// Overriding application-ref makes the bind throw IllegalArgumentException.
		override.setProperty("application-ref", "another");
		try {
			Sense.bind(other, app, null, override);
			fail("application-ref overridden");
		} catch (IllegalArgumentException expected) {
		}
		// the refused bind applied nothing: bound as it should, the app reaches its own application-ref
		app.server.host(new ExampleApplication("sense-example"));
		// Sense.bind is called directly, not through SenseApp.bind, so
		// AndroidSystem.startSessionService is not called again; the idle lets the binding's
		// callbacks run.
		Sense.bind(other, app, null, app.config());
		shadowOf(Looper.getMainLooper()).idle();
		assertFails(Sense.SenseServices.class, app.enrol("alice", "enterprise", "enrol"));
		// The expected answer carries alice's name, which shows the business call ran in her
		// session.
		assertEquals("alice: HELLO", SenseApp.call(app.services.getSenseConnectionFactory(), "upper", "hello"));
		Sense.unbind(other);
		Sense.unbind(app.activity);
		// With both contexts unbound, SenseSessionService is the next service stopped.
		assertEquals(SenseSessionService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		// The activity is already unbound, so app is nulled and tearDown does not close it a
		// second time.
		app.server.stop();
		app = null;
	}

	@Test
	public void reachability() throws Exception {
		app = new SenseApp();
		Sense.testServerReachability(app.activity, app.config());
		// Port 0 lets the system pick a free loopback port; the handler answers every path with
		// status 200 and a one-byte body, which the check must reject with IOException.
		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		other.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 1);
			exchange.getResponseBody().write(1);
			exchange.close();
		});
		other.start();
		try {
			Properties config = app.config();
			config.setProperty("app-server-url", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + other.getAddress().getPort() + "/");
			Sense.testServerReachability(app.activity, config);
			fail("wrong answer accepted");
		} catch (IOException expected) {
		} finally {
			other.stop(0);
		}
		// app was never bound here, so it is nulled after its server stops instead of going
		// through close, which unbinds.
		app.server.stop();
		app = null;
	}

	@Test
	public void touchDelaysTheLockThenLockAndExpiryReachTheStatusListener() throws Exception {
		SessionContext context = SenseApp.context();
		// The timers count in seconds here: lock after 60 s without a touch, expiry after 120 s.
		context.setUserInactivityTimeout(60);
		context.setSessionInactivityTimeout(120);
		app = new SenseApp(context);
		app.bind(app.config());
		// Alarms set through AlarmManager then fire as the main looper's clock advances.
		ShadowAlarmManager.setAutoSchedule(true);
		app.enrol("alice", "enterprise", "enrol");
		final StringBuilder events = new StringBuilder();
		app.services.addSessionStatusListener(new SessionStatusListener() {
			@Override
			public void hasLocked() {
				events.append("locked ");
			}

			@Override
			public void hasExpired() {
				events.append("expired");
			}
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
		// A touch at 50 s restarts the lock timer, moving the lock from 60 s to 110 s.
		app.activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		// At 70 s the touch has kept the session unlocked.
		assertFalse(app.service.isSessionLocked());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
		// At 111 s, past 50 + 60, the session is locked.
		assertTrue(app.service.isSessionLocked());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// At 121 s the session has expired, so the touch did not push expiry to 50 + 120 = 170 s;
		// the listener heard the lock first, then the expiry.
		assertEquals("locked expired", events.toString());
		assertFalse(app.service.isSessionValid());
	}
}
