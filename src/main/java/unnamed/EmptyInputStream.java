package unnamed;

import java.io.InputStream;

/**
 * Input stream that has no bytes.
 */
public class EmptyInputStream extends InputStream {

	@Override
	public int read() {
		return -1;
	}
}
