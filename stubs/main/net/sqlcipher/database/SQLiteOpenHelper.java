/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper: the real library needs native
 * code that does not load on this JVM. Opens through SQLiteDatabase (which hands on to
 * android.database.sqlite) and creates or upgrades to the given version; the key is taken and not
 * applied.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

	private final Context context;
	private final String name;
	private final SQLiteDatabase.CursorFactory factory;
	private final int version;
	private final SQLiteDatabaseHook hook;
	private SQLiteDatabase database;

	/** A null name gives a database in memory. */
	public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, SQLiteDatabaseHook hook) {
		this.context = context;
		this.name = name;
		this.factory = factory;
		this.version = version;
		this.hook = hook;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	/**
	 * The open database, opened on first use; a new database gets onCreate, an older version
	 * onUpgrade, in one transaction with the version update.
	 */
	public synchronized SQLiteDatabase getWritableDatabase(char[] password) {
		return open(password);
	}

	/** The same database as getWritableDatabase: SQLite opens it for both. */
	public synchronized SQLiteDatabase getReadableDatabase(char[] password) {
		return open(password);
	}

	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		return getWritableDatabase(password == null ? null : password.toCharArray());
	}

	public synchronized SQLiteDatabase getReadableDatabase(String password) {
		return getReadableDatabase(password == null ? null : password.toCharArray());
	}

	private SQLiteDatabase open(char[] password) {
		if (database != null && database.db.isOpen()) {
			return database;
		}
		String path = name == null ? ":memory:" : context.getDatabasePath(name).getPath();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, password, factory, hook);
		int current = db.db.getVersion();
		if (current != version) {
			db.beginTransaction();
			try {
				if (current == 0) {
					onCreate(db);
				} else {
					onUpgrade(db, current, version);
				}
				db.db.setVersion(version);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		database = db;
		return db;
	}
}
