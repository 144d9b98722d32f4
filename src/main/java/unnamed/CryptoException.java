package unnamed;

/**
 * Bytes that could not be turned back into what they were made from.
 */
public class CryptoException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
