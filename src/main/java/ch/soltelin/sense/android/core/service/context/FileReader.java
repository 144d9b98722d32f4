/*
 * Reads characters from a File's decrypted content through FileInputStream, using the platform
 * default charset.
 */
package ch.soltelin.sense.android.core.service.context;

import java.io.FileNotFoundException;
import java.io.InputStreamReader;

public class FileReader extends InputStreamReader {
	
	public FileReader(File file) throws FileNotFoundException {
		super(new FileInputStream(file.getAbsolutePath(), file.getSenseContext()));
	}
	
}
