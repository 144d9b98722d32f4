/*
 * Passes every Window.Callback call and its result to the wrapped callback, and on a touch first
 * reports user activity. Which of two targets receives the report depends on the constructor used:
 * the core service through a remote onTouch call, or the active session held by the session
 * service. Only touch dispatch adds behaviour; key, trackball and generic motion events reach the
 * delegate with no activity report.
 */
package unnamed;

import android.os.RemoteException;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import ch.soltelin.sense.android.core.service.SenseSessionService;
import ch.soltelin.sense.android.core.service.remote.SenseCoreService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Window callback that hands every call on to the wrapped one and reports each touch as user
 * activity: to the core service, or to the user inactivity timer of the session service's
 * session.
 */
public class WindowCallbackWrapper implements Window.Callback {

	private static final Logger log = LoggerFactory.getLogger(WindowCallbackWrapper.class);

	/**
	 * Receives every call after any activity report; its return values are handed back unchanged.
	 */
	private final Window.Callback delegate;
	/**
	 * Set only by the first constructor; when it stays null, dispatchTouchEvent falls back to
	 * sessionService.
	 */
	private SenseCoreService coreService;
	private SenseSessionService sessionService;

	public WindowCallbackWrapper(Window.Callback delegate, SenseCoreService coreService) {
		this.delegate = delegate;
		this.coreService = coreService;
	}

	/**
	 * Leaves coreService null, which makes touches go to the session service's session.
	 */
	public WindowCallbackWrapper(Window.Callback delegate, SenseSessionService sessionService) {
		this.delegate = delegate;
		this.sessionService = sessionService;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (coreService != null) {
			try {
				// A RemoteException is only logged, so a failed report never stops the touch from
				// reaching the delegate.
				coreService.onTouch();
			} catch (RemoteException e) {
				log.warn("Cannot update user inactivity timer", e);
			}
		} else {
			// A locked or ended session is left as it is: a touch does not unlock it.
			ActiveSession session = sessionService.getSession();
			// A null session, or one that is no longer valid, is skipped as well.
			if (session != null && session.isValid() && !session.isLocked()) {
				session.updateUserInactivityTimer();
			}
		}
		// The report happens before dispatch and cannot consume the event; the delegate alone
		// decides whether it was handled.
		return delegate.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Key presses are not reported as user activity; only touches refresh the inactivity
		// timers.
		return delegate.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		return delegate.dispatchKeyShortcutEvent(event);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		// Trackball and generic motion events are likewise passed on without refreshing any timer.
		return delegate.dispatchTrackballEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		return delegate.dispatchGenericMotionEvent(event);
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return delegate.dispatchPopulateAccessibilityEvent(event);
	}

	@Override
	public View onCreatePanelView(int featureId) {
		return delegate.onCreatePanelView(featureId);
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return delegate.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		return delegate.onPreparePanel(featureId, view, menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return delegate.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return delegate.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
		delegate.onWindowAttributesChanged(attrs);
	}

	@Override
	public void onContentChanged() {
		delegate.onContentChanged();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		delegate.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onAttachedToWindow() {
		delegate.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		delegate.onDetachedFromWindow();
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		delegate.onPanelClosed(featureId, menu);
	}

	@Override
	public boolean onSearchRequested() {
		return delegate.onSearchRequested();
	}

	@Override
	public boolean onSearchRequested(SearchEvent searchEvent) {
		// Each overload goes to the matching delegate overload, so the delegate still receives the
		// search event.
		return delegate.onSearchRequested(searchEvent);
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
		return delegate.onWindowStartingActionMode(callback);
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
		// The two-argument form is forwarded as is rather than through the one-argument form, so
		// the delegate also receives the mode type.
		return delegate.onWindowStartingActionMode(callback, type);
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		delegate.onActionModeStarted(mode);
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		delegate.onActionModeFinished(mode);
	}

	@Override
	public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
		delegate.onProvideKeyboardShortcuts(data, menu, deviceId);
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
		delegate.onPointerCaptureChanged(hasCapture);
	}
}
