/*
 * Encrypts written bytes with AES/GCM under a fresh random IV and writes them as Base64 inside an
 * EncryptedRequest element whose iv attribute carries that IV in Base64. Bytes flow through the
 * cipher, then the Base64 encoder, then a stream that adds the opening tag before the first output
 * byte and the closing tag on close. The envelope sits inside a CDATA section, which
 * XmlEnvelopeInputStream skips when reading.
 */
package unnamed;

import org.apache.commons.codec.binary.Base64OutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * Data written to this stream is encrypted an written to the provided output stream.
 */
public class EncryptingOutputStream extends FilterOutputStream {
	private Cipher cipher;
	private CipherOutputStream cipherStream;
	/**
	 * Fixed to true, so the prefix starts with a CDATA opener and the suffix ends with its closer.
	 */
	private boolean cdataWrapped = true;

	public EncryptingOutputStream(OutputStream out, byte[] key) throws InvalidKeyException, 
    IOException, InvalidAlgorithmParameterException {
		super(out);
		cipher = AesCrypto.gcm.createEncryptorWithRandomIv(key);
		byte[] iv = cipher.getIV();
		StringBuilder prefixBuilder = new StringBuilder();
		if (cdataWrapped) {
			prefixBuilder.append("<![CDATA[");
		}
		prefixBuilder.append("<EncryptedRequest").append(" iv=\"").append(Base64Codec.encode(iv)).append("\">");
		byte[] prefix = prefixBuilder.toString().getBytes();
		StringBuilder suffixBuilder = new StringBuilder();
		suffixBuilder.append("</EncryptedRequest>");
		if (cdataWrapped) {
			suffixBuilder.append("]]>");
		}
		byte[] suffix = suffixBuilder.toString().getBytes();
		PrefixSuffixOutputStream xmlStream = new PrefixSuffixOutputStream(out, prefix, suffix);
		// A line length of -1 keeps the Base64 text on one line, with no separators inside the
		// element.
		Base64OutputStream base64Stream = new Base64OutputStream(xmlStream, true, -1, null);
		cipherStream = new CipherOutputStream(base64Stream, cipher);
	}

	@Override
	public void write(int b) throws IOException {
		cipherStream.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		cipherStream.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		cipherStream.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		// Closing the cipher stream finishes the cipher and closes each stream below it, which
		// flushes the last Base64 group and then writes the closing tag.
		cipherStream.close();
	}
}
