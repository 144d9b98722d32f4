/*
 * Wraps a raw input/output stream pair. On the first typed argument read, write or sendException
 * call, it switches for good to an XML mode that forwards every such call to an XmlArgumentChannel
 * built on the same streams. Before the switch the stream getters return the raw streams; after it
 * they throw IOException, so an instance works in one mode at a time.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class DelegatingTransport implements StreamTransportModule {
	
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	
	
	/**
	 * Null until getDelegate first runs. A non-null value is what marks XML mode for finish and
	 * both stream getters, and nothing clears it.
	 */
	@Deprecated
	private StreamTransportModule xmlDelegate = null;
	

	@Override
	public void setStreams(InputStream inputStream, OutputStream outputStream) throws IOException {
		// A null argument is replaced by a new EmptyInputStream or ByteCaptureStream, so the
		// getters never return null after this call. A delegate that already exists keeps the
		// streams it was given earlier.
		if(inputStream != null)
			this.inputStream = inputStream;
		else
			this.inputStream = new EmptyInputStream();

		if(outputStream != null)
			this.outputStream = outputStream;
		else
			this.outputStream = new ByteCaptureStream();
	}

	@Override
	public void finish() throws IOException {
		// Before XML mode there is nothing to finish, and the raw streams are left untouched.
		if(xmlDelegate != null)
			xmlDelegate.finish();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		if(xmlDelegate != null)
			throw new IOException("Cannot use streams when in XML mode");
		return inputStream;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		if(xmlDelegate != null)
			throw new IOException("Cannot use streams when in XML mode");
		return outputStream;
	}

	@Override
	public String getArgument() {
		// Like each typed read and write below, this goes through getDelegate, so the first such
		// call switches this instance into XML mode.
		return getDelegate().getArgument();
	}

	@Override
	public byte[] getBase64() {
		return getDelegate().getBase64();
	}

	@Override
	public boolean getBooleanArgument() {
		return getDelegate().getBooleanArgument();
	}

	@Override
	public double getDoubleArgument() {
		return getDelegate().getDoubleArgument();
	}

	@Override
	public float getFloatArgument() {
		return getDelegate().getFloatArgument();
	}

	@Override
	public int getIntArgument() {
		return getDelegate().getIntArgument();
	}

	@Override
	public long getLongArgument() {
		return getDelegate().getLongArgument();
	}

	@Override
	public Date getDateArgument() {
		return getDelegate().getDateArgument();
	}

	@Override
	public String[] getStringArray() {
		return getDelegate().getStringArray();
	}

	@Override
	public char[] getCharArray() {
		return getDelegate().getCharArray();
	}

	@Override
	public List<String> getStringList() {
		return getDelegate().getStringList();
	}

	@Override
	public void writeCDataArgument(Object value) {
		getDelegate().writeCDataArgument(value);
	}

	@Override
	public void writeList(List<? extends Object> value) {
		getDelegate().writeList(value);
	}

	@Override
	public void writeCharArray(char[] value) {
		getDelegate().writeCharArray(value);
		
	}

	@Override
	public void writeArray(Object[] value) {
		getDelegate().writeArray(value);
	}

	@Override
	public void writeBase64(byte[] value, int posn) {
		getDelegate().writeBase64(value, posn);
	}

	@Override
	public void writeBase64(InputStream value, int posn) {
		getDelegate().writeBase64(value, posn);
	}

	@Override
	public void writeDate(Date value) {
		getDelegate().writeDate(value);
	}

	@Override
	public void writeBase64(File value, int posn) {
		getDelegate().writeBase64(value, posn);
	}

	@Override
	public void streamData(InputStream source, int size) {
		getDelegate().streamData(source, size);
	}

	@Override
	public void writeCharsArgument(String value) {
		getDelegate().writeCharsArgument(value);
	}

	@Override
	public void writeCharsArgument(Object value) {
		getDelegate().writeCharsArgument(value);
	}

	@Override
	public void sendException(String className, String message) {
		getDelegate().sendException(className, message);
	}

	// Lazily switches to XML mode on first argument access
	@Deprecated
	private StreamTransportModule getDelegate()
	{
		// The delegate is built from the streams current at this moment, so setStreams should come
		// first. Its checked IOException is rethrown unchecked because the forwarding methods
		// declare none.
		if(this.xmlDelegate == null)
		{
			try {
				xmlDelegate = new XmlArgumentChannel();
				xmlDelegate.setStreams(inputStream, outputStream);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return xmlDelegate;
	}

	@Deprecated
	public XmlPullParser getXmlPullParser() {
		// The cast holds because getDelegate is the only writer of xmlDelegate and it always
		// creates an XmlArgumentChannel. Calling this also enters XML mode.
		return ((XmlArgumentChannel)getDelegate()).getXmlPullParser();
	}

	@Deprecated
	public XmlSerializer getXmlSerializer() {
		return ((XmlArgumentChannel)getDelegate()).getXmlSerializer();
	}

}
