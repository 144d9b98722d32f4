/*
 * Generates Diffie-Hellman key pairs over one fixed built-in group, with the prime and generator
 * held as hex text, and computes the shared secret from a foreign public key and a local private
 * key, all through the BC JCE provider. Public keys and secrets leave as exactly 256 bytes via
 * toFixedLength. Incoming key bytes are read as unsigned big-endian numbers, so a peer's padded
 * key decodes to the same value.
 */
package unnamed;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

import org.apache.commons.lang3.ArrayUtils;
import org.bouncycastle.util.encoders.Hex;

public class DiffieHellmanHelper {
	/**
	 * Spaces only group the digits and are stripped before decoding. The 64 groups of 8 hex digits
	 * give 256 bytes, the same fixed length used for keys and secrets.
	 */
	private static String primeHex =
		"87A8E61D B4B6663C FFBBD19C 65195999 8CEEF608 660DD0F2"+
		" 5D2CEED4 435E3B00 E00DF8F1 D61957D4 FAF7DF45 61B2AA30"+
		" 16C3D911 34096FAA 3BF4296D 830E9A7C 209E0C64 97517ABD"+
		" 5A8A9D30 6BCF67ED 91F9E672 5B4758C0 22E0B1EF 4275BF7B"+
		" 6C5BFC11 D45F9088 B941F54E B1E59BB8 BC39A0BF 12307F5C"+
		" 4FDB70C5 81B23F76 B63ACAE1 CAA6B790 2D525267 35488A0E"+
		" F13C6D9A 51BFA4AB 3AD83477 96524D8E F6A167B5 A41825D9"+
		" 67E144E5 14056425 1CCACB83 E6B486F6 B3CA3F79 71506026"+
		" C0B857F6 89962856 DED4010A BD0BE621 C3A3960A 54E710C3"+
		" 75F26375 D7014103 A4B54330 C198AF12 6116D227 6E11715F"+
		" 693877FA D7EF09CA DB094AE9 1E1A1597";
	
	private static byte[] prime = Hex.decode(primeHex.replaceAll(" ", ""));
	
	private static String generatorHex =
		"3FB32C9B 73134D0B 2E775066 60EDBD48 4CA7B18F 21EF2054"+
		" 07F4793A 1A0BA125 10DBC150 77BE463F FF4FED4A AC0BB555"+
		" BE3A6C1B 0C6B47B1 BC3773BF 7E8C6F62 901228F8 C28CBB18"+
		" A55AE313 41000A65 0196F931 C77A57F2 DDF463E5 E9EC144B"+
		" 777DE62A AAB8A862 8AC376D2 82D6ED38 64E67982 428EBC83"+
		" 1D14348F 6F2F9193 B5045AF2 767164E1 DFC967C1 FB3F2E55"+
		" A4BD1BFF E83B9C80 D052B985 D182EA0A DB2A3B73 13D3FE14"+
		" C8484B1E 052588B9 B7D2BBD2 DF016199 ECD06E15 57CD0915"+
		" B3353BBB 64E0EC37 7FD02837 0DF92B52 C7891428 CDC67EB6"+
		" 184B523D 1DB246C3 2F630784 90F00EF8 D647D148 D4795451"+
		" 5E2327CF EF98C582 664B4C0F 6CC41659";
	
	private static byte[] generator = Hex.decode(generatorHex.replaceAll(" ", ""));
	
	public static KeyPair generateKeyPair()
	{
		try {
			return generateKeyPair(prime, generator);
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException("Diffie-Helman default parameters have failed init", e);
		}
	}
	
	private static KeyPair generateKeyPair(byte[] prime, byte[] generator) throws InvalidAlgorithmParameterException
	{
		// Signum 1 keeps both values non-negative even when the first decoded byte has its top bit
		// set.
		BigInteger bigPrime = new BigInteger(1, prime);
		BigInteger bigGenerator = new BigInteger(1, generator);
		DHParameterSpec dhSpec = new DHParameterSpec(bigPrime, bigGenerator);
		KeyPairGenerator keyGen;
		try {
			// The BC provider must be registered with java.security.Security, otherwise
			// NoSuchProviderException surfaces as a RuntimeException.
			keyGen = KeyPairGenerator.getInstance("DH","BC");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Diffie-Hellman unavailable, check classpath.", e);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException("JCE provider BC unavailable, check classpath.", e);
		}
		keyGen.initialize(dhSpec, new SecureRandom());
		return keyGen.generateKeyPair();
	}
	
	public static byte[] getPublicKeyBytes(KeyPair keyPair)
	{
		// BigInteger.toByteArray is two's-complement, so a 256-byte Y with its top bit set comes
		// out as 257 bytes led by 0x00, and a smaller Y comes out shorter; toFixedLength brings
		// either case to 256.
		byte[] result = ((DHPublicKey)keyPair.getPublic()).getY().toByteArray();
		return toFixedLength(result, 256);
	}
	
	public static byte[] getPrivateKeyBytes(KeyPair keyPair)
	{
		// Unlike the public key, this is not padded, so its length varies with X.
		// computeSharedSecret reads it back unsigned, so a leading 0x00 sign byte does not change
		// the value.
		return ((DHPrivateKey)keyPair.getPrivate()).getX().toByteArray();
	}
	
	public static byte[] computeSharedSecret(byte[] foreignPublicKey, byte[] localPrivateKey)
		throws InvalidKeySpecException, InvalidKeyException, IllegalStateException
	{
		return computeSharedSecretWithParams(foreignPublicKey, localPrivateKey, prime, generator);
	}
	
	public static byte[] computeSharedSecretWithParams(byte[] foreignPublicKey, byte[] localPrivateKey, byte[] prime, byte[] generator)
		throws InvalidKeySpecException, InvalidKeyException, IllegalStateException
	{
		KeyFactory keyFactory;
		KeyAgreement keyAgreement;
		try {
			keyFactory = KeyFactory.getInstance("DH", "BC");
			keyAgreement = KeyAgreement.getInstance("DH", "BC");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (NoSuchProviderException e) {
			throw new IllegalStateException(e);
		}
		
		BigInteger bigPrime = new BigInteger(1,prime);
		BigInteger bigGenerator = new BigInteger(1,generator);
		
		// Read unsigned, so both the 256-byte form from getPublicKeyBytes and a raw toByteArray
		// form yield the same Y.
		BigInteger foreignKey = new BigInteger(1,foreignPublicKey);
		KeySpec foreignKeySpec = new DHPublicKeySpec(foreignKey, bigPrime, bigGenerator);
		DHPublicKey foreignPublicKeyObj = (DHPublicKey)keyFactory.generatePublic(foreignKeySpec);
		
		BigInteger localKey = new BigInteger(1,localPrivateKey);
		KeySpec localKeySpec = new DHPrivateKeySpec(localKey, bigPrime, bigGenerator);
		DHPrivateKey localPrivateKeyObj = (DHPrivateKey)keyFactory.generatePrivate(localKeySpec);

		// init with the local private key must precede doPhase; lastPhase is true because the
		// exchange takes only one foreign key.
		keyAgreement.init(localPrivateKeyObj);
		keyAgreement.doPhase(foreignPublicKeyObj,true);
		
		// The result is forced to 256 bytes whatever length generateSecret returns; for example, a
		// 255-byte result gains one leading zero.
		return toFixedLength(keyAgreement.generateSecret(), 256);
	}

	// Drops leading bytes or prepends zero bytes until the array has the given length
	private static byte[] toFixedLength(byte[] value, int length) {
		// For example, 258 bytes lose their first two bytes, whatever their values. Each remove or
		// insert builds a new array, so every byte of difference costs one copy.
		while(value.length > length)
			value = ArrayUtils.remove(value,0);

		while(value.length < length)
			value = ArrayUtils.insert(0,value,(byte)0);

		return value;
	}

}
