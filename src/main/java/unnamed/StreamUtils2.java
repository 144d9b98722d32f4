package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reading and writing whole streams.
 */
public class StreamUtils2 {

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readFully(InputStream in) throws IOException {
		try {
			return toByteArray(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads the stream to its end.
	 */
	public static byte[] toByteArray(InputStream in) throws IOException {
		ByteCaptureStream out = new ByteCaptureStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static void write(byte[] data, OutputStream out) throws IOException {
		out.write(data);
	}
}
