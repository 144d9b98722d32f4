/*
 * Reads an EncryptedRequest envelope and yields its decrypted body. The constructor consumes the
 * opening tag, takes the iv attribute from it, and builds a chain that Base64-decodes the envelope
 * body and feeds it through an AES/GCM decryptor. Every read, skip, mark and availability call is
 * forwarded to the end of that chain.
 */
package unnamed;

import org.apache.commons.codec.binary.Base64InputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class DecryptingInputStream extends FilterInputStream {

	private CipherInputStream cipherStream;

	public DecryptingInputStream(InputStream in, byte[] key) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException {
		super(in);
		// The envelope reads the opening tag here, so the iv attribute is known before the cipher
		// is built.
		XmlEnvelopeInputStream envelopeStream = new XmlEnvelopeInputStream(in, "EncryptedRequest");
		byte[] iv = Base64Codec.decode(envelopeStream.getAttribute("iv"));
		Cipher cipher = AesCrypto.gcm.createDecryptor(key, iv);
		// Base64 is removed before decryption, the reverse of the encrypt-then-encode order that
		// EncryptingOutputStream uses.
		cipherStream = new CipherInputStream(new Base64InputStream(envelopeStream), cipher);
	}

	@Override
	public int read() throws IOException {
		return cipherStream.read();
	}

	@Override
	public int read(byte[] b) throws IOException {
		return cipherStream.read(b);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return cipherStream.read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException {
		return cipherStream.skip(n);
	}

	@Override
	public int available() throws IOException {
		return cipherStream.available();
	}

	@Override
	public boolean markSupported() {
		return cipherStream.markSupported();
	}

	@Override
	public void mark(int readlimit) {
		cipherStream.mark(readlimit);
	}

	@Override
	public void reset() throws IOException {
		cipherStream.reset();
	}
}
