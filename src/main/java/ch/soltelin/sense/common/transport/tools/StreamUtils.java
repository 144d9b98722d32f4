package ch.soltelin.sense.common.transport.tools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.ByteCaptureStream;
import unnamed.StringUtils;

/**
 * Utility tools to process input and output streams.
 */
public final class StreamUtils {

    private StreamUtils() {}

    /**
     * Returns an InputStream used to read from the given InputStream up to and including the given token.
     * This doesn't close the master stream, don't forget to do so.
     *
     * @param is the stream to read from
     * @param token the token ending the sub stream
     * @return a stream over the bytes read, or an empty stream if the token is empty
     * @throws java.io.IOException if reading the master stream fails
     */
    public static InputStream subStream(InputStream is, String token) throws IOException {
        if( StringUtils.isEmpty(token) ) {
            return new ByteArrayInputStream( new byte[0] );
        }
        byte[] tokenBytes = token.getBytes();
        int offset = 0;
        ByteCaptureStream buffer = new ByteCaptureStream();
        for( int readByte = is.read(); readByte != -1; readByte = is.read() ) {
            if (readByte == tokenBytes[offset]) {
                offset++;
            } else {
                offset = readByte == tokenBytes[0] ? 1 : 0;
            }
            buffer.write(readByte);
            if (offset == tokenBytes.length) {
                break;
            }
        }
        return new ByteArrayInputStream( buffer.toByteArray() );
    }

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
