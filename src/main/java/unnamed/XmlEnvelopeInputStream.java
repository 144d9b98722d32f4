package unnamed;

import ch.soltelin.sense.common.transport.tools.StreamUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlEnvelopeInputStream extends PushbackInputStream {

    private Map<String, String> attributes = new HashMap<String, String>();
    private byte[] endTag;
    private boolean ended = false;

    public XmlEnvelopeInputStream(InputStream in, String tagName) throws IOException {
        /*
         * The buffer size for the pushback must be big enough to hold the end tag
         * including the two surrounding angle brackets and the slash, plus some
         * additional bytes for peek ahead operations, e.g. to scan for a CDATA prefix.
         */
        super(in, tagName.length() + 6);
        endTag = ("</" + tagName+ ">").getBytes();
        /*
         * Skip the cdata prefix if one is present
         */
        byte[] tagPrefix = peekBytes(3);
        if (tagPrefix.length < 3) {
            // Too few bytes are available, we return an emtpy stream
            ended = true;
            return;
        }
        if (Arrays.equals("<?".getBytes(), ArrayUtils.subarray(tagPrefix, 0, "<?".length()))) {
            // The envelope stream starts with an XML declaration element, which we skip
            StreamUtils.subStream(this, "?>");
            tagPrefix = peekBytes(3);
        }
        if (Arrays.equals("<![".getBytes(), ArrayUtils.subarray(tagPrefix, 0, "<![".length()))) {
            int prefixLength = "<![CDATA[".length();
            if (skip(prefixLength) != prefixLength) {
                throw new IOException("End of stream reached while parsing a CDATA prefix.");
            }
        }
        /*
         * Initialize the XML parser to parse the opening tag of the envlope to
         * read the attributes. Further, we verify if the stream starts at the
         * corrent element that we expect. For that we read everything up to the
         * opening tag's end into a substream.
         */
        XmlPullParser tagParser;
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            tagParser = parserFactory.newPullParser();
            InputStream tagStream = StreamUtils.subStream(this, ">");
            tagParser.setInput(tagStream, "UTF-8");
            tagParser.nextTag();
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        /*
         * Verify if the local name of the starting tag matches 
         */
        String localName = tagParser.getName();
        if (!StringUtils.areEqual(tagName, localName)) {
            throw new IOException("Local name \"" + localName + "\" of start " +
            		"element does not match expected tag name \"" + tagName + "\"");
        }
        /*
         * Grap all the attributes from the tag
         */
        int attributeCount = tagParser.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            attributes.put(tagParser.getAttributeName(i), tagParser.getAttributeValue(i));
        }
    }
    
    private byte[] peekBytes(int count) throws IOException {
        byte[] peekBuffer = new byte[0];
        
        for (int i = 0; i < count; i++) {
            int b = super.read();
            if (b == -1) {
                return peekBuffer;
            } else {
                peekBuffer = ArrayUtils.add(peekBuffer, (byte)b);
            }
        }
        super.unread(peekBuffer);
        return peekBuffer;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int count = read(b);
        return ((count == 1) ? (b[0] & 0xFF) : -1);
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (ended) {
            return -1;
        } else {
            byte[] endBuffer = new byte[endTag.length];
            int totalCount = 0;
            
            while (totalCount < len) {
                int count = super.read(endBuffer, 0, Math.min(endBuffer.length, len - totalCount));
                if (count == -1) {
                    throw new IOException("Underlying stream end has been reached, " +
                    		"but end tag \"" + new String(endTag) + "\" has not been found");
                } else {
                    /* 
                     * Lookip up first occourance of the end tag marker within the byte sequence
                     */
                    int markerPos = 0;
                    for (int i = 0; i < count; i++) {
                        if (endBuffer[i] == endTag[0]) {
                            markerPos = i;
                            break;
                        }
                    }
                    if (markerPos > 0) {
                        /* 
                         * If a possible end tag start is found, we unread the rest and check if
                         * it really marks the end of the stream 
                         */
                        System.arraycopy(endBuffer, 0, b, off + totalCount, markerPos);
                        totalCount += markerPos;
                        super.unread(endBuffer, markerPos, count - markerPos);
                        int nextCount = super.read(endBuffer, 0, endBuffer.length);
                        if (Arrays.equals(endBuffer, endTag)) {
                            ended = true;
                            return totalCount;
                        } else {
                            super.unread(endBuffer, 0, nextCount);
                        }
                    } else if (endBuffer[0] == endTag[0]) {
                        /* 
                         * If the end tag marker is at position 0, we check if we really
                         * have the end tag representation or if it's just data. The chunk
                         * may be shorter than the end tag, so a whole tag length is read;
                         * if it is not the end tag, only the marker is taken as data
                         */
                        super.unread(endBuffer, 0, count);
                        int nextCount = super.read(endBuffer, 0, endBuffer.length);
                        if (Arrays.equals(endBuffer, endTag)) {
                            ended = true;
                            return totalCount;
                        }
                        super.unread(endBuffer, 1, nextCount - 1);
                        b[off + totalCount++] = endBuffer[0];
                    } else {
                        /*
                         * If there was no end tag marker within the data, we return
                         * the data as read
                         */
                        System.arraycopy(endBuffer, 0, b, off + totalCount, count);
                        totalCount += count;
                    }
                }
            }
            return totalCount;
        }
    }
    
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public int available() throws IOException {
        return Math.max(0, in.available() - endTag.length);
    }
}
