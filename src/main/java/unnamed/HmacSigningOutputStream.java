/*
 * Signs written bytes with HMAC-SHA256 and, on close, emits them as a Base64 body inside an
 * AuthenticationRequest element whose hmac attribute holds the Base64 MAC. The MAC must be known
 * before the opening tag, so the encoded payload is collected in memory and nothing reaches the
 * underlying stream until close. The MAC covers the raw bytes as written, before Base64 encoding.
 */
package unnamed;

import org.apache.commons.codec.binary.Base64OutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;

public class HmacSigningOutputStream extends FilterOutputStream {
    
    private ByteCaptureStream payloadBuffer;
    private MacUpdatingOutputStream macStream;
    /**
     * Guards against writing the envelope a second time when close is called again.
     */
    private boolean trailerWritten = false;
    private boolean cdataWrapped = true;
    
    
    public HmacSigningOutputStream(OutputStream out, byte[] key) throws IOException, InvalidKeyException {
        super(out);
        payloadBuffer = new ByteCaptureStream();
        Base64OutputStream base64Stream = new Base64OutputStream(payloadBuffer, true, -1, null);
        macStream = new MacUpdatingOutputStream(base64Stream, HmacSha256.createHmac(key));
    }
    
    @Override
    public void write(byte[] b) throws IOException {
        macStream.write(b);
    }
    
    @Override
    public void write(int b) throws IOException {
        macStream.write(b);
    }
    
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        macStream.write(b, off, len);
    }
    
    private void writeTrailer() throws IOException {
        StringBuilder trailerBuffer = new StringBuilder();
        // Closing flushes the last partial Base64 group into the buffer before it is copied out
        // below.
        macStream.close();
        if (cdataWrapped) {
            trailerBuffer.append("<![CDATA[");
        }
        trailerBuffer.append("<AuthenticationRequest");
        trailerBuffer.append(" hmac=\"").append(Base64Codec.encode(macStream.getMac().doFinal())).append("\">");
        out.write(trailerBuffer.toString().getBytes());
        payloadBuffer.writeTo(out);
        out.write("</AuthenticationRequest>".getBytes());
        if (cdataWrapped) {
            out.write("]]>".getBytes());
        }
        trailerWritten = true;
    }
    
    @Override
    public void close() throws IOException {
        if (!trailerWritten) {
            writeTrailer();
        }
        // super.close flushes and closes the underlying stream after the envelope has been
        // written.
        super.close();
    }
}
