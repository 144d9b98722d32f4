package unnamed;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Parses X.509 RSA public keys and performs the unpadded public-key operation.
 */
public class RsaKeys {
	/**
	 * Decode a standard RSA public key in X.509 encoding.
	 * 
	 * @param derBytes The bytes to be decoded
	 * @return The decoded key object
	 */
	public static PublicKey parsePublicKey(byte[] derBytes)
	{
	    // Any parse failure is rethrown as an unchecked IllegalStateException, so callers have no
	    // checked exceptions to catch.
	    X509EncodedKeySpec ks = new X509EncodedKeySpec(derBytes);
	    KeyFactory fact;
	    PublicKey key;
		try {
			fact = KeyFactory.getInstance("RSA");
			key = fact.generatePublic(ks);
		} catch (InvalidKeySpecException e) {
			throw new IllegalStateException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	    return key;
	}
	
	/**
	 * Performs the raw RSA transform on the provided data using the provided public key, by raising the input to the power of the exponent modulo the modulus. No padding is applied.
	 * 
	 * @param source The data to be transformed
	 * @param key The RSA public key to use in the process
	 * @return The transformed data
	 */
	public static byte[] rsaPublicTransform(byte[] source, RSAPublicKey key)
	{
		byte[] result;
		BigInteger big = new BigInteger(source);
		big = big.modPow(key.getPublicExponent(), key.getModulus());
		// The length follows the value: leading zero bytes are dropped and a sign byte may be
		// added. It is not padded to the modulus size.
		result = big.toByteArray();
		
		return result;
	}
}
