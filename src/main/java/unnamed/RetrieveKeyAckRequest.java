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

/**
 * Acknowledges the retrieved key to the server.
 */
public class RetrieveKeyAckRequest extends ServiceRequest {

	public RetrieveKeyAckRequest(String id, byte[] key) throws IOException,
		InvalidKeyException, InvalidAlgorithmParameterException {

		super(id, key);
	}

	@Override
	protected String getMethodName() {

		return "retrieveKeyAck";
	}

	@Override
	protected Object[] getArguments() {

		return new Object[0];
	}

	@Override
	protected Type[] getArgumentTypes() {

		return new Class<?>[0];
	}

	@Override
	protected Type[] getReturnTypes() {

		return new Class<?>[] { String.class };
	}

	/**
	 * Read and evaluate results
	 *
	 * @param results Server return values
	 */
	@Override
	protected void onRequest(Object[] results) throws SessionException,
		AuthenticationException, ServerException, AccountLockedException,
		AccessDeniedException {

		ackResult = (String) results[0];
	}

	/**
	 * @return <code>true</code> if the server answered "valid"
	 */
	public boolean getAckResult() {

		return ackResult.equals("valid");
	}

	// Is not final since it is set in onRequest()
	private String ackResult;
}
