package unnamed;

/**
 * Parameters of a cipher or MAC, of Bouncy Castle.
 */
public interface CipherParameters extends org.bouncycastle.crypto.CipherParameters {
}
