package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

/**
 * Request within an established session: the request is AES-GCM encrypted before it is signed,
 * the response is decrypted after its signature is verified.
 */
public abstract class ServiceRequest extends EncryptedTransport {

	private byte[] key;

	/**
	 * Constructor
	 * @param sessionId id of the session, sent in the request envelope
	 * @param sessionSecret shared secret of the Diffie-Hellman key establishment
	 */
	public ServiceRequest(String sessionId, byte[] sessionSecret) throws IOException, InvalidKeyException {

		super(sessionId, deriveKey(sessionSecret));

		this.key = deriveKey(sessionSecret);
	}

	/**
	 * The 32 byte key of the session, derived from its secret as the key establishment derives its key
	 */
	static byte[] deriveKey(byte[] sessionSecret) {

		return HkdfKeyDerivation.deriveKey(sessionSecret, salt);
	}

	@Override
	protected OutputStream getRequestStream() throws IOException {
		try {
			return new EncryptingOutputStream(super.getRequestStream(), key);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	@Override
	protected InputStream getResponseStream() throws IOException {
		try {
			return new DecryptingInputStream(super.getResponseStream(), key);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	// Placeholder salt value, the one of the key establishment
	private static final byte[] salt = new byte[] { 0 };
}
