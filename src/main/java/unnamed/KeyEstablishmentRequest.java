/*
 * Runs a Diffie-Hellman exchange with the server over an EncryptedTransport. A fresh key pair is
 * made at construction; getArguments sends its public key as Base64, and onRequest reads back the
 * server's Base64 public key plus a remote id, then combines that key with the local private key
 * into the shared secret. The secret is stored once and handed out only as copies, and later
 * onRequest calls leave it unchanged. Subclasses reuse the flow by passing their own id and key to
 * the protected constructor.
 */
package unnamed;

import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.spec.InvalidKeySpecException;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Key exchange via Diffie-Hellman protocol
 *
 */
public class KeyEstablishmentRequest extends EncryptedTransport {

	public KeyEstablishmentRequest(String name, String deviceId, byte[] encryptionKey) throws IOException,
			InvalidKeyException {
		// The transport id is a SHA-256 hex of name plus device id with a "start" prefix, and the
		// transport key comes from HkdfKeyDerivation over the given key with the class salt.
		this("start" + Sha256Hash.sha256Hex(name + deviceId), HkdfKeyDerivation.deriveKey(encryptionKey, salt));
	}

	/**
	 * Constructor
	 * @throws IOException Connection failed or unspecific exception during key generation
	 * @throws InvalidKeyException Transport module creation failed
	 */
	protected KeyEstablishmentRequest(String id, byte[] encryptionKey) throws IOException, InvalidKeyException {

		super(id, encryptionKey);

		try {

			keyPair = DiffieHellmanHelper.generateKeyPair();
		} catch (Exception e) {

			// Any failure while generating the key pair surfaces as an IOException, matching the
			// declared throws.
			throw new IOException(e);
		}
	}

	@Override
	protected String getMethodName() {

		return "processKeyEstablishment";
	}

	@Override
	protected Object[] getArguments() {

		return new Object[] { Base64Codec.encode(DiffieHellmanHelper.getPublicKeyBytes(keyPair)) };
	}

	@Override
	protected Type[] getArgumentTypes() {

		return new Class<?>[] { String.class };
	}

	@Override
	protected Type[] getReturnTypes() {

		return new Class<?>[] { String.class, String.class };
	}

	/**
	 * Read and evaluate results
	 * @param results Server return values
	 * @throws ServerException Invalid Diffie-Hellman key
	 */
	@Override
	protected void onRequest(Object[] results) throws SessionException, AuthenticationException, ServerException,
			AccountLockedException, AccessDeniedException {

		// A repeated call after a successful exchange returns early, so the secret from the first
		// response is kept.
		if (sharedSecret != null) {

			return;
		} else if (results == null) {

			// Null results mean no response was read, which is treated as a state error rather
			// than a server error.
			throw new IllegalStateException("Request not executed !");
		}

		String remotePublicKeyBase64String = (String) results[0];
		remoteId = (String) results[1];

		byte[] remotePublicKey = Base64Codec.decode(remotePublicKeyBase64String);
		byte[] localPrivateKey = DiffieHellmanHelper.getPrivateKeyBytes(keyPair);

		byte[] sharedSecretBytes;
		try {

			sharedSecretBytes = DiffieHellmanHelper.computeSharedSecret(remotePublicKey, localPrivateKey);
		} catch (InvalidKeyException e) {

			// Key problems become ServerException because the rejected public key came from the
			// server.
			throw new ServerException("Invalid Diffie-Hellman key", e);
		} catch (InvalidKeySpecException e) {

			throw new ServerException("Invalid Diffie-Hellman key specifications", e);
		}

		sharedSecret = ArrayUtils.clone(sharedSecretBytes);
	}

	/**
	 * Get the shared secret key
	 *
	 * @return key
	 */
	public byte[] getSharedSecret() {

		// Returns a copy so callers cannot change the stored secret; it is null until an exchange
		// has completed.
		return ArrayUtils.clone(sharedSecret);
	}

	public String getRemoteId() {

		return remoteId;
	}

	private KeyPair keyPair = null;
	private String remoteId;

	private byte[] sharedSecret = null;

	// Placeholder salt value
	private static final byte[] salt = new byte[] { 0 };
}
