/*
 * Runs the SDK end to end in one JUnit test against SenseServerStandIn, with Robolectric and
 * AndroidSystem playing Android and GCM. The test object is itself the service lifecycle and login
 * listener: callbacks store into the fields service and result, and await polls the main looper
 * until result is set. Steps must run in this order: reachability check, session service start,
 * bind, enrolment, session close and reopen, encrypted file and database, business services,
 * proxied web page, push messages, offline session, unbind. The server is stopped in finally
 * whatever step fails.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;

import ch.soltelin.sense.android.core.service.Sense;
import ch.soltelin.sense.android.core.service.context.SenseContext;
import ch.soltelin.sense.common.model.SessionContext;

import ch.soltelin.sense.client.proxy.ProxyConfig;
import ch.soltelin.sense.common.transport.remoting.MethodNameSenseConnectionTransportInvocationHandler;
import ch.soltelin.sense.sdk.SenseConnection;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example app: an Activity that binds the SDK and runs the session jobs end to end against the
 * server stand-in, printing what each step returned. Robolectric plays Android.
 *
 * <p>Run: {@code mvn -B test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false}
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp implements Sense.SessionServiceLifecycleListener, Sense.SenseSessionEstablishmentListener {

	/**
	 * Set by onServiceConnected once bind has been idled through, and cleared on disconnect.
	 */
	private Sense.SessionService service;
	/**
	 * Handoff from the login callbacks to await: a SenseServices on success, a Throwable on
	 * failure, reset to null after each read.
	 */
	private Object result;

	@Test
	public void run() throws Exception {
		SessionContext context = new SessionContext();
		context.setUserInactivityTimeout(300);
		context.setSessionInactivityTimeout(900);
		context.setMaximumAuthenticationAttempts(3);
		context.setBackgroundExecutionEnabled(true);
		context.setLocalStorageEnabled(true);
		context.setOfflineAccessEnabled(true);
		context.setOfflineAccessValidity(3600);
		context.setPushNotificationsEnabled(true);
		SenseServerStandIn server = new SenseServerStandIn(context);
		// The user name, password and enrolment code given here are the ones passed to enrollUser
		// below.
		server.addUser("alice", "Enterprise-1", "enrol-123");
		try {
			// The app's assets give its application-ref; the stand-in's URLs are added at bind
			Properties config = new Properties();
			config.setProperty("sec-server-url", server.getSecurityServerUrl().toString());
			config.setProperty("app-server-url", server.getApplicationServerUrl().toString());
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

			// Checked before binding, with the config that so far holds only the two server URLs.
			Sense.testServerReachability(activity, config);
			step("servers reachable", server.getSecurityServerUrl() + ", " + server.getApplicationServerUrl());

			// Must come before bind: it registers the session service's binder, without which
			// bindService finds no service under Robolectric.
			AndroidSystem.startSessionService();
			config.setProperty("push-sender-id", "example-sender");
			// The third argument is the push listener; it prints the server timestamp of each
			// notification that reaches the app.
			Sense.bind(activity, this, notification -> step("push reached the app's listener, server time",
					notification.getServerTimestamp().getTime()), config);
			// Delivers onServiceConnected, so service is set before it is printed and used.
			shadowOf(Looper.getMainLooper()).idle();
			step("bind", service);

			// The passwords go as char arrays; this object receives onLoginSuccessful or
			// onLoginFailed, which await then waits for.
			service.enrollUser("alice", "Enterprise-1".toCharArray(), "enrol-123".toCharArray(), this);
			// result is typed Object, so the successful answer is cast back to SenseServices.
			Sense.SenseServices services = (Sense.SenseServices) await("enrol alice");

			SessionContext granted = services.getSessionContext();
			step("session context", "user inactivity " + granted.getUserInactivityTimeout() + " s, session inactivity "
					+ granted.getSessionInactivityTimeout() + " s, background execution " + granted.isBackgroundExecutionEnabled());
			step("enrolled users", service.getEnrolledUsers());

			service.closeSession();
			step("close session, valid", service.isSessionValid());

			// The user is already enrolled, so only user name and password are given to reopen the
			// session.
			service.openSession("alice", "Enterprise-1".toCharArray(), this, Sense.SessionService.FLAG_SKIP_UPDATE);
			services = (Sense.SenseServices) await("open session again");
			step("session valid, locked, offline", service.isSessionValid() + ", " + service.isSessionLocked() + ", " + service.isSessionOffline());

			// Encrypted storage under the session's storage key
			SenseContext storage = services.getSenseContext();
			try (OutputStream out = storage.openFileOutput("note.txt", android.content.Context.MODE_PRIVATE)) {
				out.write("Hello from Sense".getBytes(StandardCharsets.UTF_8));
			}
			// read opens the same file name in the session's storage, so this shows the bytes just
			// written.
			step("file read back", read(storage));
			step("files dir", Arrays.toString(storage.getFilesDir().list()));
			// An encrypted SQLCipher database under the same session storage; the query below
			// counts rows with the inserted text.
			SQLiteDatabase db = storage.openOrCreateEncryptedDatabase("notes.db", android.content.Context.MODE_PRIVATE, null);
			db.execSQL("CREATE TABLE IF NOT EXISTS notes (text TEXT)");
			ContentValues values = new ContentValues();
			values.put("text", "first note");
			db.insert("notes", null, values);
			Cursor rows = db.rawQuery("SELECT count(*) FROM notes WHERE text = ?", new String[] { "first note" });
			rows.moveToFirst();
			step("encrypted database rows", rows.getInt(0));
			rows.close();
			db.close();

			// A business service of the app's application-ref, hosted on the application server
			server.host(new ExampleApplication("sense-example"));
			SenseConnection connection = services.getSenseConnectionFactory().openConnection("upper");
			try (OutputStream out = connection.getOutputStream()) {
				out.write("hello from the app".getBytes(StandardCharsets.UTF_8));
			}
			// The request is complete once the output stream closes; only then is the answer read.
			step("business service 'upper'", new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			// A dynamic proxy: each Calls method call is routed by the handler over the session's
			// connection factory.
			ExampleApplication.Calls calls = (ExampleApplication.Calls) Proxy.newProxyInstance(
					ExampleApplication.Calls.class.getClassLoader(), new Class<?>[] { ExampleApplication.Calls.class },
					new MethodNameSenseConnectionTransportInvocationHandler(services.getSenseConnectionFactory()));
			// 20! is 2432902008176640000.
			step("typed calls greet(\"Bob\"), factorial(20)", calls.greet("Bob") + ", " + calls.factorial(20));

			// A page of a plain web server, fetched through the local proxy and the application server
			HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			// The page echoes the request URI, so fetching /index.html returns "<html>page
			// /index.html</html>".
			web.createContext("/", exchange -> {
				byte[] page = ("<html>page " + exchange.getRequestURI() + "</html>").getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			});
			web.start();
			ProxyConfig proxy = services.getProxyConfig();
			PasswordAuthentication credentials = proxy.getPasswordAuthentication();
			// Passing the session's Proxy routes the request through the local proxy instead of
			// straight to the web server.
			HttpURLConnection page = (HttpURLConnection) new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
					web.getAddress().getPort(), "/index.html").openConnection(proxy.getProxy());
			// Basic authentication: the Base64 of "user:password" from the proxy's credentials.
			page.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(
					(credentials.getUserName() + ":" + new String(credentials.getPassword())).getBytes(StandardCharsets.UTF_8)));
			step("page through the local proxy " + proxy.getProxy(), page.getResponseCode() + " "
					+ new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			web.stop(0);

			// Push: the registration made at login, then GCM delivers a message and a security action
			step("push registration on the server", server.getUser("alice").pushRegistration);
			// Extras go as key, value pairs; broadcastPush puts index 0 with 1, 2 with 3 and so
			// on.
			push("application-ref", "sense-example", "server-timestamp", "1700000000000", "user-message", "New orders");
			// Reads the text of the first notification the push service posted.
			step("notification shown", shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
					.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
			// A second push carrying only a security action; the session's validity is printed
			// afterwards.
			push("security-action", "CLOSE_SESSION");
			step("security action CLOSE_SESSION, session valid", service.isSessionValid());

			// Offline mode reopens the session; reading note.txt shows the file written online is
			// still readable.
			service.openSession("alice", "Enterprise-1".toCharArray(), this, Sense.SessionService.FLAG_OFFLINE_MODE);
			services = (Sense.SenseServices) await("open offline session");
			step("offline, file read back", services.isOffline() + ", " + read(services.getSenseContext()));

			service.closeSession();
			// Unbinding stops the session service, whose short class name is read from the queue
			// of stopped services.
			Sense.unbind(activity);
			step("unbind, service stopped", shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getShortClassName());
		} finally {
			// Runs even when a step throws, so the server never outlives the test.
			server.stop();
		}
	}

	private static String read(SenseContext storage) throws IOException {
		try (InputStream in = storage.openFileInput("note.txt")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** GCM's part: a message broadcast to PushBroadcastReceiver; Android's part: PushNotificationService runs it */
	private static void push(String... extras) throws InterruptedException {
		// broadcastPush returns the intent of the service the receiver started, which
		// runPushService then runs until it stops itself.
		AndroidSystem.runPushService(AndroidSystem.broadcastPush(extras));
	}

	/** Waits for the login's background task and its answer on the main looper */
	private Object await(String name) throws InterruptedException {
		// Polls up to 600 rounds of 50 ms, about 30 s, idling the main looper each round so the
		// callback can run.
		AndroidSystem.idleUntil(() -> result != null);
		Object answer = result;
		// Cleared so the next await waits for a fresh answer rather than this one.
		result = null;
		step(name, answer instanceof Throwable ? "onLoginFailed " + answer : "onLoginSuccessful");
		if (answer instanceof Throwable) {
			// A failed login ends the test with the callback's throwable as cause.
			throw new IllegalStateException(name + " failed", (Throwable) answer);
		}
		return answer;
	}

	private static void step(String name, Object value) {
		System.out.println("[example] " + name + ": " + value);
	}

	@Override
	public void onServiceConnected(Sense.SessionService service) {
		this.service = service;
	}

	@Override
	public void onServiceDisconnected() {
		service = null;
	}

	@Override
	public void onLoginSuccessful(Sense.SenseServices services) {
		// Picked up by await on the main looper.
		result = services;
	}

	@Override
	public void onLoginFailed(Throwable throwable) {
		result = throwable;
	}

	@Override
	public void onUpdateAvailable(String newApplicationId) {
		// Only printed; the flow continues either way.
		step("update available", newApplicationId);
	}
}
