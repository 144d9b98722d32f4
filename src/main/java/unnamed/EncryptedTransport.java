/*
 * Wraps the base class's request and response streams in HmacSigningOutputStream and
 * HmacVerifyingInputStream, both using the copy of the key cloned at construction.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;

import org.apache.commons.lang3.ArrayUtils;

public abstract class EncryptedTransport extends SecureServiceConnection {
	
	private byte[] key;
	
	protected EncryptedTransport(String id, byte[] key) throws IOException, InvalidKeyException {
		super(id);
		this.key = ArrayUtils.clone(key);
	}
	
	@Override
	protected OutputStream getRequestStream() throws IOException {
		try {
			return new HmacSigningOutputStream(super.getRequestStream(), key);
		} catch (InvalidKeyException e) {
			// An InvalidKeyException from either wrapper is rethrown as IOException to fit the
			// overridden signatures.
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
