/*
 * Forwards writes unchanged while feeding each written byte into the given Mac.
 */
package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Mac;

public class MacUpdatingOutputStream extends FilterOutputStream {
    
    private Mac mac;
    
    public MacUpdatingOutputStream(OutputStream out, Mac mac) {
        super(out);
        this.mac = mac;
    }
    
    @Override
    public void write(int b) throws IOException {
        mac.update((byte)b);
        out.write(b);
    }
    
    /**
     * FilterOutputStream routes write(byte[]) here, so whole-array writes reach the MAC as well,
     * once each.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        mac.update(b, off, len);
    }
    
    public Mac getMac() {
        return mac;
    }
}
