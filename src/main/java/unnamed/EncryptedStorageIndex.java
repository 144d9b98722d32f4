package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import ch.soltelin.sense.android.core.service.context.File;
import ch.soltelin.sense.android.core.service.context.SenseContext;
import ch.soltelin.sense.android.core.service.context.StorageIndex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Index of the encrypted files of a {@link SenseContext}, kept in its encrypted database
 * "storageDB". Each path below the files path (stored relative to it, e.g. "/docs/a.txt") maps to a
 * random storage name, the name of the stored file in the files directory, and to the key and IV
 * of its content. Directories are records without storage name; the files path itself is the
 * root directory and has no record. The database is opened for each operation, so no connection
 * outlives a call.
 */
public class EncryptedStorageIndex implements StorageIndex {

	private final SenseContext senseContext;
	private final String filesPath;

	public EncryptedStorageIndex(SenseContext senseContext, String filesPath) {
		this.senseContext = senseContext;
		this.filesPath = PathUtils.normalize(filesPath);
	}

	private SQLiteDatabase open() {
		SQLiteDatabase db = senseContext.openOrCreateEncryptedDatabase("storageDB", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS files (path TEXT PRIMARY KEY, storage_name TEXT, enc_key BLOB, iv BLOB)");
		return db;
	}

	/** Path relative to the files path: "" for the root, "/a/b" below it. */
	private String pathOf(java.io.File file) {
		return PathUtils.normalize(file.getAbsolutePath()).substring(filesPath.length());
	}

	private static String parentOf(String path) {
		return path.substring(0, Math.max(0, path.lastIndexOf('/')));
	}

	private static StorageRecords.FileRecord record(SQLiteDatabase db, String path) {
		Cursor cursor = db.rawQuery("SELECT storage_name, enc_key, iv FROM files WHERE path = ?", new String[] { path });
		try {
			return cursor.moveToFirst() ? new StorageRecords.FileRecord(cursor.getString(0), cursor.getBlob(1), cursor.getBlob(2)) : null;
		} finally {
			cursor.close();
		}
	}

	private boolean isDirectory(SQLiteDatabase db, String path) {
		return path.length() == 0 || isDirectory(record(db, path));
	}

	/**
	 * Paths below the given directory: those between "dir/" and "dir0" ('0' follows '/'), only the
	 * direct children when {@code childrenOnly}.
	 */
	private static List<String> below(SQLiteDatabase db, String dir, boolean childrenOnly) {
		List<String> paths = new ArrayList<String>();
		Cursor cursor = db.rawQuery("SELECT path FROM files WHERE path > ? AND path < ?", new String[] { dir + "/", dir + "0" });
		try {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				if (!childrenOnly || path.indexOf('/', dir.length() + 1) < 0) {
					paths.add(path);
				}
			}
		} finally {
			cursor.close();
		}
		return paths;
	}

	private static void insert(SQLiteDatabase db, String path, String storageName) {
		ContentValues values = new ContentValues();
		values.put("path", path);
		values.put("storage_name", storageName);
		db.insert("files", null, values);
	}

	@Override
	public synchronized boolean createNewFile(File file) throws IOException {
		String path = pathOf(file);
		SQLiteDatabase db = open();
		try {
			if (path.length() == 0 || record(db, path) != null) {
				return false;
			}
			if (!isDirectory(db, parentOf(path))) {
				throw new IOException("open failed: ENOENT (No such file or directory)");
			}
			insert(db, path, UUID.randomUUID().toString());
			return true;
		} finally {
			db.close();
		}
	}

	@Override
	public synchronized boolean mkdir(File dir) {
		String path = pathOf(dir);
		SQLiteDatabase db = open();
		try {
			if (path.length() == 0 || record(db, path) != null || !isDirectory(db, parentOf(path))) {
				return false;
			}
			insert(db, path, null);
			return true;
		} finally {
			db.close();
		}
	}

	@Override
	public synchronized boolean mkdirs(File dir) {
		SQLiteDatabase db = open();
		try {
			// Collects the missing directories up to the first existing ancestor, which must be a
			// directory, then creates them top down.
			List<String> missing = new ArrayList<String>();
			String path = pathOf(dir);
			StorageRecords.FileRecord entry = null;
			while (path.length() > 0 && (entry = record(db, path)) == null) {
				missing.add(0, path);
				path = parentOf(path);
			}
			if (missing.isEmpty() || (entry != null && !isDirectory(entry))) {
				return false;
			}
			db.beginTransaction();
			try {
				for (String missingDir : missing) {
					insert(db, missingDir, null);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return true;
		} finally {
			db.close();
		}
	}

	@Override
	public synchronized void updateEncryptionKey(File file, byte[] key, byte[] iv) {
		ContentValues values = new ContentValues();
		values.put("enc_key", key);
		values.put("iv", iv);
		SQLiteDatabase db = open();
		try {
			db.update("files", values, "path = ?", new String[] { pathOf(file) });
		} finally {
			db.close();
		}
	}

	@Override
	public synchronized StorageRecords.FileRecord getFile(File file) {
		SQLiteDatabase db = open();
		try {
			return record(db, pathOf(file));
		} finally {
			db.close();
		}
	}

	@Override
	public synchronized boolean exists(File file) {
		return pathOf(file).length() == 0 || getFile(file) != null;
	}

	@Override
	public synchronized boolean isDirectory(File file) {
		SQLiteDatabase db = open();
		try {
			return isDirectory(db, pathOf(file));
		} finally {
			db.close();
		}
	}

	@Override
	public synchronized String[] list(File file) {
		String path = pathOf(file);
		SQLiteDatabase db = open();
		try {
			if (!isDirectory(db, path)) {
				return null;
			}
			List<String> children = below(db, path, true);
			String[] names = new String[children.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = children.get(i).substring(path.length() + 1);
			}
			return names;
		} finally {
			db.close();
		}
	}

	@Override
	public synchronized File[] listFiles(File file) {
		String[] names = list(file);
		if (names == null) {
			return null;
		}
		File[] files = new File[names.length];
		for (int i = 0; i < names.length; i++) {
			files[i] = new File(file, names[i], senseContext);
		}
		return files;
	}

	@Override
	public synchronized boolean delete(File file) {
		String path = pathOf(file);
		SQLiteDatabase db = open();
		try {
			// As with java.io.File, a directory must be empty to be deleted.
			if (path.length() == 0 || !below(db, path, true).isEmpty()) {
				return false;
			}
			return db.delete("files", "path = ?", new String[] { path }) > 0;
		} finally {
			db.close();
		}
	}

	@Override
	public synchronized boolean renameTo(File source, java.io.File destination) {
		String from = pathOf(source);
		String to = pathOf(destination);
		SQLiteDatabase db = open();
		try {
			// The stored files keep their names; only the paths of the record and, for a
			// directory, of everything below it change.
			if (from.length() == 0 || to.length() == 0 || to.startsWith(from + "/") || record(db, from) == null
					|| record(db, to) != null || !isDirectory(db, parentOf(to))) {
				return false;
			}
			List<String> paths = below(db, from, false);
			paths.add(from);
			db.beginTransaction();
			try {
				for (String path : paths) {
					ContentValues values = new ContentValues();
					values.put("path", to + path.substring(from.length()));
					db.update("files", values, "path = ?", new String[] { path });
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return true;
		} finally {
			db.close();
		}
	}

	/**
	 * A directory record exists as such; a file record exists while its stored file does.
	 */
	@Override
	public boolean exists(StorageRecords.FileRecord entry) {
		return isDirectory(entry) || (entry != null && new java.io.File(filesPath, entry.getStorageName()).exists());
	}

	@Override
	public boolean isDirectory(StorageRecords.FileRecord entry) {
		return entry != null && entry.getStorageName() == null;
	}
}
