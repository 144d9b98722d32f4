package unnamed;

import org.bouncycastle.crypto.DerivationFunction;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;

/**
 * Simple wrapper around an HKDF generator using a SHA-256 digest.
 */
public class HkdfKeyDerivation {
	
	/**
	 * Compute a new 32 byte key based on the parameters.
	 * 
	 * @param secret The shared secret or input key, treated as a raw array of bytes.
	 * @param salt The salt for the derivation.
	 * @return A new hashed key, based on the supplied key and salt
	 */
	public static byte[] deriveKey(byte[] secret, byte[] salt)
	{
		// The output is always 32 bytes, the size of one SHA-256 digest. Only the secret and salt
		// are given to HKDFParameters.
		byte[] out = new byte[32];
		DerivationFunction fun = new HKDFBytesGenerator(new SHA256Digest());
		fun.init(new HKDFParameters(secret, salt, null));
		fun.generateBytes(out, 0, out.length);
		return out;
	}
	
}
