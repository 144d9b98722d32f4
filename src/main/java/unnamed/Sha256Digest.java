package unnamed;

import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * SHA-256 digest of Bouncy Castle.
 */
public class Sha256Digest extends SHA256Digest {
}
