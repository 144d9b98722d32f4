/*
 * Surrounds whatever is written with a fixed prefix and suffix, which the request streams use to
 * build their XML envelopes. The prefix goes out just before the first data byte. Close writes the
 * suffix only if the prefix went out, so a stream that never received data leaves the target empty
 * rather than holding an empty envelope.
 */
package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.lang3.ArrayUtils;

public class PrefixSuffixOutputStream extends FilterOutputStream {

    private boolean prefixWritten = false;
    private byte[] prefix;
    private byte[] suffix;
    
    public PrefixSuffixOutputStream(OutputStream out, byte[] prefix, byte[] suffix) throws IOException {
        super(out);
        // Null is treated as empty. The arrays are cloned, so later changes to the caller's arrays
        // do not alter the envelope.
        this.suffix = (suffix == null ? new byte[0] : ArrayUtils.clone(suffix));
        this.prefix = (prefix == null ? new byte[0] : ArrayUtils.clone(prefix));
    }

    @Override
    public void write(int b) throws IOException {
        if (!prefixWritten) {
            out.write(prefix);
            prefixWritten = true;
        }
        out.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        if (!prefixWritten) {
            out.write(prefix);
            prefixWritten = true;
        }
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (!prefixWritten) {
            out.write(prefix);
            prefixWritten = true;
        }
        out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        if (prefixWritten) {
            out.write(suffix);
        }
        super.close();
    }
}
