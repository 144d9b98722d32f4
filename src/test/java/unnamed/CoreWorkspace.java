package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import ch.soltelin.sense.android.core.interservice.DocumentConstants;
import ch.soltelin.sense.android.core.service.Sense;
import ch.soltelin.sense.android.core.service.SenseCore;
import ch.soltelin.sense.android.core.service.SenseCoreService;
import ch.soltelin.sense.android.core.service.SenseSessionService;
import ch.soltelin.sense.common.model.SessionContext;

import java.io.File;
import java.util.Properties;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test helper: a Sense core workspace as Android runs it under Robolectric. The test app is a
 * business package; the core package and a viewer package (their own assets, target/test-*.apk)
 * share its UID. The core runs SenseSessionService (a core component binds it through Sense.bind and
 * enrols a user) and the SenseCoreService it starts; the viewer declares business services guarded
 * by the core's inter-service permission and signed like the core, a stranger package one signed
 * otherwise.
 */
class CoreWorkspace extends SenseApp {

	static final String CORE = "ch.soltelin.sense.android.workspace", VIEWER = "ch.soltelin.sense.android.viewer",
			STRANGER = "ch.soltelin.sense.android.stranger", PERMISSION = CORE + ".permission.ACCESS_SENSE_INTER_SERVICE";
	final Application app = RuntimeEnvironment.getApplication();
	final ShadowPackageManager packages = shadowOf(app.getPackageManager());
	final Context core;
	final SenseSessionService sessionService;
	final CoreAppService coreApp;
	SenseCoreService coreService;

	CoreWorkspace() throws Exception {
		super(localStorage());
		server.host(new ExampleApplication("sense-example"));
		install(CORE, "core", "target/test-core.apk");
		component(new ActivityInfo(), CORE, CORE + ".MenuActivity", null, Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		install(VIEWER, "core", "target/test-viewer.apk");
		component(new ActivityInfo(), VIEWER, ViewerActivity.class.getName(), PERMISSION, DocumentConstants.ACTION_DISPLAY_PDF);
		component(new ServiceInfo(), VIEWER, ViewerService.class.getName(), PERMISSION, DocumentConstants.ACTION_DISPLAY_IMAGE);
		component(new ServiceInfo(), VIEWER, VIEWER + ".OpenService", null, DocumentConstants.ACTION_STORE_FILE);
		install(STRANGER, "stranger", null);
		component(new ActivityInfo(), STRANGER, STRANGER + ".VideoActivity", PERMISSION, DocumentConstants.ACTION_DISPLAY_VIDEO);
		ShadowPackageManager.resources.put(app.getPackageName(), app.getResources());
		packages.setPackagesForUid(Process.myUid(), app.getPackageName(), CORE, VIEWER);
		core = app.createPackageContext(CORE, Context.CONTEXT_INCLUDE_CODE);
		Intent intent = SenseSessionService.createIntent(core);
		sessionService = start(new SenseSessionService(), core);
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), sessionService.onBind(intent));
		Properties config = new Properties();
		config.setProperty("sec-server-url", server.getSecurityServerUrl().toString());
		config.setProperty("app-server-url", server.getApplicationServerUrl().toString());
		coreApp = start(new CoreAppService(), core);
		Sense.bind(coreApp, this, null, config);
		idle();
	}

	/** A package signed with the given name, its apk (manifest and assets) and data directory as installed */
	private void install(String name, String signature, String apk) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.signatures = new Signature[] { new Signature(signature.getBytes()) };
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.dataDir = new File(new File(app.getApplicationInfo().dataDir).getParentFile(), name).getPath();
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk == null ? null : new File(apk).getAbsolutePath();
		packages.installPackage(info);
		if (apk != null) {
			// Robolectric serves getResourcesForApplication from this table: the package's own apk, as createPackageContext loads it
			ShadowPackageManager.resources.put(name, app.createPackageContext(name, 0).getResources());
		}
	}

	/** A component of a package answering the action, guarded by the permission; the viewer's name its application-ref in the meta-data */
	private IntentFilter component(ComponentInfo info, String packageName, String className, String permission, String action) {
		info.packageName = packageName;
		info.name = className;
		if (VIEWER.equals(packageName)) {
			info.metaData = new Bundle();
			info.metaData.putString("application-ref", "sense-viewer");
		}
		IntentFilter filter = new IntentFilter(action);
		ComponentName name = new ComponentName(packageName, className);
		if (info instanceof ActivityInfo) {
			((ActivityInfo) info).permission = permission;
			packages.addOrUpdateActivity((ActivityInfo) info);
			packages.addIntentFilterForActivity(name, filter);
		} else {
			((ServiceInfo) info).permission = permission;
			packages.addOrUpdateService((ServiceInfo) info);
			packages.addIntentFilterForService(name, filter);
		}
		return filter;
	}

	/** Android's part: the service is attached to its package's context and created */
	<T extends Service> T start(T service, Context context) throws Exception {
		ReflectionHelpers.callInstanceMethod(Service.class, service, "attach", ClassParameter.from(Context.class, context),
				ClassParameter.from(ActivityThread.class, null), ClassParameter.from(String.class, service.getClass().getName()),
				ClassParameter.from(IBinder.class, null), ClassParameter.from(Application.class, app),
				ClassParameter.from(Object.class, null));
		service.onCreate();
		return service;
	}

	private static SessionContext localStorage() {
		SessionContext context = SenseApp.context();
		context.setLocalStorageEnabled(true);
		return context;
	}

	/** Enrols alice in the core */
	CoreWorkspace open() throws Exception {
		Object result = enrol("alice", "enterprise", "enrol");
		if (!(result instanceof Sense.SenseServices)) {
			throw new AssertionError(result);
		}
		return this;
	}

	/**
	 * Android starts the SenseCoreService that the core's session service started; the business
	 * packages see its binder as another process does, every call marshalled through transact.
	 */
	CoreWorkspace startCore() throws Exception {
		Intent started = started(SenseCoreService.class.getName());
		coreService = start(new SenseCoreService(), core);
		shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), remote(coreService.onBind(started)));
		idle();
		return this;
	}

	/** The next service started of that class */
	Intent started(String className) {
		Intent started;
		while (!className.equals((started = shadowOf(app).getNextStartedService()).getComponent().getClassName())) {
		}
		return started;
	}

	/** A binder of another process: no local interface, each call goes through transact */
	static IBinder remote(final IBinder binder) {
		return new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return binder.transact(code, data, reply, flags);
			}
		};
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Override
	void close() {
		Sense.unbind(coreApp);
		server.stop();
	}

	/** A component of the core package that binds the session service */
	public static class CoreAppService extends Service {

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	/** A business activity of the viewer package, bound to the core */
	public static class ViewerActivity extends Activity implements SenseCore.SenseCoreLifecycleListener {
		SenseCore.SenseCoreServices services;

		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			SenseCore.bind(this, this);
		}

		@Override
		public void onStart(SenseCore.SenseCoreServices services) {
			this.services = services;
		}
	}

	/** A business service of the viewer package, bound to the core */
	public static class ViewerService extends Service implements SenseCore.SenseCoreLifecycleListener {
		SenseCore.SenseCoreServices services;

		@Override
		public void onCreate() {
			SenseCore.bind(this, this);
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onStart(SenseCore.SenseCoreServices services) {
			this.services = services;
		}
	}
}
