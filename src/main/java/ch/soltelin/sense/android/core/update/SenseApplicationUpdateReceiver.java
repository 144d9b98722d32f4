/*
 * Handles a package broadcast and completes a pending application-id change in AndroidKeychain. It
 * resolves the package named in the intent data and acts only when that package runs under this
 * process's UID. It then reads application-ref from the bundled config asset and, if a new id is
 * pending, promotes it to current and clears the pending value. A missing package, a missing ref,
 * the ref "sense-core", or no pending id each end the work with a log line.
 */
package ch.soltelin.sense.android.core.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Process;

import ch.soltelin.sense.android.core.keychain.AndroidKeychain;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SenseApplicationUpdateReceiver extends BroadcastReceiver {

	private Logger logger = LoggerFactory
			.getLogger(SenseApplicationUpdateReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		// The data string has the form "package:<name>"; removing the prefix leaves the package
		// name passed to getApplicationInfo.
		String packageName = intent.getDataString().replaceFirst("package:", "");
		logger.debug("Receiver: {}, {}", intent.getAction(), packageName);
		int packageUid;
		try {
			packageUid = context.getPackageManager()
					.getApplicationInfo(packageName, 0).uid;
		} catch (PackageManager.NameNotFoundException e) {
			logger.error("Package not found {}", packageName);
			return;
		}
		logger.debug("Intent UID = {}, this UID = {}", packageUid,
				Process.myUid());

		// Packages under any other UID are ignored.
		if (packageUid == Process.myUid()) {
			logger.debug("Extracting sense.apref");
			String applicationRef = loadApplicationRef(context);
			logger.debug("Extracted  sense.apref={}", applicationRef);
			if (null == applicationRef) {
				logger.error("No application ref found");
				return;
			} else if (applicationRef.equals("sense-core")) {
				logger.warn(
						"Detecting appref 'sense-core'. "
								+ "If package {} is not the core application of a workspace, "
								+ "you must define a different application-ref.",
						packageName);
				return;
			}

			AndroidKeychain keychain = new AndroidKeychain(context);
			String newApplicationId = keychain.getNewApplicationId();
			if (null == newApplicationId) {
				logger.warn("No update in progress..");
				return;
			} else {

				logger.debug("Updating application from {} to {}",
						keychain.getCurrentApplicationId(), newApplicationId);
				try {
					// The current id is set before the pending one is cleared, so if this call
					// throws, the pending id stays in place for a later broadcast.
					keychain.updateCurrentApplicationId(newApplicationId);
					keychain.updateNewApplicationId(null);
					logger.info("Sense application successfully updated.");
				} catch (IOException e) {
					logger.error("Error while updating the new application id");
				}
			}
		}

	}

	/**
	 * Returns null when the asset is missing, cannot be read, or has no application-ref key.
	 */
	private String loadApplicationRef(Context context) {
		Properties prop = new Properties();
		try {
			AssetManager assetManager = context.getAssets();
			try (InputStream ins = assetManager.open("sense-config.properties")) {
				prop.load(ins);
				return prop.getProperty("application-ref");
			}
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}
}
