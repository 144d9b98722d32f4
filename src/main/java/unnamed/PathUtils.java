package unnamed;

import java.io.File;

/**
 * Path text helpers.
 */
public class PathUtils {

	/**
	 * The path with "." and ".." segments resolved, repeated and trailing separators dropped.
	 */
	public static String normalize(String path) {
		String normalized = new File(path).toPath().normalize().toString();
		while (normalized.length() > 1 && normalized.endsWith(File.separator)) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	/**
	 * The path as it is shown in messages: its normalized form.
	 */
	public static String toDisplayPath(String path) {
		return normalize(path);
	}
}
