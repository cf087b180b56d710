/*
 * Null-tolerant emptiness checks, plus loose conversion of values whose type is only known at run
 * time.
 */
package com.telvetia.ds.common.tool;

import java.util.Collection;
import java.util.Map;

public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    /**
     * 类型相符时返回该值，否则返回 null
     */
    public static <T> T cast(Object value, Class<T> valueType) {
        // cast(5, Integer.class) gives 5, while cast("5", Integer.class) gives null. A null value
        // always gives null, because isInstance(null) is false.
        return valueType.isInstance(value) ? valueType.cast(value) : null;
    }

    /**
     * 与 cast 相同，但数值可在各 Number 类型间转换（来自 JSON 的数值多为 Double）
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> valueType) {
        // Non-numbers, and numbers already of the target type, take the plain cast path. A Double
        // 3.0 asked for as Integer falls through to the conversions below.
        if (!(value instanceof Number) || valueType.isInstance(value)) {
            return cast(value, valueType);
        }
        Number number = (Number) value;
        // These follow Java primitive narrowing: Double 3.9 becomes Integer 3, and Integer 300
        // becomes Byte 44. Any other target type, such as BigDecimal, gives null.
        if (valueType == Integer.class) {
            return (T) Integer.valueOf(number.intValue());
        } else if (valueType == Long.class) {
            return (T) Long.valueOf(number.longValue());
        } else if (valueType == Double.class) {
            return (T) Double.valueOf(number.doubleValue());
        } else if (valueType == Float.class) {
            return (T) Float.valueOf(number.floatValue());
        } else if (valueType == Short.class) {
            return (T) Short.valueOf(number.shortValue());
        } else if (valueType == Byte.class) {
            return (T) Byte.valueOf(number.byteValue());
        }
        return null;
    }

    /**
     * Expects a Number: null throws NullPointerException and any other type throws
     * ClassCastException. A value of 2.7 gives 2.
     */
    public static int toInt(Object value) {
        return ((Number) value).intValue();
    }
}
