package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copying and deleting of file trees.
 */
public class FileCopier {

	/**
	 * Copies a file, or a directory with everything in it, to the target.
	 */
	public static void copy(File source, File target) throws IOException {
		if (source.isDirectory()) {
			if (!target.isDirectory() && !target.mkdirs()) {
				throw new IOException("Cannot create directory " + target);
			}
			String[] names = source.list();
			if (names != null) {
				for (String name : names) {
					copy(new File(source, name), new File(target, name));
				}
			}
		} else {
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Deletes a file, or a directory with everything in it.
	 *
	 * @return whether the file is gone
	 */
	public static boolean deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		return file.delete() || !file.exists();
	}

	/**
	 * Deletes a directory with everything in it.
	 */
	public static boolean deleteDirectory(File directory) {
		return deleteRecursively(directory);
	}
}
