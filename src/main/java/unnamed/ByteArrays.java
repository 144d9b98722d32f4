package unnamed;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Array helpers: copies, insertions and removals give new arrays.
 */
public class ByteArrays {

	/**
	 * A copy of the bytes; null gives null.
	 */
	public static byte[] copy(byte[] data) {
		return data == null ? null : data.clone();
	}

	/**
	 * The key bytes as they are used by the streams: a plain copy.
	 */
	public static byte[] decode(byte[] key) {
		return copy(key);
	}

	public static byte[] copyRange(byte[] data, int from, int to) {
		return Arrays.copyOfRange(data, from, to);
	}

	public static boolean isEmpty(byte[] data) {
		return data == null || data.length == 0;
	}

	public static byte[] append(byte[] data, byte value) {
		byte[] result = Arrays.copyOf(data, data.length + 1);
		result[data.length] = value;
		return result;
	}

	public static byte[] remove(byte[] data, int index) {
		byte[] result = new byte[data.length - 1];
		System.arraycopy(data, 0, result, 0, index);
		System.arraycopy(data, index + 1, result, index, data.length - index - 1);
		return result;
	}

	public static byte[] insert(byte[] data, int index, byte value) {
		byte[] result = new byte[data.length + 1];
		System.arraycopy(data, 0, result, 0, index);
		result[index] = value;
		System.arraycopy(data, index, result, index + 1, data.length - index);
		return result;
	}

	public static Object[] insert(Object[] data, int index, Object value) {
		Object[] result = (Object[]) Array.newInstance(data.getClass().getComponentType(), data.length + 1);
		System.arraycopy(data, 0, result, 0, index);
		result[index] = value;
		System.arraycopy(data, index, result, index + 1, data.length - index);
		return result;
	}

	/**
	 * The elements of both arrays; a null array counts as empty.
	 */
	public static Object[] concat(Object[] first, Object[] second) {
		Object[] a = first == null ? new Object[0] : first;
		Object[] b = second == null ? new Object[0] : second;
		Object[] result = Arrays.copyOf(a, a.length + b.length, Object[].class);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	public static boolean contains(Object[] data, Object value) {
		return Arrays.asList(data).contains(value);
	}
}
