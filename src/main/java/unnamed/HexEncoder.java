package unnamed;

/**
 * Lower-case hexadecimal encoding of bytes.
 */
public class HexEncoder {

	public static String encode(byte[] data) {
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (byte b : data) {
			hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return hex.toString();
	}
}
