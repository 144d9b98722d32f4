package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import ch.soltelin.sense.android.core.service.SenseSessionService;

/**
 * Counts the application's started activities on the session service: a started activity brings
 * the application to the foreground, a stopped one sends it towards the background.
 */
public class SessionActivityCallbacks implements Application.ActivityLifecycleCallbacks {

	private final SenseSessionService service;

	public SessionActivityCallbacks(SenseSessionService service) {
		this.service = service;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		service.setAppForeground(true);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		service.setAppForeground(false);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
