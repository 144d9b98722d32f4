package unnamed;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Thin wrapper around the Pbkdf2Generator class, which uses SHA-256.
 */
public class Pbkdf2KeyDerivation {

	/**
	 * Hash a password into a 256bit key using the PBKDF2 algorithm
	 * 
	 * @param password The password to be hashed. This is an array of characters, not a string object
	 * @param salt The salt bytes
	 * @param iterations Number of times to apply the derivation process, at least 1
	 * @return A 256bit array of bytes.
	 */
	public static byte[] deriveKey(char[] password, byte[] salt, int iterations)
	{
		PBEParametersGenerator generator = new Pbkdf2Generator();
		generator.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password), salt, iterations);
		// Requests 256 bits, which the generator turns into 32 bytes. Taking a char[] lets callers
		// clear the password after use.
		return ((KeyParameter)generator.generateDerivedParameters(256)).getKey();
	}
	
}
