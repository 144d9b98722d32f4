package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ch.soltelin.sense.common.transport.tools.StreamUtils;

/**
 * Output stream that keeps everything written to it in memory.
 */
public class ByteCaptureStream extends ByteArrayOutputStream {

	/**
	 * Reads the stream to its end and gives its bytes back as a new stream.
	 */
	public static InputStream capture(InputStream in) throws IOException {
		return new ByteArrayInputStream(StreamUtils.toByteArray(in));
	}
}
