/*
 * Tests the core path: a CoreWorkspace with a started core and an open session, which business
 * activities and services join through SenseCore.bind. The onStart callback hands this class the
 * services object. Each bound context is recorded in bound and unbound in tearDown before the
 * workspace closes. CoreWorkspace.idle runs pending work after binding so results are visible to
 * the assertions. Tests cover storage and server calls, session-ending errors, the inactivity
 * timer, requests between business apps, and document type helpers. They also call the core
 * service binder both directly and through a remote binder.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import ch.soltelin.sense.android.core.interservice.DocumentConstants;
import ch.soltelin.sense.android.core.interservice.DocumentUtils;
import ch.soltelin.sense.android.core.service.SenseCore;
import ch.soltelin.sense.android.core.service.SensePackageInfo;
import ch.soltelin.sense.android.core.service.remote.AndroidParcelableException;
import ch.soltelin.sense.android.core.service.remote.AndroidParcelableSession;
import ch.soltelin.sense.android.core.service.remote.SenseCoreService;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.sdk.SenseConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The core path: business apps of a core workspace join it through SenseCore.bind.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreServicesTest implements SenseCore.SenseCoreLifecycleListener {

	/**
	 * Created per test; it stays null in tests that only use static helpers, which is why tearDown
	 * checks it.
	 */
	private CoreWorkspace workspace;
	/**
	 * Set by onStart; after several binds it holds the services of the latest one.
	 */
	private SenseCore.SenseCoreServices services;
	/**
	 * Every context bound in a test, so tearDown can unbind each one and no binding leaks into the
	 * next test.
	 */
	private final List<Context> bound = new ArrayList<>();

	@After
	public void tearDown() {
		for (Context context : bound) {
			// Contexts are unbound first, while the workspace they joined is still open.
			SenseCore.unbind(context);
		}
		if (workspace != null) {
			workspace.close();
		}
	}

	@Override
	public void onStart(SenseCore.SenseCoreServices services) {
		// Stores the services handed over for the bound context; tests read this field after bind
		// returns.
		this.services = services;
	}

	private <T extends Context> T bind(T context) {
		SenseCore.bind(context, this);
		bound.add(context);
		// Lets pending work from the bind run before the caller makes assertions.
		CoreWorkspace.idle();
		return context;
	}

	/** Android creates the viewer's business service, which binds itself */
	private CoreWorkspace.ViewerService viewer() throws Exception {
		// Starts the viewer's service with a context for the viewer package, as Android would. The
		// service binds itself, so it goes into bound for tearDown.
		CoreWorkspace.ViewerService service = workspace.start(new CoreWorkspace.ViewerService(), workspace.app.createPackageContext(CoreWorkspace.VIEWER, 0));
		bound.add(service);
		CoreWorkspace.idle();
		return service;
	}

	private Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void bindReachesCoreSessionStorageAndServer() throws Exception {
		workspace = new CoreWorkspace().startCore().open();
		Activity activity = bind(activity());
		assertNotNull(services);
		try {
			// A second bind of the same context is refused with IllegalStateException, and so is
			// unbinding a context that was never bound.
			SenseCore.bind(activity, this);
			fail();
		} catch (IllegalStateException e) {
		}
		try {
			SenseCore.unbind(activity());
			fail();
		} catch (IllegalStateException e) {
		}
		assertFalse(services.isOffline());
		assertNotNull(services.getProxyConfig().getPasswordAuthentication());
		// The session context's file storage round-trips one byte, then a call through the
		// connection factory reaches the server.
		try (OutputStream out = services.getSenseContext().openFileOutput("note", 0)) {
			out.write(1);
		}
		assertEquals(1, services.getSenseContext().openFileInput("note").read());
		assertEquals("alice: HELLO", SenseApp.call(services.getSenseConnectionFactory(), "upper", "hello"));
	}

	@Test
	public void ioErrorsReachCoreAndExpiredSessionEndsIt() throws Exception {
		workspace = new CoreWorkspace().startCore().open();
		bind(activity());
		// "factorial" expects a typed argument, so plain text makes the server fail. The
		// IOException carries a ServerException, and this kind of error leaves the session valid.
		SenseConnection missing = services.getSenseConnectionFactory().openConnection("factorial");
		try (OutputStream out = missing.getOutputStream()) {
			out.write("no typed argument".getBytes(StandardCharsets.UTF_8));
		}
		try {
			missing.getInputStream().read();
			fail();
		} catch (IOException e) {
			assertTrue(e.getCause() instanceof ServerException);
		}
		assertTrue(workspace.service.isSessionValid());
		// Expiring the server's sessions makes the next answer on this connection a session error.
		workspace.server.expireSessions();
		SenseConnection expired = services.getSenseConnectionFactory().openConnection("upper");
		expired.getOutputStream().close();
		// The app exits on a session error: the exit is caught here so the test JVM goes on
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		// Reading the answer triggers the exit. The SecurityException message carries the exit
		// status, which must be 0.
		try {
			expired.getInputStream().read();
			fail();
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removed in finally so that later tests run without the exit hook.
			System.setSecurityManager(null);
		}
		// After the exit the session is invalid, the core package's activity was started, the
		// session context is gone and the session service stopped itself.
		assertFalse(workspace.service.isSessionValid());
		assertEquals(CoreWorkspace.CORE, shadowOf(workspace.app).getNextStartedActivity().getComponent().getPackageName());
		assertNull(services.getSenseContext());
		assertTrue(shadowOf(workspace.sessionService).isStoppedBySelf());
	}

	private ShadowAlarmManager.ScheduledAlarm inactivityTimer() {
		// Scans the session service's scheduled alarms for one whose intent action contains
		// INACTIVITY_TIMER. It returns null when none is scheduled, as after the session locks.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) workspace.sessionService.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getAction().contains("INACTIVITY_TIMER")) {
				return alarm;
			}
		}
		return null;
	}

	@Test
	public void userInterfaceShowsMenuAndTouchesResetInactivity() throws Exception {
		workspace = new CoreWorkspace().startCore().open();
		Activity activity = bind(activity());
		SenseCore.SenseCoreUserInterface ui = services.getCoreUserInterface();
		// From an activity, showMenu starts the core's MenuActivity with EXTRA_STARTED_FROM_HOME
		// set to false.
		ui.showMenu();
		Intent menu = shadowOf(activity).getNextStartedActivity();
		assertEquals(CoreWorkspace.CORE + ".MenuActivity", menu.getComponent().getClassName());
		assertFalse(menu.getBooleanExtra("EXTRA_STARTED_FROM_HOME", true));
		// Advancing the clock five seconds before each user action shows the timer is rescheduled
		// from the time of that action. Text input and a touch each set the same fixed offset from
		// the current clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		ui.onTextChanged("a", 0, 0, 1);
		assertEquals(SystemClock.elapsedRealtime() + 600000000L, inactivityTimer().triggerAtTime);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(SystemClock.elapsedRealtime() + 600000000L, inactivityTimer().triggerAtTime);
		// Firing the inactivity alarm locks the session. Text input after that no longer schedules
		// a timer.
		shadowOf((AlarmManager) workspace.sessionService.getSystemService(Context.ALARM_SERVICE)).fireAlarm(inactivityTimer());
		CoreWorkspace.idle();
		assertTrue(workspace.service.isSessionLocked());
		ui.onTextChanged("b", 0, 0, 1);
		assertNull(inactivityTimer());
		// From a service the core service shows its menu
		viewer().services.getCoreUserInterface().showMenu();
		menu = shadowOf(activity).getNextStartedActivity();
		assertEquals(CoreWorkspace.CORE + ".MenuActivity", menu.getComponent().getClassName());
		// Unlike a start from an activity, the menu intent started from the viewer's service
		// carries FLAG_ACTIVITY_CLEAR_TASK.
		assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
	}

	/** A business activity asking the viewer's business services */
	public static class CallerActivity extends Activity implements SenseCore.SenseActivityResultListener, SenseCore.SenseServiceResultListener {
		/**
		 * Holds the last result from either listener, prefixed by which path delivered it. One
		 * string then checks kind, request code, result code and the answer extra together.
		 */
		String result;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent intent) {
			result = "activity " + requestCode + " " + resultCode + " " + intent.getStringExtra("answer");
		}

		@Override
		public void onServiceResult(int requestCode, int resultCode, Intent intent) {
			result = "service " + requestCode + " " + resultCode + " " + intent.getStringExtra("answer");
		}
	}

	@Test
	public void businessServicesBetweenApps() throws Exception {
		workspace = new CoreWorkspace().startCore().open();
		CallerActivity caller = bind(Robolectric.buildActivity(CallerActivity.class).setup().get());
		SenseCore.SenseCoreBusinessService business = services.getSenseCoreBusinessService();
		// The viewer handles pdf and png requests, while mp4 is not supported and no joined app
		// offers storing files.
		assertTrue(DocumentUtils.isFileSupported("a.pdf", business));
		assertTrue(DocumentUtils.isFileSupported("a.png", business));
		// signed otherwise, not guarded by the permission
		assertFalse(DocumentUtils.isFileSupported("a.mp4", business));
		assertFalse(business.isServiceAvailable(DocumentConstants.ACTION_STORE_FILE));
		try {
			// An action that no joined app offers is refused with IllegalStateException.
			business.startActivityForResult(new Intent(DocumentConstants.ACTION_DISPLAY_VIDEO), 1);
			fail();
		} catch (IllegalStateException e) {
		}
		// The request starts an activity in the viewer package with its extras kept. The viewer
		// activity is then built from that intent and bound like any business app.
		business.startActivityForResult(new Intent(DocumentConstants.ACTION_DISPLAY_PDF).putExtra(DocumentConstants.EXTRA_FILE_PATH, "/a.pdf"), 7);
		Intent request = shadowOf(caller).getNextStartedActivity();
		assertEquals(CoreWorkspace.VIEWER, request.getComponent().getPackageName());
		assertEquals("/a.pdf", request.getStringExtra(DocumentConstants.EXTRA_FILE_PATH));
		CoreWorkspace.ViewerActivity viewer = Robolectric.buildActivity(CoreWorkspace.ViewerActivity.class, request).setup().get();
		bound.add(viewer);
		CoreWorkspace.idle();
		// The viewer's result reaches the caller's onActivityResult with request code 7 and
		// RESULT_OK, which is -1, giving "activity 7 -1 shown".
		viewer.services.getSenseCoreBusinessService().setResult(Activity.RESULT_OK, new Intent().putExtra("answer", "shown"));
		CoreWorkspace.idle();
		assertEquals("activity 7 -1 shown", caller.result);
		// A service request starts the viewer service, and workspace.started returns the intent it
		// was started with. The service passes that intent back to setResult, so the result
		// reaches onServiceResult with request code 8.
		business.startServiceForResult(new Intent(DocumentConstants.ACTION_DISPLAY_IMAGE), 8);
		request = workspace.started(CoreWorkspace.ViewerService.class.getName());
		CoreWorkspace.ViewerService service = viewer();
		service.services.getSenseCoreBusinessService().setResult(2, request, new Intent().putExtra("answer", "stored"));
		CoreWorkspace.idle();
		assertEquals("service 8 2 stored", caller.result);
		try {
			// An empty request intent with a null result is refused with IllegalArgumentException.
			service.services.getSenseCoreBusinessService().setResult(2, new Intent(), null);
			fail();
		} catch (IllegalArgumentException e) {
		}
		// Binding a plain Activity, which implements neither result listener, replaces services.
		// From it, a request for an activity result is refused with IllegalArgumentException.
		bind(activity());
		try {
			services.getSenseCoreBusinessService().startActivityForResult(new Intent(DocumentConstants.ACTION_DISPLAY_PDF), 1);
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void documentTypesAndRequestTypes() {
		// Types follow the last extension regardless of case: "a.pdf.txt" is TEXT and "a.PDF" is
		// PDF. "b.jpeg" is IMAGE while "photo.Jpg" is NOT_SUPPORTED, so jpg is not an image
		// extension here.
		String[] names = { "x.png", "a.pdf.txt", "a.PDF", "b.jpeg", "c.MP4", "d.docx", "e.XLS", "f.pptx", "photo.Jpg" };
		DocumentConstants.FileType[] types = { DocumentConstants.FileType.IMAGE, DocumentConstants.FileType.TEXT, DocumentConstants.FileType.PDF,
				DocumentConstants.FileType.IMAGE, DocumentConstants.FileType.VIDEO, DocumentConstants.FileType.WORD,
				DocumentConstants.FileType.EXCEL, DocumentConstants.FileType.POWERPOINT, DocumentConstants.FileType.NOT_SUPPORTED };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], types[i], DocumentUtils.getFileType(names[i]));
		}
		// fromValue maps 7 to SELECT_APPLICATION_FILE and returns null rather than throwing for
		// codes without a constant, such as 8 or -1.
		assertEquals(DocumentUtils.RequestType.SELECT_APPLICATION_FILE, DocumentUtils.RequestType.fromValue(7));
		assertNull(DocumentUtils.RequestType.fromValue(8));
		assertNull(DocumentUtils.RequestType.fromValue(-1));
	}

	@Test
	public void packageInfosWithOneApplicationRefAreOne() {
		// Two infos with the same app ref but different package names collapse into one set
		// element.
		Set<SensePackageInfo> infos = new HashSet<>();
		for (String packageName : new String[] { CoreWorkspace.CORE, CoreWorkspace.VIEWER }) {
			SensePackageInfo info = new SensePackageInfo();
			info.setAppRef("sense-core");
			info.setPackageName(packageName);
			infos.add(info);
		}
		assertEquals(1, infos.size());
	}

	@Test
	public void coreServiceBinderDirectAndOverTransact() throws Exception {
		workspace = new CoreWorkspace().startCore().open();
		// onBind returns the same binder on each call, and asInterface on that local binder
		// returns the binder itself.
		SenseCoreService local = SenseCoreService.Stub.asInterface(workspace.coreService.onBind(null));
		assertSame(workspace.coreService.onBind(null), local);
		// The remote wrapper sends calls through transact, so the loop checks that both paths give
		// the same answers.
		SenseCoreService remote = SenseCoreService.Stub.asInterface(CoreWorkspace.remote(local.asBinder()));
		ActiveSession active = workspace.sessionService.getSession();
		for (SenseCoreService core : new SenseCoreService[] { local, remote }) {
			// The session read through the binder carries the active session's id, keys, user,
			// server URL and proxy port.
			AndroidParcelableSession session = core.getSession();
			assertEquals(active.getSessionId(), session.getSessionId());
			assertArrayEquals(active.getSecretKey(), session.getSessionKey());
			assertArrayEquals(active.getStorageKey(), session.getStorageKey());
			assertArrayEquals(active.getTempStorageKey(), session.getTempStorageKey());
			assertEquals("alice", session.getUsername());
			assertFalse(session.isOffline());
			assertEquals(workspace.server.getApplicationServerUrl().toString(), session.getServerUrl());
			assertEquals(((InetSocketAddress) active.getProxyConfig().getProxy().address()).getPort(),
					((InetSocketAddress) session.getProxyConfig().getProxy().address()).getPort());
			assertEquals(CoreWorkspace.VIEWER, core.getService(DocumentConstants.ACTION_DISPLAY_IMAGE).getPackageName());
			assertEquals(CoreWorkspace.ViewerService.class.getName(), core.getService(DocumentConstants.ACTION_DISPLAY_IMAGE).getClassName());
			// Reporting a wrapped ServerException, setting the background status and updating all
			// leave the session valid on both paths.
			core.handleException(new AndroidParcelableException(new IOException(new ServerException("down"))));
			core.updateBackgroundStatus(true);
			core.update();
			assertTrue(workspace.service.isSessionValid());
		}
		// Once the session is closed, update and closeSession through the binder still return
		// without error, and the session service stops itself.
		workspace.service.closeSession();
		local.update();
		remote.closeSession();
		assertTrue(shadowOf(workspace.sessionService).isStoppedBySelf());
	}
}
