package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import ch.soltelin.sense.android.core.push.SenseNotificationListener;
import ch.soltelin.sense.android.core.service.Sense;
import ch.soltelin.sense.android.core.service.SenseSessionService;
import ch.soltelin.sense.common.model.SessionContext;
import ch.soltelin.sense.sdk.SenseConnection;
import ch.soltelin.sense.sdk.SenseConnectionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import java.util.Properties;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Test helper: an app as Android runs it under Robolectric, bound to the SDK, and the server stand-in.
 */
class SenseApp implements Sense.SessionServiceLifecycleListener, Sense.SenseSessionEstablishmentListener {

	final SenseServerStandIn server;
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	ServiceController<SenseSessionService> serviceController;
	Sense.SessionService service;
	Sense.SenseServices services;
	Object result;
	String update;

	SenseApp() throws Exception {
		this(context());
	}

	SenseApp(SessionContext context) throws Exception {
		server = new SenseServerStandIn(context);
		server.addUser("alice", "enterprise", "enrol");
	}

	/** A session context with long timers, background execution allowed and nothing else enabled */
	static SessionContext context() {
		SessionContext context = new SessionContext();
		context.setUserInactivityTimeout(600000);
		context.setSessionInactivityTimeout(600000);
		context.setMaximumAuthenticationAttempts(3);
		context.setBackgroundExecutionEnabled(true);
		return context;
	}

	/** The stand-in's URLs, as the properties of Sense.bind */
	Properties config() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("sec-server-url", server.getSecurityServerUrl().toString());
		properties.setProperty("app-server-url", server.getApplicationServerUrl().toString());
		return properties;
	}

	/** Android's part: the service is created and its binder is handed to whoever binds it */
	SenseApp bind(Properties properties) {
		return bind(activity, null, properties);
	}

	SenseApp bind(Context context, SenseNotificationListener notificationListener, Properties properties) {
		serviceController = AndroidSystem.startSessionService();
		Sense.bind(context, this, notificationListener, properties);
		shadowOf(Looper.getMainLooper()).idle();
		return this;
	}

	/** Waits for the login's background task and its answer on the main looper */
	Object await() throws InterruptedException {
		AndroidSystem.idleUntil(() -> result != null);
		Object answer = result;
		result = null;
		return answer;
	}

	Object enrol(String user, String password, String enrolmentPassword) throws InterruptedException {
		service.enrollUser(user, password.toCharArray(), enrolmentPassword.toCharArray(), this);
		return await();
	}

	Object open(String user, String password, int options) throws InterruptedException {
		service.openSession(user, password.toCharArray(), this, options);
		return await();
	}

	/** A raw business service call: the request written and closed, then the answer read */
	static String call(SenseConnectionFactory factory, String service, String request) throws IOException {
		SenseConnection connection = factory.openConnection(service);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(request.getBytes(UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), UTF_8);
		}
	}

	void close() {
		Sense.unbind(activity);
		server.stop();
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
		this.services = services;
		result = services;
	}

	@Override
	public void onLoginFailed(Throwable throwable) {
		result = throwable;
	}

	@Override
	public void onUpdateAvailable(String id) {
		update = id;
	}
}
