package unnamed;

import org.apache.commons.codec.binary.Base64;

/**
 * Base64 text of bytes, without line breaks.
 */
public class Base64Codec {

	public static String encode(byte[] data) {
		return Base64.encodeBase64String(data);
	}

	public static byte[] decode(String text) {
		return Base64.decodeBase64(text);
	}
}
