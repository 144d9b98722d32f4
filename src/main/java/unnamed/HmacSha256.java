package unnamed;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Creates HMAC-SHA256 instances. The key bytes are used as given, with no hashing first.
 */
public class HmacSha256 {

	/**
	 * Create a Hmac digester and initialise with the supplied key
	 * 
	 * @param unhashedKey The key to be used, unhashed, as bytes
	 * @return The Hmac object
	 * @throws InvalidKeyException If the key is rejected by the Mac
	 */
	public static Mac createHmac(byte[] unhashedKey) throws InvalidKeyException {
		Mac hmac;
		try {
			hmac = Mac.getInstance("HmacSHA256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		
		// The AES label only types the SecretKeySpec. The MAC uses its raw bytes.
		Key hmacKey = toAesKey(unhashedKey);
		hmac.init(hmacKey);
		
		return hmac;
	}

	private static Key toAesKey(byte[] rawKeyBytes) {
		return new SecretKeySpec(rawKeyBytes, "AES");
	}

}
