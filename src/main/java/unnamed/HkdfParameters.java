package unnamed;

import org.bouncycastle.crypto.params.HKDFParameters;

/**
 * HKDF input key material and salt, without info, of Bouncy Castle.
 */
public class HkdfParameters extends HKDFParameters {

	public HkdfParameters(byte[] ikm, byte[] salt) {
		super(ikm, salt, null);
	}
}
