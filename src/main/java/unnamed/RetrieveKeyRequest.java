package unnamed;

import ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule;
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
 * Retrieves one or two keys from the server.
 */
public class RetrieveKeyRequest extends ServiceRequest {

	public RetrieveKeyRequest(String id, byte[] key) throws IOException,
		InvalidKeyException, InvalidAlgorithmParameterException {

		super(id, key);
	}

	@Override
	protected String getMethodName() {

		return "retrieveKey";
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

		return new Class<?>[] { String.class, String.class, String.class };
	}

	/**
	 * Process server response and decode the received keys.
	 *
	 * @param results Server return values
	 */
	@Override
	protected void onRequest(Object[] results) throws SessionException, AuthenticationException, ServerException,
		AccountLockedException, AccessDeniedException {

		if (results.length == 1) {

			this.key = Base64Codec.decode((String) results[0]);

		} else if (results.length == 2) {

			this.key = Base64Codec.decode((String) results[0]);
			this.newKey = Base64Codec.decode((String) results[1]);
		}
	}

	/**
	 * Overridden to take fixed data format into account.
	 *
	 * The verdict string is read first, then one or two further values depending on it.
	 *
	 * @param types  Returns types in the order in which they were sent
	 * @param module Transport module
	 * @return Return data
	 * @throws IOException Communication problem
	 */
	@Override
	protected Object[] readResults(Type[] types, TransportModule module)
		throws AuthenticationException, IOException {

		this.verdict = (String) super.readResults(new Type[]{types[0]}, module)[0];

		Object[] intermediateResults;
		if (!isInvalid()) {
			intermediateResults = super.readResults(new Type[]{types[1]}, module);
		} else {
			intermediateResults = super.readResults(new Type[]{types[1], types[2]}, module);
		}

		return intermediateResults;
	}

	/**
	 * @return <code>true</code> if server has sent "invalid" verdict
	 */
	public boolean isInvalid() {

		return verdict.equals("invalid");
	}

	/**
	 * @return encryption key: may be <code>null</code>
	 */
	public byte[] getKey() {

		return key;
	}

	/**
	 * @return new encryption key: may be <code>null</code>
	 */
	public byte[] getNewKey() {

		return newKey;
	}

	// These cannot be final since they are set while reading the results
	// -----
	private byte[] key;
	private byte[] newKey;
	private String verdict;
	// -----
}
