package unnamed;

import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared key establishment
 */
public class SharedKeyRequest extends ServiceRequest {

	/**
	 * Constructor
	 *
	 * @param id      Id
	 * @param key     Key the shared key is derived from
	 * @param userId  User ID
	 * @param deviceId Device ID, the keychain's UUID
	 */
	public SharedKeyRequest(String id, byte[] key, String userId, String deviceId) throws IOException,
			InvalidKeyException, InvalidAlgorithmParameterException {

		super(id, key);

		this.sharedKey = HkdfKeyDerivation.deriveKey(key, Sha256Hash.sha256Bytes(userId + deviceId));
	}

	@Override
	protected String getMethodName() {

		return "sharedKeyEstablishment";
	}

	@Override
	protected Object[] getArguments() {

		return new Object[] {};
	}

	@Override
	protected Type[] getArgumentTypes() {

		return new Class<?>[] {};
	}

	@Override
	protected Type[] getReturnTypes() {

		return new Class<?>[] { Boolean.class, Boolean.class };
	}

	/**
	 * Process server response.
	 *
	 * @param results Server return values
	 */
	@Override
	protected void onRequest(Object[] results) throws SessionException,
			AuthenticationException, ServerException, AccountLockedException,
			AccessDeniedException {

		updateSucceeded = (Boolean) results[0];
		rotationRequired = (Boolean) results[1];
	}

	/**
	 * Returns the newly generated shared key
	 *
	 * @return the newly generated shared key
	 * @throws ServerException Shared key update failed server-side
	 */
	public byte[] getSharedKey() throws ServerException {

		if (updateSucceeded) {
			return ArrayUtils.clone(sharedKey);
		} else {
			throw new ServerException("Shared key update failed server-side");
		}
	}

	public boolean isRotationRequired() {
		return this.rotationRequired;
	}

	private byte[] sharedKey;

	// This can't be final since it is initialized in onRequest()
	// -----
	private boolean updateSucceeded = false;
	private boolean rotationRequired = true;
	// -----

	private static final Logger logger = LoggerFactory.getLogger(SharedKeyRequest.class);
}
