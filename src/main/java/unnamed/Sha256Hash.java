/*
 * Hashes a string, encoded as UTF-8, or a byte array with SHA-256, and returns either the 32 raw
 * digest bytes or their 64-character hex text. Every variant funnels into sha256Digest.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Hex;

public class Sha256Hash {
	public static String sha256Hex(String message)
	{
		byte[] messageBytes;
		try {
			messageBytes = message.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sha256Hex(messageBytes);
	}

	public static String sha256Hex(byte[] dataSource) {
		return Hex.toHexString(sha256Digest(dataSource));
	}
	
	public static byte[] sha256Bytes(String message)
	{
		byte[] messageBytes;
		try {
			messageBytes = message.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sha256Digest(messageBytes);
	}

	public static byte[] sha256Digest(byte[] dataSource) {
		MessageDigest md;
		try {
			// A new MessageDigest is made per call, so the methods share no state. A missing
			// algorithm is rethrown as an unchecked SecurityException.
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new SecurityException("SHA-256 not supported", e);
		}
		md.update(dataSource);
		return md.digest();
	}
}
