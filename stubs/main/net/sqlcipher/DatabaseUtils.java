/*
 * Stand-in for SQLCipher's net.sqlcipher.DatabaseUtils: the real library needs native code that does
 * not load on this JVM. Hands on to android.database.DatabaseUtils.
 */
package net.sqlcipher;

public class DatabaseUtils {

	/** The string as an SQL literal: in single quotes, inner quotes doubled. */
	public static String sqlEscapeString(String value) {
		return android.database.DatabaseUtils.sqlEscapeString(value);
	}
}
