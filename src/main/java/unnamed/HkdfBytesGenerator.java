package unnamed;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;

/**
 * HKDF (RFC 5869) over the given digest, of Bouncy Castle.
 */
public class HkdfBytesGenerator extends HKDFBytesGenerator implements KeyDerivationFunction {

	public HkdfBytesGenerator(Digest digest) {
		super(digest);
	}
}
