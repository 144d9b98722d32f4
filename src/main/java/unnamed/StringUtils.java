package unnamed;

/**
 * String checks.
 */
public class StringUtils {

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}

	public static boolean areEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * The value without the prefix, or the value unchanged when it does not start with it.
	 */
	public static String removePrefix(String value, String prefix) {
		return value != null && value.startsWith(prefix) ? value.substring(prefix.length()) : value;
	}
}
