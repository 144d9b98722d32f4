package unnamed;

/**
 * Decoding of hexadecimal text into bytes.
 */
public class HexDecoder {

	public static byte[] decode(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd number of hex digits");
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("Invalid hex digit in \"" + hex + "\"");
			}
			data[i] = (byte) ((high << 4) | low);
		}
		return data;
	}
}
