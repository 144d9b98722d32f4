package unnamed;

/**
 * Escapes text for XML content and attribute values.
 */
public class XmlEscaper {

	public static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
