/*
 * The tests write arguments through one DelegatingTransport onto a ByteCaptureStream and read them
 * back through a second one, in the same order and with the same types. Some types use serializers
 * registered with TransportUtils. Further tests check AesCrypto's key length, the content an
 * XmlEnvelopeInputStream hands on, skip on the decrypting and transport input streams, and the
 * refusal of a signed request whose body was altered.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule;
import ch.soltelin.sense.common.model.OperatingSystem;
import ch.soltelin.sense.common.transport.tools.CustomTransportSerializer;
import ch.soltelin.sense.common.transport.tools.CustomXMLSerializer;
import ch.soltelin.sense.common.transport.tools.TransportUtils;

/**
 * The typed argument channel and the AES ciphers, as Android (Robolectric) runs them.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class TransportAndCipherTest {

	static class Point {
		final int x, y;

		Point(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	@Test
	public void everyKindOfArgumentSurvivesWriteThenRead() throws Exception {
		TransportUtils.registerSerializer(new CustomTransportSerializer<Point>() {
			public void writeObject(Point p, TransportModule module) {
				// A Point goes as one chars argument, so Point(3, 4) is written as "3,4".
				module.writeCharsArgument(p.x + "," + p.y);
			}

			public Point readObject(TransportModule module) {
				String[] xy = module.getArgument().split(",");
				// "3,4" splits into "3" and "4", which gives back x 3 and y 4.
				return new Point(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
			}
		}, Point.class);
		// A fixed millisecond value makes the round trip comparable with equals.
		Date date = new Date(1234567890000L);
		// values[i] is written and read with types[i]; the last pair checks that null survives
		// under the type String.
		Object[] values = { 42, 7L, 1.5f, 2.25d, true, "a <b> & \"c\"", new String[] { "x", "y" },
				Arrays.asList("l1", "l2"), date, new byte[] { 0, 1, (byte) 255 }, "pw".toCharArray(),
				OperatingSystem.ANDROID, new Point(3, 4), null };
		// Both primitive classes (int, float, boolean) and boxed ones (Long, Double) are used as
		// types.
		Type[] types = { int.class, Long.class, float.class, Double.class, boolean.class, String.class,
				String[].class, List.class, Date.class, byte[].class, char[].class, OperatingSystem.class,
				Point.class, String.class };

		ByteCaptureStream wire = new ByteCaptureStream();
		StreamTransportModule out = new DelegatingTransport();
		out.setStreams(null, wire);
		for (int i = 0; i < values.length; i++) {
			TransportUtils.write(out, values[i], types[i]);
		}
		out.finish();

		StreamTransportModule in = new DelegatingTransport();
		// The reader is given only an input stream and the writer only an output stream; the other
		// side is null.
		in.setStreams(new ByteArrayInputStream(wire.toByteArray()), null);
		// The first six values are boxed numbers, a Boolean and a String, so equals compares them;
		// the arrays at 6, 9 and 10 need assertArrayEquals.
		for (int i = 0; i < 6; i++) {
			assertEquals(values[i], TransportUtils.read(in, types[i]));
		}
		assertArrayEquals((String[]) values[6], (String[]) TransportUtils.read(in, types[6]));
		assertEquals(values[7], TransportUtils.read(in, types[7]));
		assertEquals(date, TransportUtils.read(in, types[8]));
		assertArrayEquals((byte[]) values[9], (byte[]) TransportUtils.read(in, types[9]));
		assertArrayEquals((char[]) values[10], (char[]) TransportUtils.read(in, types[10]));
		assertEquals(OperatingSystem.ANDROID, TransportUtils.read(in, types[11]));
		Point p = (Point) TransportUtils.read(in, types[12]);
		assertEquals(3, p.x);
		assertEquals(4, p.y);
		assertNull(TransportUtils.read(in, types[13]));
		in.finish();
	}

	static class Tag {
		final String name;

		Tag(String name) {
			this.name = name;
		}
	}

	@Test
	public void anArrayOfXmlSerializedObjectsIsReadAsAnArray() throws Exception {
		TransportUtils.registerSerializer(new CustomXMLSerializer<Tag>() {
			public void writeObject(Tag tag, XmlSerializer out) throws IOException {
				out.startTag(null, "tag").attribute(null, "name", tag.name).endTag(null, "tag");
			}

			public void writeList(List<Tag> tags, XmlSerializer out) throws IOException {
				out.startTag(null, "tags");
				for (Tag tag : tags) {
					writeObject(tag, out);
				}
				out.endTag(null, "tags");
			}

			public Tag readObject(XmlPullParser in) throws IOException, XmlPullParserException {
				Tag tag = new Tag(in.getAttributeValue(null, "name"));
				// readObject expects the parser on a tag's start and leaves it on that tag's end,
				// so the loop in readList lands next on the following <tag> or on the closing tag.
				in.nextTag();
				return tag;
			}

			public List<Tag> readList(XmlPullParser in) throws IOException, XmlPullParserException {
				List<Tag> tags = new java.util.ArrayList<Tag>();
				in.nextTag();
				while (in.nextTag() == XmlPullParser.START_TAG) {
					tags.add(readObject(in));
				}
				return tags;
			}
		}, Tag.class);
		ByteCaptureStream wire = new ByteCaptureStream();
		StreamTransportModule out = new DelegatingTransport();
		out.setStreams(null, wire);
		TransportUtils.write(out, new Tag[] { new Tag("red"), new Tag("blue") }, Tag[].class);
		out.finish();

		StreamTransportModule in = new DelegatingTransport();
		in.setStreams(new ByteArrayInputStream(wire.toByteArray()), null);
		Tag[] tags = (Tag[]) TransportUtils.read(in, (Type) Tag[].class);
		// Checking the second element shows both that the result is a Tag[] and that the order was
		// kept.
		assertEquals("blue", tags[1].name);
	}

	@Test
	public void aesRoundTripsAndRefusesAWrongKeyLength() throws Exception {
		byte[] key = new byte[32];
		byte[] iv = new byte[16];
		Arrays.fill(key, (byte) 7);
		byte[] secret = AesCrypto.encrypt("storage key".getBytes("UTF-8"), key, iv);
		assertEquals("storage key", new String(AesCrypto.decrypt(secret, key, iv), "UTF-8"));
		try {
			// AES itself accepts 16 byte keys, so InvalidKeyException here shows that AesCrypto
			// insists on the 32 byte length.
			AesCrypto.encrypt(secret, new byte[16], iv);
			throw new AssertionError("a 16 byte key was accepted");
		} catch (InvalidKeyException expected) {
		}
	}

	@Test
	public void envelopeEndFoundByteByByteAndAfterAChildElement() throws Exception {
		XmlEnvelopeInputStream bytes = new XmlEnvelopeInputStream(new ByteArrayInputStream("<envelope>data</envelope>".getBytes("UTF-8")), "envelope");
		StringBuilder read = new StringBuilder();
		// Read one byte at a time, so the end of the envelope has to be found without a bulk read.
		for (int b; (b = bytes.read()) != -1;) {
			read.append((char) b);
		}
		assertEquals("data", read.toString());
		XmlEnvelopeInputStream child = new XmlEnvelopeInputStream(new ByteArrayInputStream("<envelope><b>t</b></envelope>".getBytes("UTF-8")), "envelope");
		// The child element is handed on whole, and the end is still found after it.
		assertEquals("<b>t</b>", new String(child.readAllBytes(), "UTF-8"));
	}

	@Test
	public void decryptedAndTransportStreamsSkipTheirOwnBytes() throws Exception {
		byte[] key = new byte[32];
		java.io.ByteArrayOutputStream encrypted = new java.io.ByteArrayOutputStream();
		java.io.ByteArrayOutputStream transport = new java.io.ByteArrayOutputStream();
		java.io.OutputStream[] outs = { new EncryptingOutputStream(encrypted, key), new TransportOutputStream(transport, "app", "service") };
		for (java.io.OutputStream out : outs) {
			out.write("0123456789".getBytes("UTF-8"));
			// Closing each stream ends its output, so the whole encoding is in the byte array
			// before it is read back.
			out.close();
		}
		java.io.InputStream[] ins = { new DecryptingInputStream(new ByteArrayInputStream(encrypted.toByteArray()), key),
				new TransportInputStream(new ByteArrayInputStream(transport.toByteArray())) };
		for (java.io.InputStream in : ins) {
			assertEquals('0', in.read());
			// Skipping 3 passes over '1', '2' and '3' of the payload, so the next read gives '4';
			// skipping the encoding's own bytes would give something else.
			assertEquals(3, in.skip(3));
			assertEquals('4', in.read());
		}
	}

	@Test
	public void aTamperedSignatureIsRefused() throws Exception {
		byte[] key = new byte[32];
		java.io.ByteArrayOutputStream signed = new java.io.ByteArrayOutputStream();
		java.io.OutputStream out = new HmacSigningOutputStream(new SenseRequestOutputStream(signed, "id", false), key);
		out.write("the answer".getBytes("UTF-8"));
		out.close();
		String message = signed.toString("UTF-8");
		int body = message.lastIndexOf("\">") + 2;
		// The first body character becomes 'B' if it is 'A' and 'A' otherwise, so the body is
		// always changed in exactly one character.
		byte[] tampered = (message.substring(0, body) + (message.charAt(body) == 'A' ? 'B' : 'A') + message.substring(body + 1)).getBytes("UTF-8");
		try {
			new HmacVerifyingInputStream(new SenseRequestInputStream(new ByteArrayInputStream(tampered)), key).read();
			throw new AssertionError("a tampered message was read");
		} catch (java.io.IOException expected) {
			// The refusal comes as an IOException whose cause is an AuthenticationException.
			assertEquals(ch.soltelin.sense.common.server.exception.AuthenticationException.class, expected.getCause().getClass());
		}
		// The unaltered bytes verify and give 't', the first character of "the answer".
		assertEquals('t', new HmacVerifyingInputStream(new SenseRequestInputStream(new ByteArrayInputStream(signed.toByteArray())), key).read());
	}
}
