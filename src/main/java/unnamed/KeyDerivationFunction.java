package unnamed;

import org.bouncycastle.crypto.DerivationFunction;

/**
 * A key derivation function of Bouncy Castle.
 */
public interface KeyDerivationFunction extends DerivationFunction {
}
