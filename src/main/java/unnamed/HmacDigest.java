package unnamed;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.macs.HMac;

/**
 * HMAC over the given digest, of Bouncy Castle.
 */
public class HmacDigest extends HMac implements KeyedDigest {

	public HmacDigest(Digest digest) {
		super(digest);
	}
}
