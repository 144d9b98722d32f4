package ch.soltelin.sense.common.transport.tools;

import ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility class to help to read from and write to a TransportModule.
 */
public final class TransportUtils {

    private static final Logger logger = LoggerFactory.getLogger(TransportUtils.class);

    private static final Class<?> intPrimitive = int.class;
    private static final Class<?> integerWrapper = Integer.class;
    private static final Class<?> longPrimitive = long.class;
    private static final Class<?> longWrapper = Long.class;
    private static final Class<?> floatPrimitive = float.class;
    private static final Class<?> floatWrapper = Float.class;
    private static final Class<?> doublePrimitive = double.class;
    private static final Class<?> doubleWrapper = Double.class;
    private static final Class<?> booleanPrimitive = boolean.class;
    private static final Class<?> booleanWrapper = Boolean.class;
    private static final Class<?> voidPrimitive = void.class;
    private static final Class<?> voidWrapper = Void.class;
    private static final Class<?> stringClass = String.class;
    private static final Class<?> stringArrayClass = String[].class;
    private static final Class<?> listClass = List.class;
    private static final Class<?> dateClass = Date.class;
    private static final Class<?> byteArrayClass = byte[].class;
    private static final Class<?> charArrayClass = char[].class;

    private static Map<Type,CustomTransportSerializer<?>> transportSerializers = new HashMap<Type,CustomTransportSerializer<?>>();
    private static Map<Type,CustomXMLSerializer<?>> xmlSerializers = new HashMap<Type,CustomXMLSerializer<?>>();

    private static final Class<?>[] simpleTypes = new Class[] {
            intPrimitive, integerWrapper,
            longPrimitive, longWrapper,
            floatPrimitive, floatWrapper,
            doublePrimitive, doubleWrapper,
            booleanPrimitive, booleanWrapper,
            voidPrimitive, voidWrapper,
            stringClass
    };

    private TransportUtils() {}

    /**
     * Registers a {@link CustomTransportSerializer} in this utility class. After a serializer is registered, it will
     * be used in all {@link #read(TransportModule, java.lang.reflect.Type) read} and
     * {@link #write(ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule, java.lang.Object, java.lang.reflect.Type) write}
     * operations.
     *
     * @param serializer the CustomTransportSerializer to use
     * @param forClass the Class being managed
     * @param <T> the type of object being serialized
     */
    public static <T> void registerSerializer(CustomTransportSerializer<T> serializer, Class<T> forClass) {
        transportSerializers.put(forClass,serializer);
    }

    /**
     * Registers a {@link CustomXMLSerializer} in this utility class. After a serializer is registered, it will
     * be used in all {@link #read(TransportModule, java.lang.reflect.Type) read} and
     * {@link #write(ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule, java.lang.Object, java.lang.reflect.Type) write}
     * operations.
     *
     * @param serializer the CustomXMLSerializer to use
     * @param forClass the Class being managed
     * @param <T> the type of object being serialized
     */
    public static <T> void registerSerializer(CustomXMLSerializer<T> serializer, Class<T> forClass) {
        xmlSerializers.put(forClass,serializer);
    }

    @SuppressWarnings("unchecked")
    private static <T> CustomXMLSerializer<T> findXmlSerializer(Type type) {
        return (CustomXMLSerializer<T>) xmlSerializers.get(type);
    }

    @SuppressWarnings("unchecked")
    private static <T> CustomTransportSerializer<T> findTransportSerializer(Type type) {
        return (CustomTransportSerializer<T>) transportSerializers.get(type);
    }

    /**
     * Generic method to read an object from a TransportModule using a given Type.
     * Warning: usage of this method is not recommended, as it requires Java generics knowledge to be called correctly.
     *
     * @param module the TransportModule to read from
     * @param classOrType the type of the expected return value
     * @return an object read from the TransportModule read parameters
     */
    public static Object read(TransportModule module, Type classOrType) {
        try{
            CustomTransportSerializer<?> serializer = findTransportSerializer(classOrType);
            if( serializer != null  ) {
                return serializer.readObject(module);
            }
            if (isArrayOfSerializable(classOrType) || isListOfSerializable(classOrType)) {
                List<?> list = findXmlSerializer(getElementType(classOrType)).readList(XmlTransportUtils.getXmlPullParser(module));
                return isArrayOfSerializable(classOrType) ? list.toArray((Object[]) Array.newInstance(getElementType(classOrType), list.size())) : list;
            }
            if (isXmlSerializable(classOrType)) {
                return findXmlSerializer(getElementType(classOrType)).readObject(XmlTransportUtils.getXmlPullParser(module));
            }
            if (isList(classOrType)) {
                return read(module, java.util.List.class);
            }
            if (isEnum(classOrType)) {
                return findEnumValue((Class) classOrType, read(module, String.class));
            }
            return read(module, toRawClass(classOrType));
        }catch (XmlPullParserException ex) {
            logger.error("Transport error reading custom serialized object.");
            throw new RuntimeException(ex);
        }catch (IOException ex) {
            logger.error("Transport error reading custom serialized object.");
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reads an object of the given type from the given TransportModule.
     * Primitive types and their wrappers, String, String array, List, Date, byte[] and char[] are read directly;
     * a void type reads nothing and returns null; any other class is read as a Java serialized object.
     *
     * @param module the TransportModule to read from
     * @param <T> the type of the return value
     * @param clazz the class of the object to read
     * @return an object of the given type read from the TransportModule read parameters
     */
    public static <T> T read(TransportModule module, Class<T> clazz) {
        if (clazz == null) {
            String msg = "Cannot read null class from Transport";
            logger.warn(msg);
            throw new NullPointerException(msg);
        }
        Object o;
        if (intPrimitive.isAssignableFrom(clazz)
                || integerWrapper.isAssignableFrom(clazz)) {
            o = module.getIntArgument();
        } else if (longPrimitive.isAssignableFrom(clazz)
                || longWrapper.isAssignableFrom(clazz)) {
            o = module.getLongArgument();
        } else if (floatPrimitive.isAssignableFrom(clazz)
                || floatWrapper.isAssignableFrom(clazz)) {
            o = module.getFloatArgument();
        } else if (doublePrimitive.isAssignableFrom(clazz)
                || doubleWrapper.isAssignableFrom(clazz)) {
            o = module.getDoubleArgument();
        } else if (booleanPrimitive.isAssignableFrom(clazz)
                || booleanWrapper.isAssignableFrom(clazz)) {
            o = module.getBooleanArgument();
        } else if (voidPrimitive.isAssignableFrom(clazz)
                || voidWrapper.isAssignableFrom(clazz)) {
            o = null;
        } else if (stringClass.isAssignableFrom(clazz)) {
            o = module.getArgument();
        } else if (stringArrayClass.isAssignableFrom(clazz)) {
            o = module.getStringArray();
        } else if (listClass.isAssignableFrom(clazz)) {
            o = module.getStringList();
        } else if (dateClass.isAssignableFrom(clazz)) {
            o = module.getDateArgument();
        } else if (byteArrayClass.isAssignableFrom(clazz)) {
            o = module.getBase64();
        } else if (charArrayClass.isAssignableFrom(clazz)) {
            o = module.getCharArray();
        } else {
            o = SerializationUtils.deserialize(module.getBase64());
        }
        return (T) o;
    }

    /**
     * Writes the given object into the given TransportModule.
     * Null, primitive type wrappers and Strings are written as characters; String arrays, Dates, byte[] and char[]
     * are written directly; any other object is written as a Java serialized object.
     *
     * @param module the TransportModule to write to
     * @param object the object to write into the TransportModule's write parameters
     */
    public static <T extends Serializable> void write(TransportModule module, T object) {
        if (object == null) {
            module.writeCharsArgument(null);
        } else {
            Class<?> clazz = object.getClass();
            if( ArrayUtils.contains(simpleTypes, clazz) ) {
                module.writeCharsArgument( object );
            } else if( stringArrayClass.isAssignableFrom(clazz) ) {
                module.writeArray( (String[]) object );
            } else if( dateClass.isAssignableFrom(clazz) ) {
                module.writeDate( (Date) object);
            } else if( byteArrayClass.isAssignableFrom(clazz) ) {
                module.writeBase64( (byte[]) object, 1000);
            } else if( charArrayClass.isAssignableFrom(clazz) ) {
                module.writeCharArray( (char[]) object);
            } else {
                module.writeBase64( SerializationUtils.serialize(object), 1000);
            }
        }
    }

    public static <T extends List<? extends Object>> void write(TransportModule module, T object) {
        module.writeList(object);
    }

    /**
     * Warning: usage of this method is not recommended, as it requires Java generics knowledge to be called correctly.
     * The recommended way to write custom objects is to use {@link #write(ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule, java.io.Serializable) }
     *
     * @param module the TransportModule to write to
     * @param object the object to write
     * @param classOrType the declared type of the object
     */
    public static void write(TransportModule module, Object object, Type classOrType) {
        try {
            if (isVoid(classOrType)) {
                /* Don't write anything */
            } else if (object == null) {
                module.writeCharsArgument(null);
            } else if( findTransportSerializer(classOrType) != null ) {
                CustomTransportSerializer serializer = findTransportSerializer(classOrType);
                serializer.writeObject(object,module);
            } else if (isArrayOfSerializable(classOrType)) {
                findXmlSerializer( getElementType(classOrType) ).writeList(Arrays.asList((Object[]) object), XmlTransportUtils.getXmlSerializer(module));
            } else if (isListOfSerializable(classOrType)) {
                findXmlSerializer( getElementType(classOrType) ).writeList((List) object, XmlTransportUtils.getXmlSerializer(module));
            } else if (isList(classOrType)) {
                write(module, (List) object);
            } else if (isXmlSerializable(classOrType)) {
                findXmlSerializer( getElementType(classOrType) ).writeObject(object, XmlTransportUtils.getXmlSerializer(module));
            } else if (isEnum(classOrType)) {
                module.writeCharsArgument(((Enum)object).name());
            } else if (object instanceof Serializable) {
                write(module, (Serializable)object);
            } else {
                throw new UnsupportedOperationException("Could not find a suitable way of writing to the TransportModule " +
                        "an object \"\" of type \"" + classOrType + "\".");
            }
        } catch (IOException ex) {
            logger.error("Transport error writing custom serialized object.");
            throw new RuntimeException(ex);
        }
    }

    private static boolean isVoid(Type type) {
        return type != null && (Void.class.equals(type) || void.class.equals(type));
    }

    private static Class<?> getElementType(Type classOrType) {
        if (isArrayOfSerializable(classOrType)) {
            return ((Class)classOrType).getComponentType();
        } else if (isListOfSerializable(classOrType)) {
            return (Class)((ParameterizedType)classOrType).getActualTypeArguments()[0];
        } else if (isXmlSerializable(classOrType)) {
            return (Class)classOrType;
        } else {
            throw new IllegalStateException();
        }
    }

    private static boolean isArrayOfSerializable(Type classOrType) {
        return classOrType instanceof Class
                && ((Class)classOrType).isArray()
                && isXmlSerializable(((Class)classOrType).getComponentType());
    }

    private static boolean isListOfSerializable(Type classOrType) {
        return classOrType instanceof ParameterizedType
                && ((ParameterizedType)classOrType).getRawType() instanceof Class
                && List.class.isAssignableFrom(((Class)((ParameterizedType)classOrType).getRawType()))
                && ((ParameterizedType)classOrType).getActualTypeArguments().length == 1
                && isXmlSerializable(((ParameterizedType)classOrType).getActualTypeArguments()[0]);
    }

    private static boolean isXmlSerializable(Type classOrType) {
        return classOrType instanceof Class && findXmlSerializer((Class)classOrType) != null;
    }

    private static boolean isList(Type classOrType) {
        if (classOrType instanceof Class) {
            return List.class.isAssignableFrom((Class)classOrType);
        } else if (classOrType instanceof ParameterizedType) {
            return ((ParameterizedType)classOrType).getRawType()instanceof Class
                    && List.class.isAssignableFrom((Class)((ParameterizedType)classOrType).getRawType());
        } else {
            return false;
        }
    }

    private static boolean isEnum(Type classOrType) {
        return classOrType instanceof Class && ((Class)classOrType).isEnum();
    }

    private static Enum<?> findEnumValue(Class<Enum<?>> type, String name) {
        for (Enum<?> instance : type.getEnumConstants()) {
            if (instance.name().equals(name)) {
                return instance;
            }
        }
        throw new IllegalArgumentException("Unknown value " + name + " for enum type " + type);
    }

    @SuppressWarnings("rawtypes")
    private static Class<?> toRawClass(Type classOrType) {
        Class<?> result = null;
        if (classOrType instanceof Class) {
            result = (Class)classOrType;
        } else if (classOrType instanceof GenericArrayType) {
            result = classOrType.getClass();
        } else if (classOrType instanceof ParameterizedType
                && ((ParameterizedType)classOrType).getRawType() instanceof Class) {
            result = (Class)((ParameterizedType)classOrType).getRawType();
        } else {
            logger.warn("Type {}\u00a0is not a Class, neither a GenericArrayType nor a ParameterizedType whose component/raw Type is a Class", classOrType);
        }
        return result;
    }
}
