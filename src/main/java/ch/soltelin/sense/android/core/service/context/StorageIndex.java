package ch.soltelin.sense.android.core.service.context;

import java.io.IOException;

import unnamed.StorageRecords;

/**
 * Index for the encrypted SENSE storage
 */
public interface StorageIndex {

    /**
     * Creates a new file
     */
    public boolean createNewFile(File file) throws IOException;

    /**
     * Creates a directory
     */
    public boolean mkdir(File dir);

    /**
     * Creates a directory and its non existent parent
     */
    public boolean mkdirs(File dir);

    public void updateEncryptionKey(File file, byte[] key, byte[] iv);

    public StorageRecords.FileRecord getFile(File file);

    public boolean exists(File file);

    public boolean isDirectory(File file);

    public String[] list(File file);

    public File[] listFiles(File file);

    public boolean delete(File file);

    public boolean renameTo(File source, java.io.File destination);

    public boolean exists(StorageRecords.FileRecord entry);

    public boolean isDirectory(StorageRecords.FileRecord entry);

 }
