package unnamed;

import org.bouncycastle.crypto.Mac;

/**
 * A digest keyed by a secret (a MAC) of Bouncy Castle.
 */
public interface KeyedDigest extends Mac {
}
