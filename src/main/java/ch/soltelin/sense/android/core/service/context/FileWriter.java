/*
 * Writes characters as encrypted content of a File through FileOutputStream, using the platform
 * default charset.
 */
package ch.soltelin.sense.android.core.service.context;

import java.io.FileNotFoundException;
import java.io.OutputStreamWriter;

public class FileWriter extends OutputStreamWriter {

	public FileWriter(File file) throws FileNotFoundException {
		super(new FileOutputStream(file.getAbsolutePath(), file.getSenseContext()));
	}
	
}
