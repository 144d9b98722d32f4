package ch.soltelin.sense.common.distribution.serverException;

/**
 * A business service answered with an error verdict.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}
}
