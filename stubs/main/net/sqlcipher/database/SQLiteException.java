/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException: the real library needs native
 * code that does not load on this JVM. Carries the android.database.sqlite failure it stands for.
 */
package net.sqlcipher.database;

import android.database.SQLException;

public class SQLiteException extends SQLException {

	public SQLiteException(String message, Throwable cause) {
		super(message, cause);
	}
}
