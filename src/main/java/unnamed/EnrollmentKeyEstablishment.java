package unnamed;

import java.io.IOException;
import java.security.InvalidKeyException;

/**
 * Key establishment using a key derived from the given password.
 */
public class EnrollmentKeyEstablishment extends KeyEstablishmentRequest {

	public EnrollmentKeyEstablishment(String name, char[] password)
			throws IOException, InvalidKeyException {
		super("enrol" + Sha256Hash.sha256Hex(name),
				Pbkdf2KeyDerivation.deriveKey(password, salt, 20000));
	}

	@Override
	protected String getMethodName() {

		return "enrollmentKeyEstablishment";
	}

	// Placeholder salt value
	private static final byte[] salt = new byte[] { 0 };
}
