package unnamed;

import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Raw key bytes as cipher parameters, of Bouncy Castle.
 */
public class KeyParameterBytes extends KeyParameter implements CipherParameters {

	public KeyParameterBytes(byte[] key) {
		super(key);
	}

	public KeyParameterBytes(byte[] key, int offset, int length) {
		super(key, offset, length);
	}
}
