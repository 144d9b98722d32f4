package unnamed;

import java.lang.reflect.Type;

import com.google.gson.internal.GsonTypes;

/**
 * Canonical form of a reflection type: Gson's type helper.
 */
public class TypeCanonicalizer {

	public static Type canonicalize(Type type) {
		return GsonTypes.canonicalize(type);
	}
}
