/*
 * Runs a business activity bound to an already open core workspace and drives each core service in
 * turn, printing what each returns. CoreWorkspace must be started and opened before
 * SenseCore.bind; the main looper must then be idled so onStart hands over the services. The steps
 * run in order: storage, the "upper" business service, viewer availability, an activity-for-result
 * round trip through CoreWorkspace.ViewerActivity, and the core menu. Both activities are unbound
 * before the workspace is closed.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import ch.soltelin.sense.android.core.interservice.DocumentConstants;
import ch.soltelin.sense.android.core.service.SenseCore;
import ch.soltelin.sense.sdk.SenseConnection;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: a business app inside a Sense core workspace, end to end. The core package has enrolled
 * a user against the server stand-in; the app binds through SenseCore.bind and uses the core
 * session. Run: mvn -B test -Dtest=CoreExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class CoreExampleApp {

	/** The business app's activity, bound to the core */
	public static class BusinessActivity extends Activity implements SenseCore.SenseCoreLifecycleListener, SenseCore.SenseActivityResultListener {
		/**
		 * Null until onStart runs, which only happens once the main looper is idled after binding.
		 */
		SenseCore.SenseCoreServices services;

		@Override
		public void onStart(SenseCore.SenseCoreServices services) {
			this.services = services;
			System.out.println("[core example] onStart: " + services);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Receives the result the viewer sets at the end of the test: request code 7,
			// RESULT_OK (-1) and the "answer" extra.
			System.out.println("[core example] onActivityResult: request " + requestCode + ", result " + resultCode + ", answer " + data.getStringExtra("answer"));
		}
	}

	@Test
	public void run() throws Exception {
		CoreWorkspace workspace = new CoreWorkspace().startCore().open();
		System.out.println("[core example] core session of alice open: " + workspace.service.isSessionValid());
		// setup() takes the activity through create, start and resume, so it can be bound like a
		// running activity.
		BusinessActivity app = Robolectric.buildActivity(BusinessActivity.class).setup().get();
		// The activity is passed twice: once as the context that binds, once as the listener for
		// both lifecycle and activity results.
		SenseCore.bind(app, app);
		// Without this idle, onStart has not yet run and app.services below would be null.
		CoreWorkspace.idle();
		SenseCore.SenseCoreServices services = app.services;
		System.out.println("[core example] offline: " + services.isOffline() + ", proxy: " + services.getProxyConfig().getProxy());
		// Mode 0 is MODE_PRIVATE; the bytes go through the core session's storage and are read
		// back from the same name below.
		try (OutputStream out = services.getSenseContext().openFileOutput("note.txt", 0)) {
			out.write("kept under the core session's key".getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = services.getSenseContext().openFileInput("note.txt")) {
			System.out.println("[core example] stored and read: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// The output stream is closed by try-with-resources before the input stream is read, so
		// the request is complete before the answer is taken.
		SenseConnection connection = services.getSenseConnectionFactory().openConnection("upper");
		try (OutputStream out = connection.getOutputStream()) {
			out.write("hello".getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			System.out.println("[core example] business service answered: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		SenseCore.SenseCoreBusinessService business = services.getSenseCoreBusinessService();
		System.out.println("[core example] PDF viewer available: " + business.isServiceAvailable(DocumentConstants.ACTION_DISPLAY_PDF)
				+ ", video viewer available: " + business.isServiceAvailable(DocumentConstants.ACTION_DISPLAY_VIDEO));
		// Request code 7 is the one later printed by onActivityResult.
		business.startActivityForResult(new Intent(DocumentConstants.ACTION_DISPLAY_PDF).putExtra(DocumentConstants.EXTRA_FILE_PATH, "/a.pdf"), 7);
		// Robolectric only records the started intent; the test builds the viewer itself from it
		// in the next step.
		Intent request = shadowOf(app).getNextStartedActivity();
		System.out.println("[core example] started: " + request.getComponent().flattenToShortString());
		// Building the viewer from the recorded intent gives it the request's action and file path
		// extra.
		CoreWorkspace.ViewerActivity viewer = Robolectric.buildActivity(CoreWorkspace.ViewerActivity.class, request).setup().get();
		CoreWorkspace.idle();
		// The viewer answers through its own business service; the idle that follows delivers the
		// result to the app's onActivityResult.
		viewer.services.getSenseCoreBusinessService().setResult(Activity.RESULT_OK, new Intent().putExtra("answer", "shown"));
		CoreWorkspace.idle();
		// showMenu starts an activity from the app, which is read back from the shadow's queue of
		// started activities.
		services.getCoreUserInterface().showMenu();
		System.out.println("[core example] menu: " + shadowOf(app).getNextStartedActivity().getComponent().flattenToShortString());
		SenseCore.unbind(viewer);
		SenseCore.unbind(app);
		workspace.close();
		System.out.println("[core example] unbound");
	}
}
