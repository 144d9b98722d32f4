package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import ch.soltelin.sense.android.core.service.SenseCoreService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Recognises the Sense core package: the one whose sense-config.properties asset says
 * "application-ref=sense-core".
 */
public class PackageChecker {

	/**
	 * Reads the config asset of the given package. False when the package or its config cannot be
	 * read.
	 */
	public static boolean isSenseCorePackage(Context context, String packageName) {
		try {
			Properties config = new Properties();
			InputStream in = context.createPackageContext(packageName, 0).getAssets().open("sense-config.properties");
			try {
				config.load(in);
			} finally {
				in.close();
			}
			return "sense-core".equals(config.getProperty("application-ref"));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The explicit intent of the SenseCoreService of the core package among the packages sharing
	 * this process's UID. Throws IllegalStateException when none of them is the core.
	 */
	public static Intent coreIntent(Context context) {
		for (String packageName : context.getPackageManager().getPackagesForUid(Process.myUid())) {
			if (isSenseCorePackage(context, packageName)) {
				return new Intent().setComponent(new ComponentName(packageName, SenseCoreService.class.getName()));
			}
		}
		throw new IllegalStateException("Sense core is not found");
	}
}
