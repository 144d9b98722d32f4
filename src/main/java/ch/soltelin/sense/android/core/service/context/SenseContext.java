/*
 * Redirects an Android Context's file and database storage into its own root directory under the
 * base context's private storage, while the cache directory stays with the base context. Ordinary
 * files are reached through this package's File, FileInputStream and FileOutputStream types, each
 * built with this context. Databases live in a "databases" folder and open only through SQLCipher.
 * Whether a storage key was supplied decides three things: if the storage is available, if a
 * storage index exists, and if databases are kept on disk or only in memory. Missing directories
 * are created on demand by each path accessor.
 */
package ch.soltelin.sense.android.core.service.context;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.EncryptedStorageIndex;
import unnamed.FileCopier;
import unnamed.PathUtils;
import unnamed.StringUtils;

/**
 * Context wrapper that places files and databases in a SENSE storage directory
 */
public class SenseContext extends ContextWrapper {

    /**
     * Logs database recovery and the unencrypted shared preferences warning.
     */
    private Logger logger = LoggerFactory.getLogger(SenseContext.class);

    /** root directory of the SENSE storage */
    private java.io.File rootDir;

    /**
     * Absolute path to the directory of the files managed by the SENSE Storage.
     *
     * @see #getFilesPath()
     * @see StorageIndex
     */
    private String filesPath;

    /**
     * Key of the SENSE storage
     */
    private byte[] storageKey;

    /**
     * Key of the SENSE cache
     *
     * @see #getTempStorageKey
     */
    private byte[] tempStorageKey;

    private StorageIndex storageIndex;

    /**
     * Root is base.getDir(name) when scope is null, otherwise the folder name inside
     * base.getDir(scope); so scope "a" and name "b" give <app dir>/app_a/b. Both keys are cloned,
     * so later changes to the caller's arrays do not reach this context.
     */
    public SenseContext(
        Context base,
        String scope,
        String name,
        byte[] storageKey,
        byte[] tempStorageKey) {
        super(base);

        if (scope == null) {
            rootDir = base.getDir(name, MODE_PRIVATE);
        } else {
            java.io.File scopeDir = base.getDir(scope, MODE_PRIVATE);
            rootDir = new java.io.File(scopeDir, name);
            if (!rootDir.exists()) {
                // mkdir creates only the last level, which works because getDir has already
                // created the scope folder.
                rootDir.mkdir();
            }
        }

        filesPath = rootDir.getAbsolutePath() + File.separator + "files";
        // All file paths are built from this normalized path, so every lookup uses one spelling of
        // the files folder.
        filesPath = PathUtils.normalize(filesPath);

        // Without a storage key, storageIndex stays null and isStorageAvailable reports false.
        if (storageKey != null) {
            this.storageKey = storageKey.clone();
            storageIndex = new EncryptedStorageIndex(this, filesPath);
        }
        if (tempStorageKey != null) {
            this.tempStorageKey = tempStorageKey.clone();
        }
    }

    @Override
    public String[] databaseList() {
        java.io.File dir = ensureDir(rootDir.getPath() + File.separator + "databases");
        return dir.list(new FilenameFilter() {

            @Override
            public boolean accept(java.io.File dir, String filename) {
                // Hides journal files and the "storageDB" index database, which is also the name
                // that triggers the files wipe when recovery recreates a database.
                return !filename.contains("-journal") && !filename.equals("storageDB");
            }

        });
    }

    @Override
    public boolean deleteDatabase(String name) {
        // A database file that does not exist yields false instead of an error.
        java.io.File file = getDatabasePath(name);
        if (file.exists()) {
            return file.delete();
        } else {
            return false;
        }
    }

    @Override
    public boolean deleteFile(String name) {
        return new File(filesPath + File.separator + name, this).delete();
    }

    @Override
    public String[] fileList() {
        return getFilesDir().list();
    }

    @Override
    public java.io.File getDatabasePath(String name) {
        java.io.File dir = ensureDir(rootDir.getPath() + File.separator + "databases");
        return new java.io.File(dir.getPath() + File.separator + name);
    }

    @Override
    public java.io.File getDir(String name, int mode) {
        // Only the name "databases" maps to a plain folder under the root; any other name, such as
        // "x", becomes <files path>/x as a storage directory.
        if ("databases".equals(name)) {
            return ensureDir(rootDir.getPath() + File.separator + name);
        } else {
            return ensureStorageDir(filesPath + File.separator + name);
        }
    }

    /**
     * Returns the absolute path to the directory of the files managed by the {@link StorageIndex}
     * of this {@link SenseContext}
     *
     * @return the absolute path
     * @see StorageIndex
     */
    String getFilesPath() {
        return filesPath;
    }

    @Override
    public java.io.File getFilesDir() {
        // The folder is created on disk with java.io.File first, then returned wrapped in the
        // package File bound to this context.
        ensureDir(filesPath);
        return new File(rootDir.getPath() + File.separator + "files", this);
    }

    @Override
    public java.io.File getCacheDir() {
        // Cache files stay in the base context's cache directory, outside the root.
        return getBaseContext().getCacheDir();
    }

    /**
     * Same as ensureDir, but existence checks and mkdir go through the package File bound to this
     * context; only the last path level is created.
     */
    private File ensureStorageDir(String path) {
        File dir = new File(path, this);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    private java.io.File ensureDir(String path) {
        java.io.File dir = new java.io.File(path);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    @Override
    public java.io.File getFileStreamPath(String name) {
        return new File(filesPath + File.separator + name, this);
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        logger.warn("Shared preferences are not encrypted yet.");
        // Preferences come from the base context unchanged.
        return super.getSharedPreferences(name, mode);
    }

    @Override
    public java.io.FileInputStream openFileInput(String name) throws FileNotFoundException {
        // Without a storage key this throws IllegalStateException, not FileNotFoundException.
        if (!isStorageAvailable()) {
            throw new IllegalStateException("Storage not available");
        }

        return new FileInputStream(filesPath + File.separator + name, this);
    }

    @Override
    public java.io.FileOutputStream openFileOutput(String name, int mode)
        throws FileNotFoundException {
        if (!isStorageAvailable()) {
            throw new IllegalStateException("Storage not available");
        }
        return new FileOutputStream(filesPath + File.separator + name, this);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // Both platform SQLite variants are refused, so every database goes through SQLCipher.
        throw new UnsupportedOperationException("Unimplemented method. Use " +
            "openOrCreateEncryptedDatabase instead.");
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(
        String name,
        int mode,
        SQLiteDatabase.CursorFactory factory,
        DatabaseErrorHandler errorHandler) {
        throw new UnsupportedOperationException("Unimplemented method. Use " +
            "openOrCreateEncryptedDatabase instead.");
    }

    public net.sqlcipher.database.SQLiteDatabase openOrCreateEncryptedDatabase(
        String name,
        int mode,
        net.sqlcipher.database.SQLiteDatabase.CursorFactory factory) {
        // Delegates with no hook.
        return openOrCreateEncryptedDatabase(name, mode, factory, null);
    }

    public net.sqlcipher.database.SQLiteDatabase openOrCreateEncryptedDatabase(
        String name,
        int mode,
        net.sqlcipher.database.SQLiteDatabase.CursorFactory factory,
        SQLiteDatabaseHook hook) {
        if (storageKey == null) {
            // Without a storage key the name is ignored and an in-memory database is opened, so
            // its data exists only while that connection is open.
            return net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(
                ":memory:",
                getDatabaseKey(),
                factory,
                hook);
        } else {
            try {
                return net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(
                    getDatabasePath(name).getPath(),
                    getDatabaseKey(),
                    factory,
                    hook);
            } catch (SQLiteException e) {
                // When opening fails, the database file is deleted and created again. A second
                // failure is not caught and reaches the caller.
                logger.error("Error while opening database {}. Will be recreated...", name);
                this.deleteDatabase(name);
                if ("storageDB".equals(name)) {
                    /*
                    * index db has been deleted, erase files dir too
                    */
                    FileCopier.deleteDirectory(new java.io.File(filesPath));
                }
                return net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(
                    getDatabasePath(name).getPath(),
                    getDatabaseKey(),
                    factory,
                    hook);
            }
        }
    }

    /**
     * With no storage, 32 random bytes become a 64-character hex passphrase that is never stored.
     * With a storage key, the key is passed raw in SQLCipher's x'...' form, so a 32-byte key gives
     * x' followed by 64 hex digits and a closing quote, 67 characters in all.
     */
    char[] getDatabaseKey() {
        if (!isStorageAvailable()) {
            /*
                * for in memory database we come up with a random password
                * and nobody knows it
                */
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);

            return Hex.toHexString(key).toCharArray();
        } else {
            /*
                * raw key given in hex notation x'...'
                */
            return ("x'" + Hex.toHexString(storageKey) + "'").toCharArray();
        }
    }

    /**
     * Returns the storage index if any
     *
     * @return the storage index. Null if the storage is not available
     */
    StorageIndex getStorageIndex() {
        return storageIndex;
    }

    public boolean isStorageAvailable() {
        // Availability depends only on whether a storage key was given at construction.
        return storageKey != null;
    }

    public java.io.File createTempFile(String prefix, String suffix) throws IOException {
        // The prefix must be at least 3 characters. A blank suffix becomes ".tmp".
        if (StringUtils.isBlank(prefix) || prefix.length() < 3) {
            throw new IllegalArgumentException("Prefix must be at least 3 characters");
        }
        if (StringUtils.isBlank(suffix)) {
            suffix = ".tmp";
        }
        java.io.File file;
        // Random UUID names are retried until createNewFile reports that it made a new file, so an
        // existing file is never reused.
        do {
            file = new java.io.File(getCacheDir(), prefix + UUID.randomUUID()
                .toString() +
                suffix);
        } while (!file.createNewFile());
        return file;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    byte[] getTempStorageKey() {
        return tempStorageKey;
    }

    public void deleteCacheDirContent() {
        // deleteRecursively also deletes the top folder, so the cache directory itself is removed
        // along with its content.
        deleteRecursively(getCacheDir());
    }

    private void deleteRecursively(java.io.File file) {
        if (file.isDirectory()) {
            for (java.io.File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }

        file.delete();
    }

}
