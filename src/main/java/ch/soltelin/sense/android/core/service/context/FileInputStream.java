/*
 * Reads decrypted bytes from either a temporary cache file or an indexed stored file. The
 * constructor picks the source. An existing file directly in the cache directory uses the temp
 * storage key with the IV from its ".iv" sidecar. Any other path is looked up in the index through
 * a context-bound File, and the record's key and IV decrypt its stored file. Every read, skip and
 * available call goes to the CipherInputStream, and close closes it together with the inherited
 * stream.
 */
package ch.soltelin.sense.android.core.service.context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import unnamed.AesCrypto;
import unnamed.StorageRecords;

public class FileInputStream extends java.io.FileInputStream {

    private CipherInputStream cipherStream = null;

    public FileInputStream(String filePath, SenseContext context) throws FileNotFoundException {
        // super must come first. The inherited stream is opened on /dev/null, and every read goes
        // to cipherStream instead.
        super("/dev/null");
        java.io.File file = new java.io.File(filePath);

        // An existing file directly in the cache directory is a temporary
        // file. It is encrypted with the context's temp storage key and an IV kept in "<path>.iv".
        if (file.exists() && (context.getCacheDir().equals(file.getParentFile()))) {
            // temporary file
            byte[] iv = new byte[16];
            // This sidecar is written by FileOutputStream. A missing sidecar is reported as
            // FileNotFoundException.
            try (java.io.FileInputStream ivIn = new java.io.FileInputStream(filePath + ".iv")) {
                ivIn.read(iv, 0, 16);
            } catch (IOException e) {
                throw new FileNotFoundException("File \"" + filePath + "\" does not exist or is not a valid temporary file.");
            }

            cipherStream = new CipherInputStream(new java.io.FileInputStream(file),
                    createDecryptCipher(context.getTempStorageKey(), iv));
        } else {
            // The File constructor applies the files-path check, so an outside path throws
            // SecurityException rather than FileNotFoundException.
            StorageRecords.FileRecord fileInfo = context.getStorageIndex().getFile(new File(filePath, context));
            // Unindexed paths and records without a key are both reported as not found.
            if (fileInfo != null && fileInfo.getKey() != null) {
                cipherStream = new CipherInputStream(new java.io.FileInputStream(context.getFileStreamPath(fileInfo.getStorageName())),
                        createDecryptCipher(fileInfo.getKey(), fileInfo.getIv()));
            } else {
                throw new FileNotFoundException("File \"" + filePath + "\" does not exist or is not a file.");
            }
        }

    }

    public FileInputStream(File file) throws FileNotFoundException {
        this(file.getAbsolutePath(), file.getSenseContext());
    }

    public FileInputStream(java.io.File file, SenseContext context) throws FileNotFoundException {
        this(file.getAbsolutePath(), context);
    }

    /**
     * used for read access (decryption)
     */
    private Cipher createDecryptCipher(byte[] encKey, byte[] initVector) {
        try {
            // Key or IV errors are rethrown unchecked, so they escape the constructor as
            // RuntimeException.
            return AesCrypto.cfb.createDecryptor(encKey, initVector);

        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int read() throws IOException {
        return cipherStream.read();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return cipherStream.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return cipherStream.read(buffer, offset, length);
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return cipherStream.skip(byteCount);
    }

    @Override
    public int available() throws IOException {
        return cipherStream.available();
    }

    @Override
    public void close() throws IOException {
        if (cipherStream != null) {
            // Closing the cipher stream also closes the stored file stream under it.
            cipherStream.close();
        }
        super.close();
    }

    @Override
    public boolean markSupported() {
        return cipherStream.markSupported();
    }
}
