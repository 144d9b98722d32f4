/*
 * Base helper for SQLCipher databases that always keys them with the context's database key. The
 * overloads that take a password are final and ignore it. When storage is unavailable, the
 * superclass gets a null name. If opening throws SQLiteException, the database is deleted and
 * opened once more, and a second failure propagates. For the database named storageDB, the files
 * directory is also removed before that retry.
 */
package ch.soltelin.sense.android.core.service.context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.FileCopier;

public abstract class SQLiteOpenHelper extends net.sqlcipher.database.SQLiteOpenHelper {

	private Logger logger = LoggerFactory.getLogger(SQLiteOpenHelper.class);

	private SenseContext senseContext;
	private String databaseName;

	public SQLiteOpenHelper(SenseContext context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		this(context, name, factory, version, null);
	}

	public SQLiteOpenHelper(SenseContext context, String name, SQLiteDatabase.CursorFactory factory, int version, SQLiteDatabaseHook hook) {
		// The name sent to the superclass is null when storage is unavailable. databaseName keeps
		// the given name for handleOpenError.
		super(context, context.isStorageAvailable() ? name : null, factory, version, hook);
		this.senseContext = context;
		this.databaseName = name;
	}

	@Override
	public abstract void onCreate(SQLiteDatabase db);

	@Override
	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	@Override
	@Deprecated
	public final synchronized SQLiteDatabase getReadableDatabase(char[] password) {
		// the password is ignored, the key of the SenseContext is used
		return getReadableDatabase();
	}

	@Override
	@Deprecated
	public final synchronized SQLiteDatabase getWritableDatabase(char[] password) {
		// the password is ignored, the key of the SenseContext is used
		return getWritableDatabase();
	}

	@Override
	@Deprecated
	public final synchronized SQLiteDatabase getReadableDatabase(String password) {
		// the password is ignored, the key of the SenseContext is used
		return getReadableDatabase();
	}

	@Override
	@Deprecated
	public final synchronized SQLiteDatabase getWritableDatabase(String password) {
		// the password is ignored, the key of the SenseContext is used
		return getWritableDatabase();
	}

	public SQLiteDatabase getWritableDatabase() {
		try {
			// A single retry: the second call sits outside the try, so its exception reaches the
			// caller.
			return super.getWritableDatabase(senseContext.getDatabaseKey());
		} catch (SQLiteException ex) {
			handleOpenError();
			return super.getWritableDatabase(senseContext.getDatabaseKey());
		}
	}

	public SQLiteDatabase getReadableDatabase() {
		try {
			return super.getReadableDatabase(senseContext.getDatabaseKey());
		} catch (SQLiteException ex) {
			handleOpenError();
			return super.getReadableDatabase(senseContext.getDatabaseKey());
		}
	}

	private void handleOpenError() {
		logger.error("Error while opening database {}. Will be recreated...", databaseName);
		// Deletes the database so the retry creates it anew through onCreate.
		senseContext.deleteDatabase(databaseName);
		// For storageDB, the whole files directory is removed recursively as well.
		if ("storageDB".equals(databaseName)) {
			FileCopier.deleteRecursively(new java.io.File(senseContext.getFilesPath()));
		}
	}

}
