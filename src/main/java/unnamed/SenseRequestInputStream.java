/*
 * Reads a SenseRequest envelope such as SenseRequestOutputStream writes and serves its body. The
 * body is Base64-decoded unless the envelope says otherwise. The id attribute is kept in a field,
 * and all reads, skips and availability calls go to the chosen payload stream.
 */
package unnamed;

import org.apache.commons.codec.binary.Base64InputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SenseRequestInputStream extends FilterInputStream {
    
    private String id;
    private InputStream payload;
    private boolean base64Encoded;

    public SenseRequestInputStream(InputStream in) throws IOException {
        super(in);
        XmlEnvelopeInputStream envelopeStream = new XmlEnvelopeInputStream(in, "SenseRequest");
        String decodeFlag = envelopeStream.getAttribute("base64Encoded");
        // A missing flag means encoded; otherwise Boolean.valueOf decides. Only a case-insensitive
        // "true" keeps decoding on, so for example "yes" turns it off.
        base64Encoded = (decodeFlag == null ? true : Boolean.valueOf(decodeFlag));
        id = envelopeStream.getAttribute("id");
        if (base64Encoded) {
            payload = new Base64InputStream(envelopeStream);
        } else {
            payload = envelopeStream;
        }
    }

    @Override
    public int available() throws IOException {
        return payload.available();
    }
    
    @Override
    public int read() throws IOException {
        return payload.read();
    }
    
    @Override
    public int read(byte[] b) throws IOException {
        return payload.read(b);
    }
    
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return payload.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return payload.skip(n);
    }

}
