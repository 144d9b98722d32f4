package unnamed;

import org.apache.commons.codec.binary.Base64InputStream;
import ch.soltelin.sense.common.transport.tools.StreamUtils;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TransportInputStream extends FilterInputStream {

    private String application;
    private String service;
    private InputStream arguments;
    private XmlPullParserFactory parserFactory;

    /**
     * In this constructor we parse and read the XML structure of the passed input stream up to the inner
     * <tt>arguments</tt> element. After the constructor returns successfully, the cursor is positioned at the inner
     * <tt>arguments</tt> element (if one exists). The arguments are not read in this constructor, they can be read
     * using the <tt>read</tt> calls from the <tt>InputStream</tt> base interface.
     *
     * @param in
     *            the raw input stream
     * @throws IOException
     */
    public TransportInputStream(InputStream in) throws IOException {
        super(in);
        XmlEnvelopeInputStream transportStream = new XmlEnvelopeInputStream(in, "transport");
        try {
            parserFactory = XmlPullParserFactory.newInstance();
            application = readElement(transportStream, "application");
            service = readElement(transportStream, "service");
            XmlEnvelopeInputStream argumentsStream = new XmlEnvelopeInputStream(transportStream, "arguments");
            Base64InputStream base64Stream = new Base64InputStream(argumentsStream);
            try {
                arguments = new GZIPInputStream(base64Stream);
            } catch (EOFException e) {
                // An empty arguments element yields an empty stream
                arguments = new EmptyInputStream();
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    /**
     * The application named by the transport envelope
     */
    public String getApplication() {
        return application;
    }

    /**
     * The service named by the transport envelope
     */
    public String getService() {
        return service;
    }

    @Override
    public int available() throws IOException {
        return arguments.available();
    }

    @Override
    public int read() throws IOException {
        return arguments.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return arguments.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return arguments.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return arguments.skip(n);
    }

    private String readElement(InputStream in, String elementName) throws XmlPullParserException, IOException {
        XmlPullParser parser = parserFactory.newPullParser();
        /*
         * The parser only sees the stream up to the element's end tag, so it does not read past it.
         */
        parser.setInput(StreamUtils.subStream(in, "</" + elementName + ">"), "UTF-8");
        parser.require(XmlPullParser.START_DOCUMENT, null, null);
        parser.next();
        parser.require(XmlPullParser.START_TAG, null, elementName);
        parser.next();
        parser.require(XmlPullParser.TEXT, null, null);
        return parser.getText();
    }
}
