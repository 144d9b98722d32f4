/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase: the real library needs native code
 * that does not load on this JVM. Hands on to android.database.sqlite.SQLiteDatabase (final there, so
 * wrapped). The key is taken and not applied: there is no cipher here. SQL, "PRAGMA rekey" included,
 * reaches SQLite as the caller sends it.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {

	/** The platform's cursor factory, so a factory given here is handed on as it is. */
	public interface CursorFactory extends android.database.sqlite.SQLiteDatabase.CursorFactory {
	}

	final android.database.sqlite.SQLiteDatabase db;

	private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * SQLCipher loads its native libraries here; the platform SQLite this stand-in uses is loaded
	 * already, so there is nothing to do.
	 */
	public static void loadLibs(Context context) {
		// nothing to load: android.database.sqlite is used
	}

	/**
	 * SQLCipher points its ICU data here; the platform SQLite brings its own, so the path is not
	 * needed.
	 */
	public static void setICURoot(String path) {
		// nothing to point: android.database.sqlite brings its own ICU data
	}

	/**
	 * Opens or creates the database at path (":memory:" for one in memory). The hook runs before and
	 * after the keying step; the key itself is not applied.
	 */
	public static SQLiteDatabase openOrCreateDatabase(String path, char[] key, CursorFactory factory, SQLiteDatabaseHook hook) {
		try {
			SQLiteDatabase database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, factory));
			if (hook != null) {
				hook.preKey(database);
				hook.postKey(database);
			}
			return database;
		} catch (android.database.sqlite.SQLiteException e) {
			throw new SQLiteException(e.getMessage(), e);
		}
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public void close() {
		db.close();
	}
}
