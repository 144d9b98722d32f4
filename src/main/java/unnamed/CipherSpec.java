package unnamed;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;

/**
 * The CipherSpec contains all the parameters for a specific cipher setup and has methods that
 * create either an encryption or a decryption cipher.
 * 
 */
public class CipherSpec {

	/**
	 * Constructor
	 * 
	 * @param algorithm      cipher algorithm
	 * @param transformation cipher transformation
	 * @param provider       cipher provider
	 * @param keyLength      cipher key length in bytes
	 * @param ivLength       cipher iv length in bytes
	 */
	public CipherSpec(String algorithm, String transformation, String provider, int keyLength, int ivLength) {

		this.algorithm = algorithm;
		this.transformation = transformation;
		this.provider = provider;
		this.keyLength = keyLength;
		this.ivLength = ivLength;
	}

	/**
	 * Create new encryption cipher with a randomly generated iv.
	 *
	 * @param keyBytes encryption key
	 * @return initialized encryption cipher
	 * @throws InvalidKeyException                wrong key length or other invalid key parameter
	 * @throws InvalidAlgorithmParameterException wrong algorithm parameter
	 */
	public Cipher createEncryptorWithRandomIv(byte[] keyBytes) throws InvalidKeyException, InvalidAlgorithmParameterException {

		return initCipher(Cipher.ENCRYPT_MODE, keyBytes, null);
	}


	/**
	 * Create a new encryption cipher from the cipher spec. A random iv is used if none is given.
	 *
	 * @param keyBytes encryption key
	 * @param ivBytes  iv parameters
	 * @return initialized encryption cipher
	 * @throws InvalidKeyException                wrong key length or other invalid key parameter
	 * @throws InvalidAlgorithmParameterException wrong algorithm parameter
	 */
	Cipher createEncryptor(byte[] keyBytes, byte[] ivBytes) throws InvalidKeyException, InvalidAlgorithmParameterException {

		return initCipher(Cipher.ENCRYPT_MODE, keyBytes, ivBytes);
	}

	/**
	 * Create new decryption cipher from the cipher spec
	 *
	 * @param keyBytes decryption key
	 * @param ivBytes  iv parameters
	 * @return initialized decryption cipher
	 * @throws InvalidKeyException                wrong key length or other invalid key parameters
	 * @throws InvalidAlgorithmParameterException wrong algorithm parameter
	 */
	public Cipher createDecryptor(byte[] keyBytes, byte[] ivBytes) throws InvalidKeyException, InvalidAlgorithmParameterException {

		return initCipher(Cipher.DECRYPT_MODE, keyBytes, ivBytes);
	}

	private Cipher initCipher(int mode, byte[] keyBytes, byte[] ivBytes) throws InvalidKeyException, InvalidAlgorithmParameterException {

		if (keyBytes == null || keyBytes.length != keyLength) {

			throw new InvalidKeyException("Invalid key length. Expected " + keyLength + " byte(s), actual " + (keyBytes != null ? keyBytes.length : "<null key>") + " byte(s).");
		}

		Cipher cipher;
		try {

			cipher = Cipher.getInstance(transformation, provider);
		} catch (NoSuchAlgorithmException e) {

			throw new IllegalStateException(e);
		} catch (NoSuchProviderException e) {

			throw new IllegalStateException(e);
		} catch (NoSuchPaddingException e) {

			throw new IllegalStateException(e);
		}

		if (mode == Cipher.ENCRYPT_MODE && ArrayUtils.isEmpty(ivBytes)) {
			ivBytes = new byte[this.ivLength];
			new SecureRandom().nextBytes(ivBytes);
		}

		cipher.init(mode, new SecretKeySpec(keyBytes, algorithm), new IvParameterSpec(ivBytes));

		return cipher;
	}

	private String transformation;
	private String provider;
	private String algorithm;
	private int keyLength;
	private int ivLength;
}
