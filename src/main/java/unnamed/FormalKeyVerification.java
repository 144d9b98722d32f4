package unnamed;

import ch.soltelin.sense.common.enums.AccessDeniedReason;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

/**
 * Password verification
 */
public class FormalKeyVerification extends ServiceRequest {

	/**
	 * Constructor
	 * @param id Id
	 * @param key Key
	 * @param password Password
	 */
	public FormalKeyVerification(String id, byte[] key, char[] password) throws IOException, InvalidKeyException,
			InvalidAlgorithmParameterException {

		super(id, key);
		
		this.password = password;
	}

	@Override
	protected String getMethodName() {

		return "verifyAuthenticationFormalKey";
	}

	@Override
	protected Object[] getArguments() {

		return new Object[] { password };
	}

	@Override
	protected Type[] getArgumentTypes() {

		return new Class<?>[] { char[].class };
	}

	@Override
	protected Type[] getReturnTypes() {

		return new Class<?>[] { Integer.class };
	}

	/**
	 * Process server response. Depending on verdict exception is thrown on error.
	 * @param results Server return values
	 * @throws AuthenticationException Server returned error status 1
	 * @throws AccountLockedException Server returned error status 2 or 13
	 * @throws AccessDeniedException Server returned error status 3, 15, 16 or an unknown status
	 */
	@Override
	protected void onRequest(Object[] results) throws SessionException, AuthenticationException, ServerException,
			AccountLockedException, AccessDeniedException {

		status = (Integer) results[0];

		switch (status) {

			case 0:
			case 14:
				return;

			case 1:
				throw new AuthenticationException("Wrong credential");

			case 2:
				throw new AccountLockedException("Account locked");

			case 3:
				throw new AccessDeniedException("Device locked", AccessDeniedReason.UNTRUSTED_DEVICE);

			case 13:
				throw new AccountLockedException("Max tries reached");

			case 15:
				throw new AccessDeniedException("Unknown device", AccessDeniedReason.UNTRUSTED_DEVICE);

			case 16:
				throw new AccessDeniedException("Device not linked", AccessDeniedReason.UNTRUSTED_DEVICE);

			default:
				throw new AccessDeniedException(AccessDeniedReason.NO_REASON);
		}
	}

	/**
	 * Returns the status returned by the server
	 * 
	 * @return the authentication result
	 */
	public int getStatus() {

		return status;
	}
	
	private int status = 1;
	private char[] password;
}
