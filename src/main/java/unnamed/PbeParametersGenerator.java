package unnamed;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Base of the password based key generators: holds the password bytes, the salt and the
 * iteration count.
 */
public abstract class PbeParametersGenerator {

	protected byte[] password;
	protected byte[] salt;
	protected int iterationCount;

	public void init(byte[] password, byte[] salt, int iterationCount) {
		this.password = password;
		this.salt = salt;
		this.iterationCount = iterationCount;
	}

	/**
	 * The UTF-8 bytes of the password, without making a String of it.
	 */
	public static byte[] passwordToBytes(char[] password) {
		ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
		byte[] bytes = Arrays.copyOf(encoded.array(), encoded.limit());
		Arrays.fill(encoded.array(), (byte) 0);
		return bytes;
	}

	public abstract CipherParameters generateKeyParameters(int keySizeInBits);
}
