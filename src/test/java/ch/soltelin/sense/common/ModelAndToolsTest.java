/*
 * Exercises common model types and transport tools through JUnit assertions. It covers compression
 * round trips, splitting a stream at a token, operating system lookup, session context equality
 * and app-ref restriction, and type token equality. Each test builds its own inputs. The session
 * context test relies on context() returning equal, independent contexts on every call.
 */
package ch.soltelin.sense.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import ch.soltelin.sense.common.model.ApplicationMetadata;
import ch.soltelin.sense.common.model.OperatingSystem;
import ch.soltelin.sense.common.model.SessionContext;
import ch.soltelin.sense.common.transport.tools.CompressionTool;
import ch.soltelin.sense.common.transport.tools.StreamUtils;
import unnamed.TypeToken;

public class ModelAndToolsTest {

	@Test
	public void compressionRoundTripsAndKeepsEmptyInput() throws Exception {
		byte[] data = "sense sense sense sense".getBytes("UTF-8");
		// Compressing and then uncompressing must return the same bytes. The empty array checks
		// that zero-length input also survives the round trip.
		assertArrayEquals(data, CompressionTool.uncompress(CompressionTool.compress(data)));
		assertArrayEquals(new byte[0], CompressionTool.uncompress(CompressionTool.compress(new byte[0])));
	}

	@Test
	public void subStreamStopsAtTheTokenAndLeavesTheRest() throws Exception {
		InputStream in = new ByteArrayInputStream("<a>x</a><b>y</b>".getBytes("UTF-8"));
		// subStream reads up to and including the token, so "</a>" stays in the first part. The
		// underlying stream is left at "<b>", which the next line reads.
		assertEquals("<a>x</a>", new String(StreamUtils.toByteArray(StreamUtils.subStream(in, "</a>")), "UTF-8"));
		assertEquals("<b>y</b>", new String(StreamUtils.toByteArray(in), "UTF-8"));
		// a partial token right before the token
		in = new ByteArrayInputStream("x<</a>y".getBytes("UTF-8"));
		// The stray "<" starts a false match, yet the expected text keeps it and the real "</a>"
		// still ends the sub-stream.
		assertEquals("x<</a>", new String(StreamUtils.toByteArray(StreamUtils.subStream(in, "</a>")), "UTF-8"));
	}

	@Test
	public void operatingSystemByCodeByNameAndBlank() {
		assertEquals(OperatingSystem.IPHONE3, OperatingSystem.getOperatingSystemWithCode("ip3"));
		// Lookup accepts either the short code or the enum name, and a blank string gives NONE
		// instead of failing.
		assertEquals(OperatingSystem.IPHONE3, OperatingSystem.getOperatingSystemWithCode("IPHONE3"));
		assertEquals(OperatingSystem.NONE, OperatingSystem.getOperatingSystemWithCode("  "));
	}

	@Test(expected = IllegalArgumentException.class)
	public void operatingSystemUnknownCodeIsRefused() {
		// A value matching neither a code nor a name raises IllegalArgumentException, which the
		// expected attribute turns into the pass condition.
		OperatingSystem.getOperatingSystemWithCode("symbian");
	}

	@Test
	public void sessionContextEqualityAndAppRefsRestriction() {
		SessionContext a = context();
		SessionContext b = context();
		// Two contexts built from equal data must be equal and share a hash code, as the
		// equals/hashCode contract requires.
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		// apps are the same by their refs alone
		Set<ApplicationMetadata> renamed = new HashSet<ApplicationMetadata>();
		renamed.add(new ApplicationMetadata("crm", "Customers", "accounts"));
		renamed.add(new ApplicationMetadata("mail", "Mail", "messages"));
		// The names and descriptions change but the refs stay the same. Equality and hash code do
		// not change, so the apps compare by application ref.
		b.setAuthorizedApps(renamed);
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());

		// Restricting to "crm" and an unknown ref keeps only the known app: one remains and b now
		// differs from a. The unknown ref is dropped, not added.
		b.setAppRefsRestriction("crm", "unknown");
		assertNotEquals(a, b);
		assertEquals(1, b.getAuthorizedApps().size());
		assertEquals("crm", b.getAuthorizedApps().iterator().next().getApplicationRef());

		// An empty restriction keeps both apps rather than removing them.
		a.setAppRefsRestriction();
		assertEquals(2, a.getAuthorizedApps().size());
	}

	@Test
	public void typeTokensOfTheSameTypeAreEqual() {
		TypeToken<List<String>> anonymous = new TypeToken<List<String>>() {
		};
		// The anonymous subclass captures List<String> from its type argument. A token rebuilt
		// from that Type must be equal to it, and its raw type is the erased List class.
		assertEquals(anonymous, TypeToken.of(anonymous.getType()));
		assertEquals(List.class, anonymous.getRawType());
		assertNotEquals(TypeToken.of(String.class), TypeToken.of(Integer.class));
		assertTrue(anonymous.toString().contains("String"));
	}

	/**
	 * Each call builds a new context with two authorized apps and local storage enabled, so a test
	 * can change one without touching the other.
	 */
	private static SessionContext context() {
		SessionContext context = new SessionContext();
		Set<ApplicationMetadata> apps = new HashSet<ApplicationMetadata>();
		apps.add(new ApplicationMetadata("crm", "CRM", "customers"));
		apps.add(new ApplicationMetadata("mail", "Mail", "messages"));
		context.setAuthorizedApps(apps);
		context.setLocalStorageEnabled(true);
		return context;
	}
}
