package unnamed;

import java.lang.reflect.Type;

import com.google.gson.internal.GsonTypes;

/**
 * Canonical forms, raw types, equality and text of reflection types: Gson's type helpers.
 */
public class TypeUtils {

	public static Type canonicalize(Type type) {
		return GsonTypes.canonicalize(type);
	}

	public static Class<?> getRawType(Type type) {
		return GsonTypes.getRawType(type);
	}

	public static boolean equals(Type a, Type b) {
		return GsonTypes.equals(a, b);
	}

	public static String typeToString(Type type) {
		return GsonTypes.typeToString(type);
	}
}
