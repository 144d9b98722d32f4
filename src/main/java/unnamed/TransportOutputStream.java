/*
 * Wraps written arguments in a transport element that names an application and a service. Data
 * passes through gzip, then single-line Base64, then a prefix/suffix stream. That stream puts the
 * header and the arguments opening tag before the first encoded byte, and the closing tags on
 * close.
 */
package unnamed;

import org.apache.commons.codec.binary.Base64OutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class TransportOutputStream extends FilterOutputStream {

	private GZIPOutputStream gzipStream;

	public TransportOutputStream(OutputStream out, String application, String service) throws IOException {
		super(out);
		StringBuilder prefixBuilder = new StringBuilder();
		prefixBuilder.append("<transport>");
		prefixBuilder.append("<application>").append(XmlEscaper.escape(application)).append("</application>");
		prefixBuilder.append("<service>").append(XmlEscaper.escape(service)).append("</service>");
		prefixBuilder.append("<arguments>");
		// The escaped names are encoded as UTF-8 here.
		byte[] prefix = prefixBuilder.toString().getBytes("UTF-8");
		byte[] suffix = "</arguments></transport>".getBytes();
		PrefixSuffixOutputStream xmlStream = new PrefixSuffixOutputStream(out, prefix, suffix);
		Base64OutputStream base64Stream = new Base64OutputStream(xmlStream, true, -1, null);
		// The gzip stream is the top of the chain, so every write is compressed before it is
		// Base64-encoded.
		gzipStream = new GZIPOutputStream(base64Stream);
	}

	@Override
	public void write(int b) throws IOException {
		gzipStream.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		gzipStream.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		gzipStream.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		// Closing the gzip stream writes its trailer and closes each stream below it, flushing the
		// final Base64 group before the closing tags.
		gzipStream.close();
	}

}
