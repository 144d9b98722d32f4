/*
 * Writes data as the body of a SenseRequest element with id and base64Encoded attributes,
 * Base64-encoding it first if asked. Through PrefixSuffixOutputStream, the opening tag appears
 * just before the first body byte and the closing tag on close.
 */
package unnamed;

import org.apache.commons.codec.binary.Base64OutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@SuppressWarnings("deprecation")
public class SenseRequestOutputStream extends FilterOutputStream {

	private OutputStream encodedStream;

	public SenseRequestOutputStream(OutputStream out, String id, boolean base64Encode) throws IOException {
		super(out);
		StringBuilder prefixBuilder = new StringBuilder();
		prefixBuilder.append("<SenseRequest");
		// A null id is written as an empty attribute; other ids are XML-escaped.
		prefixBuilder.append(" id=\"").append(id != null ? XmlEscaper.escape(id) : "").append("\"");
		// The boolean is appended as true or false, which SenseRequestInputStream reads back with
		// Boolean.valueOf.
		prefixBuilder.append(" base64Encoded=\"").append(base64Encode).append("\">");
		byte[] prefix = prefixBuilder.toString().getBytes();

		byte[] suffix = "</SenseRequest>".getBytes();

		PrefixSuffixOutputStream xmlStream = new PrefixSuffixOutputStream(out, prefix, suffix);
		this.encodedStream = (base64Encode ? new Base64OutputStream(xmlStream, true, -1, null) : xmlStream);
	}

	@Override
	public void write(int b) throws IOException {
		encodedStream.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		encodedStream.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		encodedStream.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		// Closing the outermost stream flushes any pending Base64 group before the closing tag is
		// written.
		encodedStream.close();
	}
}
