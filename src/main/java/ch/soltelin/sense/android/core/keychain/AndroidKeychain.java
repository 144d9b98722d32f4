/*
 * Backs SenseKeychain with one private file, sense-keychain.bin, in the app's internal storage,
 * and keeps the push registration id as a config value of that keychain. load, store, exists and
 * delete all use the same Context and file name. The device id is the hardware serial reported by
 * Build.
 */
package ch.soltelin.sense.android.core.keychain;

import android.content.Context;
import android.os.Build;

import ch.soltelin.sense.client.keychain.SenseKeychain;
import ch.soltelin.sense.common.transport.tools.StreamUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AndroidKeychain extends SenseKeychain {

    private Context context;

    public AndroidKeychain(Context context) {
        super();
        this.context = context;
    }

    /**
     * The cast throws ClassCastException if something other than a String was stored under
     * pushRegId.
     */
    public String getPushRegistrationId() {
        return (String) super.getConfigValue("pushRegId");
    }

    public void setPushRegistrationId(String aPushRegistrationId) throws IOException {
        super.setConfigValue("pushRegId", aPushRegistrationId);
    }

    /* (non-Javadoc)
     * @see ch.soltelin.sense.client.keychain.SenseKeychain#load()
     */
    @Override
    protected byte[] load() throws IOException {
        // Throws FileNotFoundException if the file has never been written. The finally block
        // closes the stream even when reading fails.
        FileInputStream stream = this.context.openFileInput("sense-keychain.bin");
        try {
            return StreamUtils.toByteArray(stream);
        } finally {
            stream.close();
        }
    }

    /* (non-Javadoc)
     * @see ch.soltelin.sense.client.keychain.SenseKeychain#store(byte[])
     */
    @Override
    protected void store(byte[] keychainBytes) throws IOException {
        // MODE_PRIVATE replaces any earlier content and limits access to this app.
        FileOutputStream stream = this.context.openFileOutput("sense-keychain.bin", Context.MODE_PRIVATE);
        stream.write(keychainBytes);
        stream.flush();
        stream.close();
    }

    /* (non-Javadoc)
     * @see ch.soltelin.sense.client.keychain.SenseKeychain#exists()
     */
    @Override
    protected boolean exists() {
        // Looks through the app's private file names instead of opening the file. Returns false
        // when the app has no files at all.
        String[] files = this.context.fileList();
        boolean found = false;
        for (String fileName : files) {
            if ("sense-keychain.bin".equals(fileName)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /* (non-Javadoc)
     * @see ch.soltelin.sense.client.keychain.SenseKeychain#delete()
     */
    @Override
    protected boolean delete() throws IOException {
        // Returns false when there is no such file to delete.
        return this.context.deleteFile("sense-keychain.bin");
    }

    /* (non-Javadoc)
     * @see ch.soltelin.sense.client.keychain.SenseKeychain#getDeviceId()
     */
    @Override
    protected String getDeviceId() {
        return Build.SERIAL;
    }
}
