/*
 * Writes encrypted bytes to either a temporary cache file or an indexed stored file. An existing
 * file directly in the cache directory is truncated and re-encrypted with the temp storage key
 * under a fresh random IV, which goes to the "<path>.iv" sidecar that FileInputStream reads. Any
 * other path must not be a directory. Its index record is created when missing, and each open
 * generates a new 32-byte key and random IV, records them in the index, and truncates the stored
 * file. Writes go through a CipherOutputStream, which finishes the cipher on close.
 */
package ch.soltelin.sense.android.core.service.context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import unnamed.AesCrypto;
import unnamed.PathUtils;
import unnamed.StorageRecords;

public class FileOutputStream extends java.io.FileOutputStream {

    private CipherOutputStream cipherStream = null;

    public FileOutputStream(String filePath, SenseContext context) throws FileNotFoundException {
        super("/dev/null"); // when super is called, it instantiates a new output stream, which is unused
        java.io.File file = new java.io.File(filePath);

        if (file.exists() && context.getCacheDir().equals(file.getParentFile())) {
            // temporary file
            Cipher cipher = createEncryptCipher(context.getTempStorageKey());
            // java.io.FileOutputStream without append truncates the file before anything is
            // written.
            cipherStream = new CipherOutputStream(new java.io.FileOutputStream(filePath), cipher);
            // Overwrites any earlier sidecar, so it always matches the IV of the current content.
            try (java.io.FileOutputStream ivOut = new java.io.FileOutputStream(new java.io.File(filePath + ".iv"))) {
                ivOut.write(cipher.getIV());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            StorageIndex index = context.getStorageIndex();
            // The File constructor applies the files-path check, so an outside path throws
            // SecurityException.
            File senseFile = new File(filePath, context);

            if (senseFile.isDirectory()) {
                throw new FileNotFoundException("File \"" + PathUtils.toDisplayPath(senseFile.getAbsolutePath()) + "\" is a directory");
            }
            // Creates the record and an empty stored file when missing, so getFile below finds a
            // storage name.
            if (!index.exists(senseFile)) {
                try {
                    senseFile.createNewFile();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            // 32 bytes give a 256-bit key. The key is new on every open, and the old content is
            // replaced because the stored file is opened without append.
            byte[] encKey = new byte[32];
            new SecureRandom().nextBytes(encKey);
            Cipher cipher = createEncryptCipher(encKey);

            // The key and IV are stored before the stream opens, so FileInputStream later decrypts
            // with the matching pair.
            index.updateEncryptionKey(senseFile, encKey, cipher.getIV());
            StorageRecords.FileRecord fileInfo = index.getFile(senseFile);
            cipherStream = new CipherOutputStream(new java.io.FileOutputStream(context.getFileStreamPath(fileInfo.getStorageName())),
                    cipher);
        }
    }

    public FileOutputStream(File file)
            throws FileNotFoundException {
        this(file.getAbsolutePath(), file.getSenseContext());
    }

    public FileOutputStream(java.io.File file, SenseContext context) throws FileNotFoundException {
        this(file.getAbsolutePath(), context);
    }

    public FileOutputStream(File file, boolean append)
            throws FileNotFoundException {
        // Refused before the stored file is opened, which would truncate and re-key it.
        super("/dev/null");
        throw new UnsupportedOperationException("TODO: Implement append");
    }

    /**
     * used for write access (encryption)
     */
    private Cipher createEncryptCipher(byte[] encKey) {
        try {
            // The IV is random for each cipher and is read back through getIV for storage.
            return AesCrypto.cfb.createEncryptorWithRandomIv(encKey);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void write(int oneByte) throws IOException {
        cipherStream.write(oneByte);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        cipherStream.write(buffer);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        cipherStream.write(buffer, offset, count);
    }

    @Override
    public void flush() throws IOException {
        cipherStream.flush();
    }

    @Override
    public void close() throws IOException {
        if (cipherStream != null) {
            // Closing the cipher stream finishes the cipher and closes the stored file.
            cipherStream.close();
        }
        super.close();
    }

}
