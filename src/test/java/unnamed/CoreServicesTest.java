package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import ch.soltelin.sense.android.core.service.SenseCore;
import ch.soltelin.sense.sdk.SenseConnection;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The core path: a business app of a core workspace joins it through SenseCore.bind.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreServicesTest implements SenseCore.SenseCoreLifecycleListener {

	private CoreWorkspace workspace;
	private SenseCore.SenseCoreServices services;
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@After
	public void tearDown() {
		SenseCore.unbind(activity);
		workspace.close();
	}

	@Override
	public void onStart(SenseCore.SenseCoreServices services) {
		this.services = services;
	}

	@Test
	public void bindReachesCoreSessionStorageAndServer() throws Exception {
		workspace = new CoreWorkspace().open().startCore();
		SenseCore.bind(activity, this);
		CoreWorkspace.idle();
		assertNotNull(services);
		try {
			SenseCore.bind(activity, this);
			fail();
		} catch (IllegalStateException e) {
		}
		try {
			SenseCore.unbind(new Activity());
			fail();
		} catch (IllegalStateException e) {
		}
		assertFalse(services.isOffline());
		assertNotNull(services.getProxyConfig().getPasswordAuthentication());
		try (OutputStream out = services.getSenseContext().openFileOutput("note", 0)) {
			out.write(1);
		}
		assertEquals(1, services.getSenseContext().openFileInput("note").read());
		SenseConnection connection = services.getSenseConnectionFactory().openConnection("echo");
		try (OutputStream out = connection.getOutputStream()) {
			out.write("hello".getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			assertEquals("alice:hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
