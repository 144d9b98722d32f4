/*
 * Reads a licence from the app's manifest metadata and returns it as a JSONObject, or null when
 * the metadata or the licence entry is missing or blank.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.security.interfaces.RSAPublicKey;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LicenceReader {

    // DER-encoded RSA public key that verifies the licence
    private static final byte[] publicKey = new byte[] { /* LICENCE_PUBLIC_KEY_BYTES */ };


    public static JSONObject loadLicence(Context context) throws JSONException {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (ai.metaData != null && !StringUtils.isBlank(ai.metaData.getString("ch.soltelin.sense.android.licence"))) {
                String licence = ai.metaData.getString("ch.soltelin.sense.android.licence");
                RSAPublicKey pbk = (RSAPublicKey) RsaKeys.parsePublicKey(publicKey);
                // The Base64 text is decoded, put through RsaKeys.rsaPublicTransform with the
                // embedded public key, and the resulting bytes are parsed as JSON. Text that does
                // not yield valid JSON throws JSONException.
                return new JSONObject(new String(RsaKeys.rsaPublicTransform(Base64Codec.decode(licence), pbk)));
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application " + context.getPackageName() + " not found in android PackageManager", e);
        }
        return null;
    }

}
