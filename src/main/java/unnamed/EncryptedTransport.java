package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;

public abstract class EncryptedTransport extends SecureServiceConnection {
	
	private byte[] key;
	
	protected EncryptedTransport(String url, byte[] keyHex) throws IOException, InvalidKeyException {
		super(url);
		this.key = ByteArrays.decode(keyHex);
	}
	
	@Override
	protected OutputStream getRequestStream() throws IOException {
		try {
			return new HmacSigningOutputStream(super.getRequestStream(), key);
		} catch (InvalidKeyException e) {
			throw new IOException(e);
		}
	}
	
	@Override
	protected InputStream getResponseStream() throws IOException {
		try {
			return new HmacVerifyingInputStream(super.getResponseStream(), key);
		} catch (InvalidKeyException e) {
			throw new IOException(e);
		}
	}
}
