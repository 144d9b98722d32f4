package unnamed;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Static encryption and decryption functions using AES with the Bouncy Castle provider.
 * Encryption and decryption use AES/CFB.
 *
 */
public class AesCrypto {

	/**
	 * Cipher spec in AES/GCM mode
	 */
	public static final CipherSpec gcm = new CipherSpec("AES", "AES/GCM/NoPadding", "BC", 32, 16);

	/**
	 * Cipher spec in AES/CFB mode
	 */
	public static final CipherSpec cfb = new CipherSpec("AES", "AES/CFB/NoPadding", "BC", 32, 16);

	/**
	 * Encrypts the given data with the given encryption key.
	 *
	 * @param data data to encrypt
	 * @param key  encryption key
	 * @param iv   iv
	 * @return encrypted data
	 * @throws InvalidKeyException                key is null or of wrong length
	 * @throws InvalidAlgorithmParameterException internal error
	 */
	public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws InvalidKeyException, InvalidAlgorithmParameterException {

		return runCipher(cfb.createEncryptor(key, iv), data);
	}

	/**
	 * Decrypts the given data with the given decryption key.
	 *
	 * @param data data to decrypt
	 * @param key  decryption key
	 * @param iv   iv
	 * @return decrypted data
	 * @throws InvalidKeyException                key is null or of wrong length
	 * @throws InvalidAlgorithmParameterException internal error
	 */
	public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws InvalidKeyException, InvalidAlgorithmParameterException {

		return runCipher(cfb.createDecryptor(key, iv), data);
	}

	private static byte[] runCipher(Cipher cipher, byte[] data) throws InvalidAlgorithmParameterException {

		try {

			return cipher.doFinal(data);

		} catch (IllegalBlockSizeException e) {

			throw new InvalidAlgorithmParameterException(e);
		} catch (BadPaddingException e) {

			throw new InvalidAlgorithmParameterException(e);
		}
	}
}
