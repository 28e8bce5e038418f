/*
 * Base of the per-type serializers and their registry. A static map, built once at class load,
 * links each supported class to one shared serializer; enums and lists are matched by kind before
 * the map is tried. The protected helpers give subclasses one way to write and read counts and
 * ordinals in the width a ClassMask chooses, to find a PropertyIndex and to learn a list's element
 * type.
 */
package com.peltafen.android.serializer;

import com.google.android.gms.maps.model.LatLng;
import com.peltafen.android.ble.constant.BBUtils;
import com.peltafen.android.serializer.annotation.ClassMask;
import com.peltafen.android.serializer.annotation.PropertyIndex;
import com.peltafen.android.serializer.model.ExtendedByteBuffer;
import com.peltafen.android.serializer.model.TimeBySix;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes and reads one value of a type; get(Class) finds the serializer of a field's type.
 */
public abstract class TypeSerializer {

    /**
     * Keys are exact classes, and get looks them up without walking superclasses, so a subclass of
     * Date, for instance, finds no serializer.
     */
    private static final Map<Class<?>, TypeSerializer> SERIALIZERS = new HashMap<>();
    private static final TypeSerializer ENUM_SERIALIZER = new EnumSerializer();
    private static final TypeSerializer LIST_SERIALIZER = new ListSerializer();

    static {
        // Primitive and boxed types share one instance, so an int field and an Integer field are
        // written the same way.
        register(new BooleanSerializer(), boolean.class, Boolean.class);
        register(new ByteSerializer(), byte.class, Byte.class);
        register(new ShortSerializer(), short.class, Short.class);
        register(new IntegerSerializer(), int.class, Integer.class);
        register(new LongSerializer(), long.class, Long.class);
        register(new FloatSerializer(), float.class, Float.class);
        register(new DoubleSerializer(), double.class, Double.class);
        register(new StringSerializer(), String.class);
        register(new ByteArraySerializer(), byte[].class);
        register(new DateSerializer(), Date.class);
        register(new LatLngSerializer(), LatLng.class);
        register(new TimeBySixSerializer(), TimeBySix.class);
    }

    private static void register(TypeSerializer serializer, Class<?>... types) {
        for (Class<?> type : types) {
            SERIALIZERS.put(type, serializer);
        }
    }

    /** Null when no serializer is registered for the type. */
    public static TypeSerializer get(Class<?> type) {
        // Enum is checked first and List by assignability, so any List implementation, such as
        // ArrayList, gets the list serializer.
        if (type.isEnum()) return ENUM_SERIALIZER;
        if (List.class.isAssignableFrom(type)) return LIST_SERIALIZER;
        return SERIALIZERS.get(type);
    }

    public abstract <T> void serialize(T t, ExtendedByteBuffer buffer, Annotation... annotations);

    public abstract Object deserialize(Class<?> typeClass, ExtendedByteBuffer buffer, Annotation... annotations);

    /**
     * Reads a field of the object; null when no bytes are left, so the field keeps its default.
     */
    public Object deserialize(Field field, ExtendedByteBuffer buffer, Object object) {
        // Checking for remaining bytes before each field lets a shorter body leave its trailing
        // fields at their defaults.
        if (buffer == null || buffer.isAfterLast()) return null;
        Method method = getMethodMark(field, object);
        if (method != null) {
            try {
                // The marked method is called with the buffer as its only argument, and whatever
                // it returns becomes the field value; it reads from the shared position, so it
                // must consume exactly its own field's bytes.
                return method.invoke(object, buffer);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return deserialize(field.getType(), buffer, field.getAnnotations());
    }

    protected PropertyIndex getPropertyIndex(Annotation... annotations) {
        for (Annotation annotation : annotations) {
            if (annotation instanceof PropertyIndex) return (PropertyIndex) annotation;
        }
        return null;
    }

    /** Bytes of a count or ordinal: the ClassMask among the annotations chooses, 4 without one. */
    private static int getWidth(Annotation... annotations) {
        for (Annotation annotation : annotations) {
            if (annotation instanceof ClassMask) {
                String type = ((ClassMask) annotation).length().name();
                // Only the suffix of the DataType name counts: SIGNED_8 gives 1 byte, UNSIGNED_16
                // gives 2, SIGNED_64 gives 8, and any other name, such as FLOAT_32, gives 4.
                return type.endsWith("_8") ? 1 : type.endsWith("_16") ? 2 : type.endsWith("_64") ? 8 : 4;
            }
        }
        return 4;
    }

    protected void putValueByDataType(int value, ExtendedByteBuffer buffer, Annotation... annotations) {
        switch (getWidth(annotations)) {
            case 1:
                buffer.putByte((byte) value);
                break;
            case 2:
                buffer.putShort((short) value);
                break;
            case 8:
                buffer.putLong(value);
                break;
            default:
                buffer.putInt(value);
        }
    }

    /** Reads what putValueByDataType wrote; one and two bytes read unsigned. */
    protected int getSize(ExtendedByteBuffer buffer, Annotation... annotations) {
        switch (getWidth(annotations)) {
            case 1:
                // Masking makes one byte 0..255 and two bytes 0..65535; for example, 0xC8 reads as
                // 200, not -56.
                return buffer.getByte() & 0xFF;
            case 2:
                return buffer.getShort() & 0xFFFF;
            case 8:
                // Only the low 32 bits of an eight-byte value are kept.
                return (int) buffer.getLong();
            default:
                return buffer.getInt();
        }
    }

    /** The object's method marked with @MethodMask(field name), or null. */
    protected Method getMethodMark(Field field, Object object) {
        return BBUtils.getMethod(object.getClass(), field.getName());
    }

    /** X of a List&lt;X&gt; field. */
    protected Class<?> getFirstParameterizeType(Field field) {
        // A raw List field has no type argument, so the cast to ParameterizedType throws
        // ClassCastException.
        return (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
    }
}
