/*
 * Reads an AuthenticationRequest envelope, Base64-decodes its body and checks it against the
 * HMAC-SHA256 value given in the hmac attribute. Verification is lazy: the first read, skip or
 * availability call captures the decoded body while updating the MAC. It then compares the result
 * with the expected value and serves bytes from the captured copy. A mismatch makes that first
 * call throw an IOException wrapping an AuthenticationException.
 */
package unnamed;

import org.apache.commons.codec.binary.Base64InputStream;
import ch.soltelin.sense.common.server.exception.AuthenticationException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.Mac;

public class HmacVerifyingInputStream extends FilterInputStream {

    private Mac mac;
    /**
     * Decoded from the hmac attribute when the envelope is opened, then compared byte for byte
     * with computedHmac.
     */
    private byte[] expectedHmac;
    private byte[] computedHmac;
    private Base64InputStream base64Stream;
    private InputStream verifiedStream;
    
    public HmacVerifyingInputStream(InputStream in, byte[] key) throws IOException, InvalidKeyException {
        super(in);
        XmlEnvelopeInputStream envelopeStream = new XmlEnvelopeInputStream(in, "AuthenticationRequest");
        mac = HmacSha256.createHmac(key);
        expectedHmac = Base64Codec.decode(envelopeStream.getAttribute("hmac"));
        base64Stream = new Base64InputStream(envelopeStream);
    }
    
    @Override
    public int read() throws IOException {
        return verifiedStream().read();
    }
    
    @Override
    public int read(byte[] b) throws IOException {
        return verifiedStream().read(b);
    }
    
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return verifiedStream().read(b, off, len);
    }
    
    @Override
    public int available() throws IOException {
        return verifiedStream().available();
    }
    
    @Override
    public long skip(long n) throws IOException {
        return verifiedStream().skip(n);
    }
    
    private synchronized InputStream verifiedStream() throws IOException {
        // computedHmac doubles as the flag that the body has been captured, so the MAC is
        // finalised once. Because the method is synchronized, two first reads cannot both drain
        // base64Stream.
        if (computedHmac == null) {
            MacUpdatingInputStream macStream = new MacUpdatingInputStream(base64Stream, mac);
            verifiedStream = ByteCaptureStream.capture(macStream);
            // doFinal runs only after the capture, so the MAC covers the decoded bytes the capture
            // read.
            computedHmac = macStream.getMac().doFinal();
            if (!Arrays.equals(expectedHmac, computedHmac)) {
                throw new IOException(new AuthenticationException("HMAC verification failed. " +
                        "Expected HMAC is \"" + Base64Codec.encode(expectedHmac) + "\" " +
                        "but computed HMAC is \"" + Base64Codec.encode(computedHmac) + "\"."));
            }
        }
        return verifiedStream;
    }
}
