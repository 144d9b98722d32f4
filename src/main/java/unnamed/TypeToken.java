package unnamed;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import com.google.gson.internal.GsonTypes;

/**
 * Holds a generic type at run time, for example new TypeToken<List<String>>() {}.
 */
public class TypeToken<T> {
    final Type type;
    final Class<? super T> rawType;
    final int hash;
    
 /**
  * Must be called from a subclass that gives a concrete type argument, usually an anonymous one.
  */
 protected TypeToken() {
        type = getTypeArgument(getClass());
        rawType = (Class<? super T>) GsonTypes.getRawType(type);
        hash = type.hashCode();
    }

    TypeToken(Type type) {
        // The hash is computed once from the canonical type and matches equals.
        this.type = GsonTypes.canonicalize(type);
        rawType = (Class<? super T>) GsonTypes.getRawType(this.type);
        hash = this.type.hashCode();
    }
    
    static Type getTypeArgument(Class<?> subclass) {
        Type superclass = subclass.getGenericSuperclass();
        // A subclass with no type argument has a plain Class superclass and is rejected.
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        return GsonTypes.canonicalize(
                ((ParameterizedType) superclass).getActualTypeArguments()[0]);
    }
    
    /**
     * Gets the {@link Class} represented by this {@code TypeToken}.
     */
    public final Class<? super T> getRawType() {
        return rawType;
    }

    /**
     * Gets the {@link Type} represented by this {@code TypeToken}.
     */
    public final Type getType() {
        return type;
    }

    /**
     * Gets hash code. The hash code of a {@code TypeToken} is the same as the
     * hash code of the underlying type.
     */
    @Override public final int hashCode() {
        return hash;
    }

    @Override public final boolean equals(Object o) {
        return o instanceof TypeToken
                && GsonTypes.equals(type, ((TypeToken) o).type);
    }

    @Override public final String toString() {
        return GsonTypes.typeToString(type);
    }
    
     /**
     * Gets type token for the given {@code Type} instance.
     */
    public static TypeToken<?> of(Type type) {
        return new TypeToken<>(type);
    }

    /**
     * Gets type token for the given {@code Class} instance.
     */
    public static <T> TypeToken<T> of(Class<T> type) {
        return new TypeToken<>(type);
    }
}
