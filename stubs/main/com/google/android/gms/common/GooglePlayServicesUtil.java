/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil:
 * play-services is not served here. The GCM stand-in (com.google.android.gms.gcm) is compiled in with
 * the app, so the services it needs are there whenever this class is.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	/** SUCCESS: the stand-in GCM ships inside the app, there is no separate services package to miss. */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
