/*
 * Passes reads through unchanged while feeding each byte read into the given Mac, so the caller
 * can finish the MAC once the stream has been consumed.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Mac;

public class MacUpdatingInputStream extends FilterInputStream {
    
    private Mac mac;
    
    public MacUpdatingInputStream(InputStream in, Mac mac) {
        super(in);
        this.mac = mac;
    }
    
    @Override
    public int read() throws IOException {
        int result = in.read();
        if (result >= 0) {
            mac.update((byte)result);
        }
        return result;
    }
    
    /**
     * FilterInputStream sends read(byte[]) here, so whole-array reads update the MAC too. A result
     * of -1 carries no bytes and is skipped, and 0 updates nothing.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        int result = in.read(b, off, len);
        if (result >= 0) {
            mac.update(b, off, result);
        };
        return result;
    }
    
    public Mac getMac() {
        return mac;
    }
}
