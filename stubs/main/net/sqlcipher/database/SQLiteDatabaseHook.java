/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook: the real library needs native
 * code that does not load on this JVM. SQLiteDatabase.openOrCreateDatabase calls it around the
 * keying step.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {

	void preKey(SQLiteDatabase database);

	void postKey(SQLiteDatabase database);
}
