/*
 * Issues the remote logout call with only an id and key; apart from the method name, all behavior
 * is inherited from ServiceRequest.
 */
package unnamed;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

/**
 * Logout request
 */
public class LogoutRequest extends ServiceRequest {

	public LogoutRequest(String id, byte[] key) throws IOException, InvalidKeyException,
			InvalidAlgorithmParameterException {

		super(id, key);
	}

	@Override
	protected String getMethodName() {

		return "logout";
	}

}
