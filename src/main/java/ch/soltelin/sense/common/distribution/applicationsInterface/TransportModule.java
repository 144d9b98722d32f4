/*
 * Declarations only: readers for strings, numbers, booleans, dates, arrays, lists and Base64
 * bytes, writers for the same kinds and for streamed data, raw input and output streams, and
 * sendException, which reports an error by class name and message. How arguments are encoded is
 * left to the implementation.
 */
package ch.soltelin.sense.common.distribution.applicationsInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

/**
 * Typed argument channel of a request: arguments are read in the order they were written.
 */
public interface TransportModule {

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	String getArgument();

	byte[] getBase64();

	boolean getBooleanArgument();

	double getDoubleArgument();

	float getFloatArgument();

	int getIntArgument();

	long getLongArgument();

	Date getDateArgument();

	String[] getStringArray();

	char[] getCharArray();

	List<String> getStringList();

	void writeCDataArgument(Object value);

	void writeList(List<? extends Object> value);

	void writeCharArray(char[] value);

	void writeArray(Object[] value);

	void writeBase64(byte[] value, int posn);

	void writeBase64(InputStream value, int posn);

	void writeDate(Date value);

	void writeBase64(File value, int posn);

	void streamData(InputStream source, int size);

	void writeCharsArgument(String value);

	void writeCharsArgument(Object value);

	void sendException(String className, String message);
}
