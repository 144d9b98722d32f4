package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.soltelin.sense.android.core.service.Sense;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

	@Test
	public void enrolOpenReadContextListCloseReopen() throws Exception {
		app = new SenseApp();
		app.bind(app.config());
		Object enrolled = app.enrol("alice", "enterprise", "enrol");
		assertTrue(String.valueOf(enrolled), enrolled instanceof Sense.SenseServices);
		assertEquals(600000, app.services.getSessionContext().getSessionInactivityTimeout());
		assertEquals(Arrays.asList("alice"), app.service.getEnrolledUsers());
		app.service.closeSession();
		assertFalse(app.service.isSessionValid());
		Object opened = app.open("alice", "enterprise", Sense.SessionService.FLAG_SKIP_UPDATE);
		assertTrue(String.valueOf(opened), opened instanceof Sense.SenseServices);
		assertTrue(app.service.isSessionValid());
		assertFalse(app.service.isSessionOffline());
	}
}
