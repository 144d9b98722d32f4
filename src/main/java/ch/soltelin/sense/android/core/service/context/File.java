/*
 * Maps a path under the context's files path onto a stored content file named by a record in the
 * storage index. A record whose storage name is null is treated as a directory and sets
 * hasNoContent. Each constructor rejects paths outside the files path and then resolves the
 * record. resolvePath caches the stored path and its timestamp, and exists() drops that cache once
 * the stored file is gone or its timestamp has changed. createNewFile, delete, mkdir and renameTo
 * lock on storageIndex and update the index before touching the stored file. The files root itself
 * is answered from the real directory on disk.
 */
package ch.soltelin.sense.android.core.service.context;

import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import unnamed.PathUtils;
import unnamed.StringUtils;
import unnamed.StorageRecords;

public class File extends java.io.File {

    /**
     * Taken from the context. Index lookups and mutations are synchronized on this object.
     */
    private StorageIndex storageIndex;
    /**
     * Absolute path of the stored content file. It stays null until resolved, after invalidation,
     * and for directories or unindexed paths.
     */
    private String cachedFilePath = null;
    /**
     * lastModified of the stored file at caching time. exists() compares it with the disk to
     * detect that the stored file has been replaced or touched.
     */
    private long cachedModified = 0;
    /**
     * True when the index record has no storage name. isDirectory returns it, and it
     * short-circuits canRead, canWrite, length and lastModified.
     */
    private boolean hasNoContent = false;
    private SenseContext senseContext;

    public File(String pathname, SenseContext senseContext) {
        super(pathname);
        this.storageIndex = senseContext.getStorageIndex();
        this.senseContext = senseContext;
        // The check runs before resolvePath, so an outside path throws SecurityException without
        // an index lookup.
        checkUserDirectory();
        resolvePath();
    }

    public File(java.io.File dir, String name, SenseContext senseContext) {
        super(dir, name);
        this.storageIndex = senseContext.getStorageIndex();
        this.senseContext = senseContext;
        checkUserDirectory();
        resolvePath();
    }

    /**
     * Returns the path of the stored file. Null if it has no content or is not indexed.
     */
    private String resolvePath() {

        // The early return leaves hasNoContent as it is. The cache is only filled for content
        // records, and hasNoContent was set false at that time.
        if (cachedFilePath != null) {
            return cachedFilePath;
        }
        synchronized (storageIndex) {
            StorageRecords.FileRecord file = storageIndex.getFile(this);
            if (file != null) {
                if (file.getStorageName() == null) {
                    hasNoContent = true;
                    return null;
                } else {
                    hasNoContent = false;
                }
                // Example: files dir "/d/files" and storage name "s1" give "/d/files/s1".
                cachedFilePath = senseContext.getFilesDir() + separator + file.getStorageName();
                // java.io.File returns 0 here when the stored file is missing, so a later exists()
                // check sees a mismatch as soon as the file appears.
                cachedModified = new java.io.File(cachedFilePath).lastModified();
                return cachedFilePath;
            } else {
                hasNoContent = false;
                return null;
            }
        }
    }

    private void checkUserDirectory() {
        // Both sides go through PathUtils.normalize and end in a separator before the prefix test,
        // so a sibling such as "files2" fails it. The files path itself passes the test.
        if (!(PathUtils.normalize(getAbsolutePath()) + separator).startsWith(PathUtils.normalize(senseContext.getFilesPath()) + separator)) {
            throw new SecurityException("access denied: " + getPath() + " not in user directory");
        }
    }

    private java.io.File getUserDirectory() {
        return new java.io.File(PathUtils.normalize(senseContext.getFilesPath()));
    }

    /**
     * Exact string match after normalization. Only the files path itself counts as root; anything
     * below it goes through the index.
     */
    private boolean isUserRoot() {
        return PathUtils.normalize(getAbsolutePath()).equals(PathUtils.normalize(senseContext.getFilesPath()));
    }

    @Override
    public boolean canExecute() {
        throw new UnsupportedOperationException("Method not implemented yet");
    }

    @Override
    public boolean canRead() {
        checkUserDirectory();
        if (!exists()) {
            return false;
        } else if (isUserRoot() || hasNoContent) {
            return true;
        } else {
            // exists() returned true and hasNoContent is false, so the cache is set and
            // resolvePath returns the stored path.
            return new java.io.File(resolvePath()).canRead();
        }
    }

    @Override
    public boolean canWrite() {
        checkUserDirectory();
        if (!exists()) {
            return false;
        } else if (isUserRoot() || hasNoContent) {
            return true;
        } else {
            return new java.io.File(resolvePath()).canWrite();
        }
    }

    @Override
    public int compareTo(java.io.File another) {
        // Orders by absolute path string, unlike equals, which compares normalized getPath.
        return getAbsolutePath().compareTo(another.getAbsolutePath());
    }

    @Override
    public boolean createNewFile() throws IOException {
        // A path with an empty name is refused with the same message the platform gives for an
        // invalid open.
        if (StringUtils.isEmpty(getName())) {
            throw new IOException("open failed: EINVAL (Invalid argument)");
        }
        if (exists()) {
            return false;
        }
        synchronized (storageIndex) {
            // The index record is created first. resolvePath then picks up its storage name; a
            // record without one leaves filePath null and returns false.
            if (!storageIndex.createNewFile(this)) {
                return false;
            }
            String filePath = resolvePath();
            try {
                if (filePath != null) {
                    // Creates the empty stored file on disk for the new record.
                    return (new java.io.File(filePath)).createNewFile();
                }
                return false;
            } catch (IOException ioe) {
                throw ioe;
            }
        }
    }

    @Override
    public boolean exists() {
        if (isUserRoot()) {
            return getUserDirectory().exists();
        }
        // The cached path is trusted only while the stored file exists with the same timestamp.
        // renameTo moves a touched file's timestamp forward by 1000 ms, so other instances holding
        // the old pair fall through and re-resolve.
        if (cachedFilePath != null) {
            java.io.File cache = new java.io.File(cachedFilePath);
            if (cache.exists() && cache.lastModified() == cachedModified) {
                return true;
            } else {
                cachedFilePath = null;
                cachedModified = 0;
            }
        }

        // Refreshes both hasNoContent and cachedFilePath from the index.
        resolvePath();
        if (hasNoContent) {
            return true;
        } else {
            // True exactly when a content record was resolved.
            return cachedFilePath == null ? false : true;
        }
    }

    @Override
    public boolean delete() {

        if (isUserRoot()) {
            // The root is deleted directly on disk, bypassing the index.
            return getUserDirectory().delete();
        }
        synchronized (storageIndex) {
            if (!exists()) {
                return false;
            }
            // Captured before the index delete, because resolving afterwards would find no record.
            String filePath = resolvePath();
            if (!storageIndex.delete(this)) {
                return false;
            }
            // Cleared so a later exists() queries the index again instead of the removed stored
            // path.
            cachedFilePath = null;
            if (filePath == null) {
                // A directory record has no stored file to remove.
                return true;
            } else {
                return new java.io.File(filePath).delete();
            }
        }
    }

    @Override
    public void deleteOnExit() {
        throw new UnsupportedOperationException("Method not implemented yet");
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof File)) {
            return false;
        }
        // Only instances of this class can be equal, so a plain java.io.File with the same path
        // never is.
        return PathUtils.normalize(getPath()).equals(PathUtils.normalize(((File) obj).getPath()));
    }

    @Override
    public java.io.File getAbsoluteFile() {
        // Wrapped in a context-bound File so the constructor's files-path check also applies to
        // the new object.
        return new File(getAbsolutePath(), senseContext);
    }

    @Override
    public String getAbsolutePath() {
        return super.getAbsolutePath();
    }

    @Override
    public File getCanonicalFile() throws IOException {
        return new File(getCanonicalPath(), senseContext);
    }

    @Override
    public String getCanonicalPath() throws IOException {
        // Canonicalizes through a plain java.io.File, so symlinks are resolved on the real
        // filesystem rather than through the index.
        return new java.io.File(getAbsolutePath()).getCanonicalPath();
    }

    @Override
    public String getName() {
        return super.getName();
    }

    @Override
    public String getParent() {
        return super.getParent();
    }

    @Override
    public File getParentFile() {
        // For the files root, the parent lies outside the files path, so this constructor throws
        // SecurityException.
        return new File(getParent(), senseContext);
    }

    @Override
    public String getPath() {
        return super.getPath();
    }

    @Override
    public long getFreeSpace() {
        // Free, total and usable space come from the files directory, where the stored content
        // lives. They are 0 when this path does not exist.
        if (!exists()) {
            return 0;
        }
        return getUserDirectory().getFreeSpace();
    }

    @Override
    public long getTotalSpace() {
        if (!exists()) {
            return 0;
        }
        return getUserDirectory().getTotalSpace();
    }

    @Override
    public long getUsableSpace() {
        if (!exists()) {
            return 0;
        }
        return getUserDirectory().getUsableSpace();
    }

    @Override
    public int hashCode() {
        throw new UnsupportedOperationException("Method not implemented yet");

    }

    @Override
    public boolean isAbsolute() {
        return super.isAbsolute();
    }

    @Override
    public boolean isDirectory() {
        if (isUserRoot()) {
            return getUserDirectory().isDirectory();
        }
        if (!exists()) {
            return false;
        } else {
            // Outside the root, an existing entry is a directory exactly when its record has no
            // content.
            return hasNoContent;
        }
    }

    @Override
    public boolean isFile() {
        return exists() && !isDirectory();
    }

    @Override
    public boolean isHidden() {
        throw new UnsupportedOperationException("Method not implemented yet");
    }

    @Override
    public long lastModified() {
        if (isUserRoot()) {
            return getUserDirectory().lastModified();
        }
        if (!exists()) {
            return 0;
        } else if (hasNoContent) {
            // Directory records report 0, like missing paths.
            return 0;
        } else {
            return new java.io.File(resolvePath()).lastModified();
        }
    }

    @Override
    public long length() {
        if (isUserRoot()) {
            return getUserDirectory().length();
        }
        if (!exists()) {
            return 0;
        } else if (hasNoContent) {
            return 0;
        }
        return new java.io.File(resolvePath()).length();
    }

    @Override
    public String[] list() {
        synchronized (storageIndex) {
            // Names come from the index, not from a disk listing.
            return storageIndex.list(this);
        }
    }

    @Override
    public String[] list(FilenameFilter filter) {
        throw new UnsupportedOperationException("Method not implemented yet");
    }

    @Override
    public File[] listFiles() {
        return storageIndex.listFiles(this);
    }

    @Override
    public File[] listFiles(FileFilter filter) {
        throw new UnsupportedOperationException("Method not implemented yet");
    }

    @Override
    public File[] listFiles(FilenameFilter filter) {
        throw new UnsupportedOperationException("Method not implemented yet");
    }

    @Override
    public boolean mkdir() {
        synchronized (storageIndex) {
            // The existence check and the index mkdir run under the same lock.
            if (exists()) {
                return false;
            }
            if (isUserRoot()) {
                // The root is created on the real disk, not in the index.
                return getUserDirectory().mkdir();
            }
            // Cleared so the next exists() queries the index for the new record.
            cachedFilePath = null;
            return storageIndex.mkdir(this);
        }
    }

    @Override
    public boolean mkdirs() {
        // Unlike mkdir, this runs without the storageIndex lock.
        if (exists()) {
            return false;
        }
        cachedFilePath = null;
        return storageIndex.mkdirs(this);
    }

    @Override
    public boolean renameTo(java.io.File dest) {
        if (isUserRoot()) {
            throw new SecurityException("Impossible to rename " + getAbsolutePath());
        }
        if (dest == null) {
            throw new NullPointerException("Destination file is null");
        }
        // Same prefix test as checkUserDirectory, applied to the destination.
        if (!(PathUtils.normalize(dest.getAbsolutePath()) + separator).startsWith(PathUtils.normalize(senseContext.getFilesPath()) + separator)) {
            throw new SecurityException("access denied: " + getPath() + " not in user directory");
        }
        synchronized (storageIndex) {
            // Returns false with nothing changed if the destination exists or the source is
            // missing.
            if (dest.exists()) {
                return false;
            }
            if (!exists()) {
                return false;
            }
            if (!storageIndex.renameTo(this, dest)) {
                return false;
            }
            // A content file reached this point with exists() true, so cachedFilePath holds its
            // stored path.
            if (!hasNoContent) {
                // touch the stored file so that it appears modified
                new java.io.File(cachedFilePath).setLastModified(System.currentTimeMillis() + 1000L);
            }
            // This instance still names the old path. Clearing the cache makes its next query
            // re-resolve that path in the index.
            cachedFilePath = null;
            cachedModified = 0;
            return true;
        }
    }

    @Override
    public boolean setExecutable(boolean executable, boolean ownerOnly) {
        throw new UnsupportedOperationException("Method not implemented yet");
    }

    @Override
    public boolean setExecutable(boolean executable) {
        throw new UnsupportedOperationException("Method not implemented yet");
    }

    @Override
    public boolean setLastModified(long time) {
        throw new UnsupportedOperationException("Method not implemented yet");
    }

    @Override
    public boolean setReadOnly() {
        throw new UnsupportedOperationException("Method not implemented yet");
    }

    @Override
    public boolean setReadable(boolean readable, boolean ownerOnly) {
        throw new UnsupportedOperationException("Method not implemented yet");
    }

    @Override
    public boolean setReadable(boolean readable) {
        throw new UnsupportedOperationException("Method not implemented yet");
    }

    @Override
    public boolean setWritable(boolean writable, boolean ownerOnly) {
        throw new UnsupportedOperationException("Method not implemented yet");
    }

    @Override
    public boolean setWritable(boolean writable) {
        throw new UnsupportedOperationException("Method not implemented yet");
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public URI toURI() {
        throw new UnsupportedOperationException("Method not implemented yet");
    }

    @Override
    public URL toURL() throws MalformedURLException {
        throw new UnsupportedOperationException("Method not implemented yet");
    }

    /**
     * Used by the stream, reader and writer constructors to open this path with the same context.
     */
    public SenseContext getSenseContext() {
        return senseContext;
    }

}
