package unnamed;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Typed argument channel in plain XML over the streams given to setStreams. The written document is
 * {@code <arguments>} holding one element per argument: {@code <v>text</v>}, {@code <null/>}, or
 * {@code <list>} of those for arrays and lists. Numbers and booleans are their decimal text, dates
 * their milliseconds, byte data Base64; control characters other than tab and newline go as
 * character references.
 * <p> Custom XML serializers use the exposed parser and serializer directly: the parser stands on
 * the last tag read, so a reader calls nextTag() to reach its start tag and leaves the parser on
 * its end tag.
 */
public class XmlArgumentChannel implements StreamTransportModule {

	private InputStream inputStream;
	private OutputStream outputStream;
	private XmlPullParser parser;
	private XmlSerializer serializer;

	@Override
	public void setStreams(InputStream inputStream, OutputStream outputStream) throws IOException {
		this.inputStream = inputStream;
		this.outputStream = outputStream;
		parser = null;
		serializer = null;
	}

	/**
	 * Closes the written document; the streams themselves stay open.
	 */
	@Override
	public void finish() throws IOException {
		if (serializer != null) {
			serializer.endTag(null, "arguments");
			serializer.endDocument();
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return inputStream;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return outputStream;
	}

	/**
	 * The parser of the input, positioned within the arguments element
	 */
	public XmlPullParser getXmlPullParser() {
		if (parser == null) {
			try {
				parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(inputStream, "UTF-8");
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "arguments");
			} catch (Exception e) {
				throw failure(e);
			}
		}
		return parser;
	}

	/**
	 * The serializer of the output, within the arguments element
	 */
	public XmlSerializer getXmlSerializer() {
		if (serializer == null) {
			try {
				serializer = XmlPullParserFactory.newInstance().newSerializer();
				serializer.setOutput(outputStream, "UTF-8");
				serializer.startDocument("UTF-8", null);
				serializer.startTag(null, "arguments");
			} catch (Exception e) {
				throw failure(e);
			}
		}
		return serializer;
	}

	@Override
	public String getArgument() {
		return readValue();
	}

	@Override
	public byte[] getBase64() {
		String value = readValue();
		return value == null ? null : Base64Codec.decode(value);
	}

	@Override
	public boolean getBooleanArgument() {
		return Boolean.parseBoolean(readValue());
	}

	@Override
	public double getDoubleArgument() {
		return Double.parseDouble(readValue());
	}

	@Override
	public float getFloatArgument() {
		return Float.parseFloat(readValue());
	}

	@Override
	public int getIntArgument() {
		return Integer.parseInt(readValue());
	}

	@Override
	public long getLongArgument() {
		return Long.parseLong(readValue());
	}

	@Override
	public Date getDateArgument() {
		String value = readValue();
		return value == null ? null : new Date(Long.parseLong(value));
	}

	@Override
	public String[] getStringArray() {
		List<String> values = readList();
		return values == null ? null : values.toArray(new String[0]);
	}

	@Override
	public char[] getCharArray() {
		String value = readValue();
		return value == null ? null : value.toCharArray();
	}

	@Override
	public List<String> getStringList() {
		return readList();
	}

	@Override
	public void writeCDataArgument(Object value) {
		if (value == null) {
			writeValue(null);
			return;
		}
		try {
			XmlSerializer out = getXmlSerializer();
			out.startTag(null, "v");
			out.cdsect(String.valueOf(value));
			out.endTag(null, "v");
		} catch (IOException e) {
			throw failure(e);
		}
	}

	@Override
	public void writeList(List<? extends Object> value) {
		writeValues(value == null ? null : value.toArray());
	}

	@Override
	public void writeCharArray(char[] value) {
		writeValue(value == null ? null : new String(value));
	}

	@Override
	public void writeArray(Object[] value) {
		writeValues(value);
	}

	/**
	 * posn is the line length of the encoded text, which a single text node does not need
	 */
	@Override
	public void writeBase64(byte[] value, int posn) {
		writeValue(value == null ? null : Base64Codec.encode(value));
	}

	@Override
	public void writeBase64(InputStream value, int posn) {
		try {
			writeBase64(value == null ? null : value.readAllBytes(), posn);
		} catch (IOException e) {
			throw failure(e);
		}
	}

	@Override
	public void writeDate(Date value) {
		writeValue(value == null ? null : String.valueOf(value.getTime()));
	}

	@Override
	public void writeBase64(File value, int posn) {
		try {
			writeBase64(value == null ? null : Files.readAllBytes(value.toPath()), posn);
		} catch (IOException e) {
			throw failure(e);
		}
	}

	/**
	 * Writes the next size bytes of the source as one Base64 argument
	 */
	@Override
	public void streamData(InputStream source, int size) {
		try {
			byte[] data = source.readNBytes(size);
			if (data.length < size) {
				throw new EOFException("Stream ended after " + data.length + " of " + size + " bytes");
			}
			writeBase64(data, size);
		} catch (IOException e) {
			throw failure(e);
		}
	}

	@Override
	public void writeCharsArgument(String value) {
		writeValue(value);
	}

	@Override
	public void writeCharsArgument(Object value) {
		writeValue(value == null ? null : String.valueOf(value));
	}

	/**
	 * Written where the result would be: the class name takes the place of the status, the message follows
	 */
	@Override
	public void sendException(String className, String message) {
		writeValue(className);
		writeValue(message);
	}

	private String readValue() {
		try {
			XmlPullParser in = getXmlPullParser();
			in.nextTag();
			return readCurrent(in);
		} catch (Exception e) {
			throw failure(e);
		}
	}

	private List<String> readList() {
		try {
			XmlPullParser in = getXmlPullParser();
			if (in.nextTag() == XmlPullParser.START_TAG && "null".equals(in.getName())) {
				in.nextTag();
				return null;
			}
			in.require(XmlPullParser.START_TAG, null, "list");
			List<String> values = new ArrayList<String>();
			while (in.nextTag() == XmlPullParser.START_TAG) {
				values.add(readCurrent(in));
			}
			return values;
		} catch (Exception e) {
			throw failure(e);
		}
	}

	/**
	 * Reads the value whose start tag the parser stands on, leaving it on the value's end tag
	 */
	private String readCurrent(XmlPullParser in) throws XmlPullParserException, IOException {
		if (in.getEventType() == XmlPullParser.START_TAG && "null".equals(in.getName())) {
			in.nextTag();
			return null;
		}
		in.require(XmlPullParser.START_TAG, null, "v");
		return in.nextText();
	}

	private void writeValue(String value) {
		try {
			writeElement(getXmlSerializer(), value);
		} catch (IOException e) {
			throw failure(e);
		}
	}

	private void writeValues(Object[] values) {
		if (values == null) {
			writeValue(null);
			return;
		}
		try {
			XmlSerializer out = getXmlSerializer();
			out.startTag(null, "list");
			for (Object value : values) {
				writeElement(out, value == null ? null : String.valueOf(value));
			}
			out.endTag(null, "list");
		} catch (IOException e) {
			throw failure(e);
		}
	}

	private void writeElement(XmlSerializer out, String value) throws IOException {
		String tag = (value == null ? "null" : "v");
		out.startTag(null, tag);
		if (value != null) {
			int start = 0;
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				if (c < 0x20 && c != '\t' && c != '\n') {
					// XML text cannot carry these (a carriage return would be read as a newline)
					out.text(value.substring(start, i));
					out.entityRef("#" + (int) c);
					start = i + 1;
				}
			}
			out.text(value.substring(start));
		}
		out.endTag(null, tag);
	}

	/**
	 * Typed calls throw no checked exceptions: the I/O failure goes out as the cause, which
	 * the callers of the transport unwrap
	 */
	private static RuntimeException failure(Exception e) {
		if (e instanceof XmlPullParserException && ((XmlPullParserException) e).getDetail() instanceof IOException) {
			// the parser reports a failure of its input as its detail
			e = (IOException) ((XmlPullParserException) e).getDetail();
		}
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		return new RuntimeException(e instanceof IOException ? e : new IOException(e));
	}
}
