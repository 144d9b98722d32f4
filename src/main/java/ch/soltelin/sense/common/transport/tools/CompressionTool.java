package ch.soltelin.sense.common.transport.tools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import unnamed.ByteCaptureStream;

/**
 * Tool to compress and uncompress byte arrays.
 */
public final class CompressionTool {

    private CompressionTool() {}

    /**
     * Compresses a byte array into a byte array using GZIP.
     *
     * @param in the byte array to compress
     * @return a compressed version of the given byte array
     * @throws java.io.IOException if the compression fails
     */
    public static byte[] compress(byte[] in) throws IOException {
        ByteCaptureStream zipped = new ByteCaptureStream();
        GZIPOutputStream zOut = new GZIPOutputStream(zipped);
        StreamUtils.write(in, zOut);
        zOut.close();
        return zipped.toByteArray();
    }

    /**
     * Uncompresses a byte array that contains a GZIP compressed stream.
     *
     * @param in the compressed byte array to uncompress
     * @return the byte array containing the uncompressed stream, or an empty array for null or empty input
     * @throws java.io.IOException if the decompression fails
     */
    public static byte[] uncompress(byte[] in) throws IOException {
        if (in == null || in.length == 0) {
            return new byte[0];
        }
        ByteArrayInputStream is = new ByteArrayInputStream(in);
        return StreamUtils.toByteArray(new GZIPInputStream(is));
    }
}
