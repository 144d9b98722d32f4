/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: play-services is
 * not served here. Holds the result code the project compares with.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
