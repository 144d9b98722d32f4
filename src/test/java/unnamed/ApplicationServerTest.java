/*
 * Drives application server jobs through the login path. Each test enrols a user against a hosted
 * example application and uses the resulting connection factory. The factory serves raw and typed
 * calls, repeated logins with a changing solution id, and HTTP through the local proxy. The app
 * field is shared by login and tearDown, so every app a test logs in with is closed afterwards,
 * even on failure. Robolectric supplies the Android context that the keychain and services need.
 */
package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.soltelin.sense.android.core.keychain.AndroidKeychain;
import ch.soltelin.sense.android.core.service.Sense;
import ch.soltelin.sense.client.proxy.ProxyConfig;
import ch.soltelin.sense.common.distribution.serverException.ServiceException;
import ch.soltelin.sense.common.model.SessionContext;
import ch.soltelin.sense.common.server.exception.SessionException;
import ch.soltelin.sense.common.transport.remoting.MethodNameSenseConnectionTransportInvocationHandler;
import ch.soltelin.sense.sdk.SenseConnection;
import ch.soltelin.sense.sdk.SenseConnectionFactory;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.URL;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Application server jobs from Sense.bind against the stand-in: business service connections,
 * typed calls, the update check at login and the local proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationServerTest {

	/**
	 * Set by login and closed in tearDown; it stays null in tests that never log in.
	 */
	private SenseApp app;

	@After
	public void tearDown() {
		if (app != null) {
			app.close();
		}
	}

	/** Enrols alice with the example services hosted under the test app's application-ref */
	private SenseConnectionFactory login(SessionContext context) throws Exception {
		// The field is assigned before anything can throw, so tearDown closes the app even when
		// hosting, binding or enrolment fails.
		app = new SenseApp(context);
		app.server.host(new ExampleApplication("sense-example"));
		app.bind(app.config());
		// Enrolment returns the services object on success. Anything else fails the test, with its
		// string form as the message.
		Object enrolled = app.enrol("alice", "enterprise", "enrol");
		assertTrue(String.valueOf(enrolled), enrolled instanceof Sense.SenseServices);
		return app.services.getSenseConnectionFactory();
	}

	/**
	 * Builds a dynamic proxy whose handler turns interface calls into connections from the
	 * factory. The method name picks the service, as the "No service missing" refusal below shows.
	 */
	private static <T> T calls(Class<T> type, SenseConnectionFactory factory) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
				new MethodNameSenseConnectionTransportInvocationHandler(factory)));
	}

	/**
	 * Its only method has no matching service on the server, so it exercises the refusal path.
	 */
	interface Unknown {
		String missing() throws ServiceException;
	}

	@Test
	public void connectionAnswerComputedFromRequestAndSessionErrors() throws Exception {
		SenseConnectionFactory factory = login(SenseApp.context());
		assertEquals("alice: HELLO", SenseApp.call(factory, "upper", "hello"));

		// Expiring the server's sessions makes the next request fail. Closing the output stream
		// sends the request, and reading the answer surfaces an IOException whose cause is a
		// SessionException.
		app.server.expireSessions();
		SenseConnection connection = factory.openConnection("upper");
		connection.getOutputStream().close();
		try {
			connection.getInputStream().read();
			fail();
		} catch (IOException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SessionException);
		}
	}

	@Test
	public void typedCallsAnswerThrowAndRefuse() throws Exception {
		SenseConnectionFactory factory = login(SenseApp.context());
		ExampleApplication.Calls calls = calls(ExampleApplication.Calls.class, factory);
		// Object's methods are answered by the handler, without a connection
		assertTrue(calls.toString().startsWith(MethodNameSenseConnectionTransportInvocationHandler.class.getName()));
		// Typed calls return typed answers: the greeting includes the session user, and
		// factorial(5) gives 120.
		assertEquals("Hello Bob, from alice", calls.greet("Bob"));
		assertEquals(BigInteger.valueOf(120), calls.factorial(5));
		try {
			// The server-side IllegalArgumentException reaches the caller with its message intact.
			calls.factorial(-1);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("No factorial of -1", e.getMessage());
		}
		try {
			calls(Unknown.class, factory).missing();
			fail();
		} catch (ServiceException e) {
			assertEquals("No service missing", e.getMessage());
		}
	}

	@Test
	public void updateCheckAtLogin() throws Exception {
		SessionContext context = SenseApp.context();
		context.setSolutionUniqueId("solution-1");
		login(context);
		// Closing the session and opening it again runs the update check. With the solution id
		// unchanged, no update is reported.
		app.service.closeSession();
		assertTrue(app.open("alice", "enterprise", 0) instanceof Sense.SenseServices);
		assertNull(app.update);

		// A changed solution id is reported at the next login and also stored in the keychain as
		// the new application id.
		context.setSolutionUniqueId("solution-2");
		app.service.closeSession();
		assertTrue(app.open("alice", "enterprise", 0) instanceof Sense.SenseServices);
		assertEquals("solution-2", app.update);
		assertEquals("solution-2", new AndroidKeychain(RuntimeEnvironment.getApplication()).getNewApplicationId());
	}

	/**
	 * Fetches url through the proxy from config, adding a Basic Proxy-Authorization header when
	 * credentials are given. The body is appended to page only on 200, so a 407 leaves page
	 * unchanged; the status code is returned.
	 */
	private static int get(URL url, ProxyConfig config, String credentials, StringBuilder page) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection(config.getProxy());
		if (credentials != null) {
			connection.setRequestProperty("Proxy-Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(UTF_8)));
		}
		int status = connection.getResponseCode();
		if (status == 200) {
			page.append(new String(connection.getInputStream().readAllBytes(), UTF_8));
		}
		return status;
	}

	@Test
	public void localProxyConfiguredWhenStartReturns() {
		// Even with null arguments and no session, a proxy config must exist as soon as start
		// returns.
		LocalProxyServer proxy = new LocalProxyServer(null, null);
		proxy.start();
		assertNotNull(proxy.getProxyConfig());
		proxy.stop();
	}

	@Test
	public void pageThroughLocalProxyWithItsCredentialsOnly() throws Exception {
		login(SenseApp.context());
		// Port 0 lets the system pick a free loopback port, which is read back below to build the
		// URL.
		HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		web.createContext("/", exchange -> {
			// The page echoes the request URI, so the test can check that path and query pass
			// through the proxy unchanged.
			byte[] page = ("page " + exchange.getRequestURI()).getBytes(UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		web.start();
		try {
			URL url = new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), web.getAddress().getPort(), "/a.html?q=1");
			ProxyConfig config = app.services.getProxyConfig();
			PasswordAuthentication user = config.getPasswordAuthentication();
			StringBuilder page = new StringBuilder();
			// Only the proxy's own user name and password get the page. A wrong password or a
			// missing header gets 407.
			assertEquals(200, get(url, config, user.getUserName() + ":" + new String(user.getPassword()), page));
			assertEquals("page /a.html?q=1", page.toString());
			assertEquals(407, get(url, config, user.getUserName() + ":wrong", page));
			assertEquals(407, get(url, config, null, page));

			app.service.closeSession();
			// After the session closes, a connection to the proxy's address must be refused.
			InetSocketAddress proxy = (InetSocketAddress) config.getProxy().address();
			try {
				new Socket(proxy.getHostString(), proxy.getPort()).close();
				fail();
			} catch (ConnectException expected) {
				// the proxy stops with the session
			}
		} finally {
			web.stop(0);
		}
	}
}
