/*
 * Bound Android service that holds one authenticated session at a time and prepares the app's
 * encrypted storage for it. On creation it matches a licence identifier against the package name,
 * and on a mismatch it schedules an alarm that ends the process. It then loads settings from an
 * asset properties file and builds the session manager from them. Clients bind through LocalBinder
 * and call openSession, enrollUser or changeEnterprisePassword; each runs the server call as a
 * BackgroundTask, then completeSession initializes the session, re-keys or deletes per-package
 * databases and checks for a solution update before the listener receives a services facade.
 * Activity callbacks move a foreground counter, and at zero a BackgroundMonitor closes the session
 * after about two seconds.
 */
package ch.soltelin.sense.android.core.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import ch.soltelin.sense.android.core.keychain.AndroidKeychain;
import ch.soltelin.sense.android.core.service.context.SenseContext;
import ch.soltelin.sense.android.core.utils.exception.SolutionOutdatedException;
import ch.soltelin.sense.client.api.SessionStatusListener;
import ch.soltelin.sense.client.exception.DeviceNotCompliantException;
import ch.soltelin.sense.client.exception.PasswordNotChangedException;
import ch.soltelin.sense.client.exception.UserAlreadyEnrolledException;
import ch.soltelin.sense.client.exception.UserDisenrolledException;
import ch.soltelin.sense.client.keychain.SenseKeychain;
import ch.soltelin.sense.client.proxy.ProxyConfig;
import ch.soltelin.sense.common.enums.AccessDeniedReason;
import ch.soltelin.sense.common.model.DeviceInformation;
import ch.soltelin.sense.common.model.OperatingSystem;
import ch.soltelin.sense.common.model.SessionContext;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.sdk.SenseConnectionFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.ActiveSession;
import unnamed.AlarmSession;
import unnamed.BackgroundTask;
import unnamed.BackgroundTaskRunner;
import unnamed.ClipboardGuard;
import unnamed.FileCopier;
import unnamed.KeychainSessionService;
import unnamed.LicenceReader;
import unnamed.PackageChecker;
import unnamed.PushSenseClient;
import unnamed.RootDetector;
import unnamed.SessionActivityCallbacks;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class SenseSessionService extends Service implements Sense.SessionService, SessionStatusListener {
	private Logger log = LoggerFactory.getLogger(SenseSessionService.class);
	/**
	 * parseConfig fills these fields. applicationRef and both URLs keep their earlier values when
	 * a key is absent. headers is rebuilt on each parse, and pushSenderId becomes null when its
	 * key is absent.
	 */
	private String applicationRef;
	private URL secServerUrl;
	private URL appServerUrl;
	private Map<String, String> headers;
	private boolean bypassSslVerification;
	private boolean bypassRootDetection;
	private String pushSenderId;
	private String userName;

	/**
	 * Built before the asset is opened, so a missing asset leaves an empty Properties that a later
	 * applyConfig call can fill entirely.
	 */
	private Properties config;

	/**
	 * Null until both server URLs are configured. Each login path checks it first and reports an
	 * IllegalAccessError to the listener when it is null.
	 */
	private KeychainSessionService sessionManager;
	/**
	 * Non-null from a successful login until closeSession. It is assigned inside the background
	 * task and read by the main thread and by BackgroundMonitor.
	 */
	private AlarmSession session;
	private boolean coreServiceEnabled = false;
	/**
	 * The packages whose databases are re-keyed or whose user folders are cleared;
	 * loadPackageInfos rebuilds it on every storage preparation.
	 */
	private ArrayList<SensePackageInfo> packageInfos = new ArrayList<SensePackageInfo>();

	/**
	 * Set by checkSolutionUpdate to the server's answer and passed to the listener's
	 * onUpdateAvailable when that answer is non-null.
	 */
	private String newApplicationId;
	/**
	 * A private copy of the login password, or of the new password when the password is changed.
	 * rekeyDatabases needs it to rewrap the offline storage key, and completeSession zero-fills it
	 * and sets it to null.
	 */
	private char[] password;
	/**
	 * Taken from the options of the last login call; createServices uses it to relax its session
	 * checks.
	 */
	private boolean offlineMode;

	/**
	 * Starts at 1, so a single background report with no prior foreground report brings it to 0
	 * and counts as background.
	 */
	private int activityCount = 1;
	private BackgroundMonitor backgroundMonitor;

	private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
	private Application application;
	/**
	 * Set when more than one package shares this UID; BackgroundMonitor then leaves the session
	 * open.
	 */
	private boolean sharedUid = false;
	private ClipboardGuard clipboardGuard;


	/**
	 * Explicit intent for this class inside the caller's own package, used to start or bind the
	 * service.
	 */
	public static Intent createIntent(Context context) {
		ComponentName component = new ComponentName(context.getPackageName(), SenseSessionService.class.getCanonicalName());
		Intent intent = new Intent();
		intent.setComponent(component);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// 1800 seconds; the alarm below multiplies it by 1000 to get 1,800,000 ms.
		final int DEFAULT_TIMEOUT_SECONDS = 30 * 60;
		boolean enabled = false;

		try {
			JSONObject licence = LicenceReader.loadLicence(this);
			if (licence != null) {
				// An exact match enables the service, and so does a trailing-star prefix. For
				// example, the licence value "com.example.*" gives the prefix "com.example.",
				// which matches "com.example.app". A JSONException, such as a missing key, leaves
				// enabled false and therefore starts trial mode.
				String licenceAndroidId = licence.getString("androidIdentifier");
				enabled = getPackageName().equals(licenceAndroidId) || (licenceAndroidId.endsWith("*")
						&& getPackageName().startsWith(licenceAndroidId.substring(0, licenceAndroidId.lastIndexOf("*"))));
			}
		} catch (JSONException e) {
		}


		if (!enabled) {
			alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					log.debug("Killing client process. Maximum allowed time for Sense exceeded. Use a commercial licence in order to be able to use Sense indefinitely.");
					System.exit(0);
				}
			};
			// The random action string means only the PendingIntent below can trigger this
			// receiver, and the random request code keeps that PendingIntent separate from others
			// the app creates.
			String action = UUID.randomUUID().toString();
			int code = new SecureRandom().nextInt();

			registerReceiver(receiver, new IntentFilter(action));

			alarmIntent = PendingIntent.getBroadcast(this, code, new Intent(action), PendingIntent.FLAG_UPDATE_CURRENT);

			int timeoutSeconds = DEFAULT_TIMEOUT_SECONDS;

			// From KitKat onward set() may be deferred or batched, so setExact is used there to
			// fire at the deadline. Older versions only have set().
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (timeoutSeconds * 1000), alarmIntent);
			} else {
				alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (timeoutSeconds * 1000), alarmIntent);
			}

			log.debug("Launched trial mode. Watchdog scheduled to this instance to be killed in {} seconds", timeoutSeconds);
		}

		try {
			log.debug("Loading client configuration");
			config = new Properties();
			// try-with-resources closes the asset stream even if load throws.
			try (InputStream inStream = getAssets().open("sense-config.properties")) {
				config.load(inStream);
			}

			// Runs only when the asset loaded. Otherwise the session manager stays null until a
			// caller invokes applyConfig.
			applyDefaultConfig();
		} catch (IOException e) {
			log.debug("Client configuration file not found. Manual initialization needed");
		}

		// coreServiceEnabled is computed inside applyConfig, so this start happens only when the
		// asset loaded.
		if (coreServiceEnabled) {
			startService(SenseCoreService.createIntent(this));
		}

		// The guard exists only on API 14 and later; elsewhere it stays null.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			clipboardGuard = new ClipboardGuard(this);
		}
	}

	void applyDefaultConfig() {
		applyConfig(null);
	}

	/**
	 * Caller properties override file values key by key, and then every field is re-parsed. A new
	 * session manager replaces the old one whenever both URLs are valid.
	 */
	public void applyConfig(Properties props) {
		if (props != null) {
			for (String key : props.stringPropertyNames()) {
				config.put(key, props.getProperty(key));
			}
		}
		parseConfig();
		createSessionManager();
		// Computed after parsing so onCreate can decide whether to start the core service.
		coreServiceEnabled = PackageChecker.isSenseCorePackage(this, getPackageName());
	}

	private void parseConfig() {

		if (config.containsKey("application-ref")) {
			applicationRef = config.getProperty("application-ref");
			log.debug("application ref set to {}", applicationRef);
		}

		// An empty user-agent value adds no header, leaving the client's default in place.
		headers = new HashMap<String, String>();
		if (config.containsKey("user-agent")) {
			if (!config.getProperty("user-agent").isEmpty()) {
				headers.put("User-Agent", config.getProperty("user-agent"));
				log.debug("setting user agent: {}", headers.get("User-Agent"));
			}
		}

		// Boolean.valueOf accepts "true" in any letter case; any other value, including a missing
		// key, yields false.
		bypassRootDetection = Boolean.valueOf(config.getProperty("bypass-root-detection", "false"));
		bypassSslVerification = Boolean.valueOf(config.getProperty("bypass-ssl-verification", "false"));
		log.debug("setting SSL verification to: {}", bypassSslVerification);

		// A malformed URL is only logged and the previous value is kept. On the first parse that
		// value is null, so createSessionManager then skips building a manager.
		try {
			if (config.containsKey("sec-server-url")) {
				secServerUrl = new URL(config.getProperty("sec-server-url"));
				log.debug("security server set to {}", secServerUrl.toExternalForm());
			}
		} catch (MalformedURLException e) {
			log.warn("Invalid URL for the security server {}", e);
		}

		try {
			if (config.containsKey("app-server-url")) {
				appServerUrl = new URL(config.getProperty("app-server-url"));
				log.debug("application server set to {}", appServerUrl.toExternalForm());
			}
		} catch (MalformedURLException e) {
			log.warn("Invalid URL for the application server {}", e);
		}

		pushSenderId = config.getProperty("push-sender-id");
		log.debug("PushSenderId: {}", pushSenderId);
		log.debug("PushSenderId: {}", pushSenderId);
	}

	private void createSessionManager() {

		// When either URL is missing, a manager built by an earlier call is kept unchanged.
		if (appServerUrl != null && secServerUrl != null) {
			sessionManager = new PushSenseClient(
					applicationRef, secServerUrl, appServerUrl, new AndroidKeychain(this),
					this, headers, bypassSslVerification, pushSenderId);
		} else {
			log.warn("Cannot initialize session service. Invalid or Missing URLs");
		}
	}


	private final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder {
		public SenseSessionService getService() {
			return SenseSessionService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		log.debug("service client binding to service");
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system will not recreate this service after killing it; it lives through its
		// bindings.
		return START_NOT_STICKY;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);

		log.debug("client has been rebound");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		log.debug("client has unbound from service");
		// Returning true makes the system call onRebind, rather than onBind, when a client binds
		// again.
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The session is closed before anything else is torn down, so the server close still runs
		// while the service's state is intact.
		closeSession();
		// The callbacks are registered once per service (if a bound Activity or Service registered
		// them), so they stay until the service ends: a session opened after a close is watched too.
		if (lifecycleCallbacks != null) {
			application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
		}
		if (coreServiceEnabled) {
			stopService(SenseCoreService.createIntent(this));
		}
		if (clipboardGuard != null) {
			clipboardGuard.resume();
		}
		log.debug("Service {} terminated", SenseSessionService.class.getName());
	}

	@Override
	public void closeSession() {

		log.info("Closing session...");

		// A second call, or a call before any login, returns here without touching the cache or
		// the server.
		if (session == null) {
			log.info("Session already closed.");
			return;
		}

		log.debug("deleting cache dir {}", getCacheDir().getAbsolutePath());
		// Deleted synchronously, before the server call, so cached files are gone even if the
		// server close times out.
		FileCopier.deleteRecursively(getCacheDir());

		// The server call runs on its own thread so a slow network can delay this method by at
		// most the join timeout below.
		Thread closeThread = new Thread() {

			@Override
			public void run() {
				log.info("Closing server session...");
				if (sessionManager != null && session != null) {
					sessionManager.closeSession(session);
					log.info("Server session closed.");
				} else {
					log.info("Server session already closed.");
				}
			}
		};
		closeThread.start();

		try {
			// Waits at most 3000 ms. An interrupt is ignored, and the session field is cleared
			// either way.
			closeThread.join(3000);
		} catch (InterruptedException e) {
		}

		session = null;
	}

	@Override
	public void openSession(String username, char[] password, Sense.SenseSessionEstablishmentListener listener) {
		// Options 0 means an online login with storage preparation and the update check.
		login(username, password, null, listener, 0);
	}

	@Override
	public void openSession(String username, char[] password, Sense.SenseSessionEstablishmentListener listener, int options) {
		login(username, password, null, listener, options);
	}

	@Override
	public void enrollUser(String username, char[] oldPassword, char[] newPassword, Sense.SenseSessionEstablishmentListener listener) {
		login(username, oldPassword, newPassword, listener, 0);
	}

	/**
	 * options is a bit set of the FLAG_ constants. Exceptions are returned from execute, not
	 * thrown, so onResult can route them to onLoginFailed.
	 */
	private void login(final String username, final char[] password, final char[] newPassword, final Sense.SenseSessionEstablishmentListener listener, final int options) {

		// Tested bit-wise. For example, FLAG_OFFLINE_MODE combined with FLAG_SKIP_UPDATE sets
		// offlineMode true. The field is updated even when the login later fails.
		offlineMode = (options & FLAG_OFFLINE_MODE) == FLAG_OFFLINE_MODE;

		if (sessionManager == null) {
			log.error("Illegal access. Session service not initialized.");
			listener.onLoginFailed(new IllegalAccessError("Session service not initialized"));
			return;
		}

		// When a session already exists, generateRandomBytes is called on it before the new login
		// replaces the field.
		if (session != null) {
			session.generateRandomBytes();
		}

		try {
			// A non-compliant device is reported synchronously on the caller's thread, and no
			// background work starts.
			checkDeviceCompliance();
		} catch (DeviceNotCompliantException e) {
			listener.onLoginFailed(e);
			return;
		}

		// A clone, so completeSession can wipe this copy without touching the caller's array,
		// which is what the manager calls below receive.
		this.password = password.clone();
		new BackgroundTaskRunner(new BackgroundTask() {
			@Override
			public Object execute(Object... params) {
				// The offline flag takes priority over newPassword; only enrollUser passes a
				// non-null newPassword.
				try {
					if (offlineMode) {
						session = (AlarmSession) sessionManager.openOfflineSession(username, password);
					} else if (newPassword != null) {
						session = (AlarmSession) sessionManager.enrollUser(username, password, newPassword, getDeviceInformation());
					} else {
						session = (AlarmSession) sessionManager.openSession(username, password, getDeviceInformation());
					}
				} catch (AuthenticationException e) {
					return e;
				} catch (IOException e) {
					return e;
				} catch (ServerException e) {
					return e;
				} catch (AccountLockedException e) {
					return e;
				} catch (UserDisenrolledException e) {
					return e;
				} catch (UserAlreadyEnrolledException e) {
					return e;
				} catch (AccessDeniedException e) {
					return e;
				}
				// Set only after the manager call succeeds, because storage preparation builds
				// folder names from getUserName.
				SenseSessionService.this.userName = username;

				// Offline logins skip session initialization, storage preparation and the update
				// check.
				if (!offlineMode) {
					try {
						completeSession(options);
					} catch (SolutionOutdatedException e) {
						return e;
					}
				}
				return session;
			}

			@Override
			public void onResult(Object result) {
				// An outdated solution still counts as a successful login. The listener gets
				// onUpdateAvailable first and then onLoginSuccessful.
				if (result instanceof SolutionOutdatedException) {
					listener.onUpdateAvailable(newApplicationId);
					listener.onLoginSuccessful(createServices());
				} else if (result instanceof Throwable) {
					listener.onLoginFailed((Throwable) result);
				} else {
					listener.onLoginSuccessful(createServices());
				}
			}
		}).execute();
	}

	@Override
	public void changeEnterprisePassword(final String username, final char[] oldPassword, final char[] newPassword, final Sense.SenseSessionEstablishmentListener listener) {
		// Unlike login there is no compliance check and no offline branch, and completeSession
		// always runs with options 0.
		if (sessionManager == null) {
			log.error("Illegal access. Session service not initialized.");
			listener.onLoginFailed(new IllegalAccessError("Session service not initialized"));
			return;
		}

		// As in login: the new password re-wraps the offline storage key, and completeSession wipes it.
		this.password = newPassword.clone();
		new BackgroundTaskRunner(new BackgroundTask() {
			@Override
			public Object execute(Object... params) {
				try {
					session = (AlarmSession) sessionManager.changeEnterprisePassword(username, oldPassword, newPassword, getDeviceInformation());
				} catch (IOException e) {
					return e;
				} catch (ServerException e) {
					return e;
				} catch (PasswordNotChangedException e) {
					return e;
				} catch (AuthenticationException e) {
					return e;
				} catch (AccountLockedException e) {
					return e;
				} catch (UserDisenrolledException e) {
					return e;
				} catch (AccessDeniedException e) {
					return e;
				}
				SenseSessionService.this.userName = username;

				try {
					completeSession(0);
				} catch (SolutionOutdatedException e) {
					return e;
				}
				return session;
			}

			@Override
			public void onResult(Object result) {
				if (result instanceof SolutionOutdatedException) {
					listener.onUpdateAvailable(newApplicationId);
					listener.onLoginSuccessful(createServices());
				} else if (result instanceof Throwable) {
					listener.onLoginFailed((Throwable) result);
				} else {
					listener.onLoginSuccessful(createServices());
				}
			}
		}).execute();
	}

	/**
	 * Four entries are sent to the server with each online login: model, system name, system
	 * version and device name.
	 */
	private Collection<DeviceInformation> getDeviceInformation() {
		ArrayList<DeviceInformation> deviceInformations = new ArrayList<DeviceInformation>();
		deviceInformations.add(new DeviceInformation(DeviceInformation.Name.Model, Build.MANUFACTURER + " " + Build.MODEL));
		deviceInformations.add(new DeviceInformation(DeviceInformation.Name.SystemName, OperatingSystem.ANDROID.toString()));
		deviceInformations.add(new DeviceInformation(DeviceInformation.Name.SystemVersion, Build.VERSION.RELEASE));
		deviceInformations.add(new DeviceInformation(DeviceInformation.Name.Name, getDeviceName()));
		return deviceInformations;
	}

	private String getDeviceName() {
		//This call requires a Looper.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& Looper.myLooper() == null) {
			// The device name is read on the background task's thread, which may have no Looper on
			// these older versions.
			Looper.prepare();
		}
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (bluetoothAdapter == null) {
			// Without Bluetooth the name falls back to the same manufacturer and model string used
			// for the Model entry.
			return Build.MANUFACTURER + " " + Build.MODEL;
		}

		return bluetoothAdapter.getName();
	}

	/**
	 * Options act as skip bits. For example, FLAG_SKIP_UPDATE alone still prepares storage but
	 * skips the update check. The finally block wipes the password even when the update check
	 * throws.
	 */
	private void completeSession(int options) throws SolutionOutdatedException {

		try {
			session.initialize(this);
			cancelNotification();

			// FLAG_SKIP_STORAGE_KEY_RENEWAL skips the whole storage preparation
			if ((options & FLAG_SKIP_STORAGE_KEY_RENEWAL) != FLAG_SKIP_STORAGE_KEY_RENEWAL) {
				prepareStorage();
			}

			if ((options & FLAG_SKIP_UPDATE) != FLAG_SKIP_UPDATE) {
				checkSolutionUpdate();
			}
		} finally {
			// The array is zero-filled before the reference is dropped, so the characters do not
			// stay in memory until garbage collection.
			Arrays.fill(password, '\0');
			password = null;
		}
	}

	private void loadPackageInfos() {

		// Lists every package installed under this process's UID, which includes this package.
		String[] packages = getPackageManager().getPackagesForUid(android.os.Process.myUid());
		packageInfos = new ArrayList<SensePackageInfo>();

		for (String name : packages) {
			try {
				SensePackageInfo packageInfo = new SensePackageInfo();
				packageInfo.setPackageName(getPackageManager().getApplicationInfo(name, 0).packageName);
				// Throws IllegalStateException when the package has no readable config asset. That
				// exception is not caught here, so it leaves this method.
				packageInfo.setAppRef(readApplicationRef(name));
				packageInfos.add(packageInfo);
			} catch (PackageManager.NameNotFoundException e) {
				log.error("Package {} not found", name);
			}
		}

		// A single package with the core service enabled adds the packages found by
		// queryPackageInfos; two or more packages mark the UID as shared.
		if (packageInfos.size() <= 1 && coreServiceEnabled) {
			packageInfos.addAll(queryPackageInfos());
		} else if (packageInfos.size() > 1) {
			sharedUid = true;
		}
	}

	private String readApplicationRef(String pkg) {

		try {
			Properties props = new Properties();
			AssetManager assets = getPackageManager().getResourcesForApplication(pkg).getAssets();
			try (InputStream inputStream = assets.open("sense-config.properties")) {
				props.load(inputStream);
				return props.getProperty("application-ref");
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot load Sense config file", e);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Cannot load Sense config file", e);
		}
	}

	private List<SensePackageInfo> queryPackageInfos() {

		// setPackage limits the query to activities declared in this package. Each result supplies
		// a class name, icon and, if meta-data is present, an application ref.
		Intent intent = new Intent("ch.soltelin.sense.android.ACTION_START_APPLICATION");
		intent.setPackage(getPackageName());

		List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, PackageManager.GET_META_DATA);
		List<SensePackageInfo> sensePackageInfos = new ArrayList<SensePackageInfo>();

		for (ResolveInfo activity : activities) {
			SensePackageInfo packageInfo = new SensePackageInfo();
			ActivityInfo activityInfo = activity.activityInfo;
			packageInfo.setClassName(activityInfo.name);
			packageInfo.setPackageName(activityInfo.packageName);
			packageInfo.setIcon(activityInfo.loadIcon(getPackageManager()));
			if (activityInfo.metaData != null) {
				packageInfo.setAppRef(activityInfo.metaData.getString("application-ref"));
			}
			sensePackageInfos.add(packageInfo);
		}

		return sensePackageInfos;
	}

	/**
	 * Each method reads the current session on every call, so a facade handed out earlier starts
	 * throwing after closeSession. The connection factory, session context and proxy getters skip
	 * the null check when offlineMode is set.
	 */
	private Sense.SenseServices createServices() {
		return new Sense.SenseServices() {

			@Override
			public SenseContext getSenseContext() {
				if (getSession() == null) {
					throw new IllegalStateException("No valid session found. You must open a session before using this service");
				}
				// A new context is built per call, carrying whichever storage keys the session
				// holds at that moment.
				return new SenseContext(SenseSessionService.this, applicationRef, userName, getSession().getStorageKey(), getSession().getTempStorageKey());
			}

			@Override
			public SenseConnectionFactory getSenseConnectionFactory() {
				if (getSession() == null && !offlineMode) {
					throw new IllegalStateException("No valid session found. You must open an online session before using this service");
				}
				return sessionManager.getSenseConnectionFactory(applicationRef, getSession());
			}

			@Override
			public SessionContext getSessionContext() {
				if (getSession() == null && !offlineMode) {
					throw new IllegalStateException("No valid session found. You must open an online session before using this service");
				}
				return session.getContext();
			}

			@Override
			public void addSessionStatusListener(SessionStatusListener sessionStatusListener) {
				if (getSession() == null) {
					throw new IllegalStateException("No valid session found. You must open a session before using this service");
				}
				session.addListener(sessionStatusListener);
			}

			@Override
			public ProxyConfig getProxyConfig() {
				if (getSession() == null && !offlineMode) {
					throw new IllegalStateException("No valid session found. You must open an online session before using this service");
				}
				return session.getProxyConfig();
			}

			@Override
			public boolean isOffline() {
				if (getSession() == null) {
					throw new IllegalStateException("No valid session found. You must open a session before using this service");
				}
				return session.isOffline();
			}
		};
	}

	private void cancelNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1);
	}

	private void checkDeviceCompliance() throws DeviceNotCompliantException {
		// Rooted devices are refused unless bypass-root-detection is true in the configuration.
		if (RootDetector.isRooted() && !bypassRootDetection) {
			throw new DeviceNotCompliantException("Access denied. Reason: " + AccessDeniedReason.UNTRUSTED_DEVICE);
		}
	}

	private void checkSolutionUpdate() throws SolutionOutdatedException {
		AndroidKeychain keychain = new AndroidKeychain(this);
		String currentApplicationId = keychain.getCurrentApplicationId();
		// On the first login without the core service, the solution id is stored and the method
		// returns without asking the server. If storing fails, it falls through to the server
		// check with a null current id.
		if (currentApplicationId == null && !coreServiceEnabled) {
			try {
				log.debug("storing installed application uuid");
				keychain.updateCurrentApplicationId(session.getContext().getSolutionUniqueId());
				return;
			} catch (IOException e) {
				log.error("Failed to store current applicationId");
			}
		}

		// A non-null result means a newer solution exists. Its id is stored and the exception
		// tells the caller to report an available update.
		newApplicationId = sessionManager.updateSolution(currentApplicationId, session);
		if (newApplicationId != null) {
			try {
				log.debug("Storing new available applicationId.");
				keychain.getCurrentApplicationId();
				session.getContext().getSolutionUniqueId();
				keychain.updateNewApplicationId(session.getContext().getSolutionUniqueId());
			} catch (IOException e) {
				log.error("Error while saving the new application version");
			}
			throw new SolutionOutdatedException();
		}
	}

	private void prepareStorage() {
		loadPackageInfos();

		// With local storage disabled, the user's folders are deleted. With it enabled, databases
		// are re-keyed only when the server sent a new storage key.
		if (session.getContext().isLocalStorageEnabled()) {
			if (hasNewStorageKey()) {
				rekeyDatabases();
			}
		} else {
			clearStorage();
		}
	}

	/**
	 * A non-null new storage key is one from the server that has not yet been applied to
	 * the databases.
	 */
	private boolean hasNewStorageKey() {
		return session.getNewStorageKey() != null;
	}

	private void clearStorage() {
		log.debug("clearing storage content for sharing package...");
		// Each package can hold user data in two layouts. For a user "u1" and app ref "r1", those
		// are dataDir/app_u1 and dataDir/app_r1/u1. Both are deleted when they exist.
		for (SensePackageInfo packageInfo : packageInfos) {
			log.debug("clearing package {}: ", packageInfo.getName());
			Context packageContext = null;
			try {
				// An uninstalled package aborts the whole operation with IllegalStateException
				// instead of being skipped.
				packageContext = createPackageContext(packageInfo.getPackageName(), Context.CONTEXT_INCLUDE_CODE);
			} catch (PackageManager.NameNotFoundException e) {
				throw new IllegalStateException(e);
			}

			File file = new File(packageContext.getApplicationInfo().dataDir, "app_" + getUserName());
			if (file.exists()) {
				log.debug("deleting folder {}", file.getAbsolutePath());
				FileCopier.deleteRecursively(file);
			}

			file = new File(packageContext.getApplicationInfo().dataDir, "app_" + packageInfo.getAppRef() + File.separator + getUserName());
			if (file.exists()) {
				log.debug("deleting folder {}", file.getAbsolutePath());
				FileCopier.deleteRecursively(file);
			}

		}
	}

	private void rekeyDatabases() {
		long startTime = System.currentTimeMillis();
		log.debug("Starting rekey procedure");
		for (SensePackageInfo packageInfo : packageInfos) {
			Context packageContext = null;
			try {
				packageContext = createPackageContext(packageInfo.getPackageName(), Context.CONTEXT_INCLUDE_CODE);
			} catch (PackageManager.NameNotFoundException e) {
				throw new IllegalStateException(e);
			}

			SenseContext senseContext;
			// If the shared per-user folder exists, the context is built with a null app ref to
			// address it. Otherwise the per-app-ref layout is used.
			File file = new File(packageContext.getApplicationInfo().dataDir, "app_" + getUserName());
			if (file.exists()) {
				log.debug("a secure identical storage exists for the user. Wiping this securely ");
				senseContext = new SenseContext(packageContext, null, getUserName(), session.getStorageKey(), session.getTempStorageKey());
			} else {
				log.debug("using separate storage area for this user");
				senseContext = new SenseContext(packageContext, packageInfo.getAppRef(), getUserName(), session.getStorageKey(), session.getTempStorageKey());
			}

			log.debug("cleaning data for package {}, app_ref {}", packageInfo.getPackageName(), packageInfo.getAppRef());

			// Every file in the databases directory is treated as a database and re-keyed one by
			// one.
			String[] dbs = senseContext.getDir("databases", Context.MODE_PRIVATE).list();
			for (String db : dbs) {
				rekeyDatabase(db, senseContext);
			}
		}

		// Only after every database is re-keyed does the new key replace the storage key.
		// Nulling the new storage key stops the next login from re-keying again.
		session.setStorageKey(session.getNewStorageKey().clone());

		session.setNewStorageKey(null);

		SenseKeychain keychain = session.getKeychain();

		// Only users with offline access have a wrapped key in the keychain. It is rewrapped with
		// the password copy that login kept for this step.
		if (keychain.isOfflineEnabled(userName)) {
			keychain.updateStorageKey(userName, password, session.getStorageKey());
		}

		// The server is acknowledged only after all databases and the local key are switched.
		sendAck();
		long endTime = System.currentTimeMillis();
		log.debug("Rekey procedure completed in {} seconds", (endTime - startTime) / 1000);
	}


	private void rekeyDatabase(String database, SenseContext senseContext) {
		log.debug("rekeying db {}", database);
		SQLiteDatabase db;
		try {
			// The context opens the database with the session's current storage key. If it cannot
			// be opened, the database is deleted rather than kept under a key that will no longer
			// be stored.
			db = senseContext.openOrCreateEncryptedDatabase(database, Context.MODE_PRIVATE, null);
		} catch (SQLiteException e) {
			log.error("can't open database, database deleted, cause: ", e);
			senseContext.deleteDatabase(database);
			return;
		}

		// Builds a raw hex key literal. For example, key bytes 0A FF give x'0aff', and
		// sqlEscapeString then quotes it as 'x''0aff'''.
		String key = "x'" + new String(Hex.encode(session.getNewStorageKey())) + "'";
		String pragma = "PRAGMA rekey = " + DatabaseUtils.sqlEscapeString(key);
		long startTime = System.currentTimeMillis();

		try {
			// Any failure during the rekey, commit or close deletes the database, so no file is
			// left under a key the session no longer holds.
			db.beginTransaction();
			db.execSQL(pragma);
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			long endTime = System.currentTimeMillis();
			log.debug("database {} re-keyed in {} seconds", database, (endTime - startTime) / 1000);
		} catch (Exception e) {
			log.error("SQLcipher rekey failed, database deleted, cause: ", e);
			senseContext.deleteDatabase(database);
		}
	}

	/**
	 * If the server rejects the acknowledgement, the user's folders are cleared, although the
	 * local key swap has already happened.
	 */
	private void sendAck() {
		try {
			sessionManager.renewKey(session);
		} catch (Exception e) {
			log.error("server error while sending ack, storage cleared, cause: ", e);
			clearStorage();
		}
	}

	@Override
	public void hasExpired() {
		log.debug("Service {} is expired", SenseSessionService.class.getName());
		closeSession();
	}

	@Override
	public void hasLocked() {
		log.debug("Service {} is locked", SenseSessionService.class.getName());
	}

	private PendingIntent alarmIntent;
	private AlarmManager alarmManager;

	@Override
	public boolean isSessionValid() {
		// False when no session exists, so callers need no separate null check.
		return session != null && session.isValid();
	}

	@Override
	public boolean isSessionLocked() {
		return session != null && session.isLocked();
	}

	@Override
	public boolean isSessionOffline() {
		return session != null && session.isOffline();
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public boolean isBypassSslVerification() {
		return bypassSslVerification;
	}

	public URL getAppServerUrl() {
		return appServerUrl;
	}

	public ActiveSession getSession() {
		return session;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Dereferences the session directly, so it may only be called while a session is open.
	 */
	public ProxyConfig getSessionProxyConfig() {
		return session.getProxyConfig();
	}

	@Override
	public List<String> getEnrolledUsers() {
		try {
			return new AndroidKeychain(this).getAllUsers();
		} catch (IOException e) {
			// An unreadable keychain yields null, not an empty list.
			return null;
		}
	}

	/**
	 * The counter changes under the service lock shared with BackgroundMonitor. For example, from
	 * 1 a background report gives 0 and starts the monitor, and a foreground report back to 1
	 * cancels it.
	 */
	public void setAppForeground(boolean foreground) {
		synchronized (this) {
			if (foreground) {
				activityCount++;
			} else {
				activityCount--;
			}
		}
		log.debug("Activity count {}", activityCount);
		updateBackgroundMonitor(activityCount == 0);
	}

	private void updateBackgroundMonitor(boolean background) {

		// Each change cancels the pending monitor, so only the latest background transition can
		// close the session.
		if (backgroundMonitor != null) {
			backgroundMonitor.cancel();
		}

		// The clipboard guard is resumed while the app is in the background and suspended while it
		// is in the foreground.
		if (background) {
			clipboardGuard.resume();
		} else {
			clipboardGuard.suspend();
		}

		// A monitor starts only in the background, with an open session whose context disallows
		// background execution.
		if (background && session != null && !session.getContext().isBackgroundExecutionEnabled()) {
			backgroundMonitor = new BackgroundMonitor();
			backgroundMonitor.start();
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void registerLifecycleCallbacks(Application application) {
		synchronized (this) {
			this.application = application;
			// Only the first call registers callbacks; later calls just store the application they
			// pass.
			if (lifecycleCallbacks == null) {
				log.debug("subscribing application activities with service {}", application.getPackageName());
				lifecycleCallbacks = new SessionActivityCallbacks(this);
				application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
			}
		}
	}

	/**
	 * Waits about two seconds before closing the session, so a quick switch between activities,
	 * where the count briefly reaches zero, does not close it.
	 */
	class BackgroundMonitor extends Thread {
		/**
		 * volatile so a cancel from another thread is seen at the next check.
		 */
		private volatile boolean cancelled = false;

		@Override
		public void run() {
			awaitBackground();
		}

		private final void awaitBackground() {
			// Counts down in 500 ms steps: 1500, 1000, 500, then 0, which means four sleeps of
			// about two seconds in total. A cancel is noticed within one step.
			long remaining = 2000;

			while (true) {
				remaining -= 500;

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}

				if (cancelled) return;
				if (remaining <= 0) break;
			}

			// Taken on the same lock as setAppForeground, so the count cannot change while it is
			// checked. A count back above zero keeps the session open.
			synchronized (SenseSessionService.this) {
				if (activityCount <= 0 && session != null && !sharedUid) {
					log.info("Background execution detected. Closing Sense");
					session.close();
				}
			}
		}

		public final void cancel() {
			this.cancelled = true;
		}
	}
}
