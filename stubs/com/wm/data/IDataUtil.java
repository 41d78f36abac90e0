// Stand-in for the host API: typed access to the pairs of a pipeline document.
package com.wm.data;

import java.lang.reflect.Array;

public class IDataUtil {
    /** Replaces the value of the first pair with this key, or appends a new pair. */
    public static void put(IDataCursor cursor, String key, Object value) {
        if (cursor.first(key)) {
            cursor.setValue(value);
        } else {
            cursor.last();
            cursor.insertAfter(key, value);
        }
    }

    public static Object get(IDataCursor cursor, String key) {
        return cursor.first(key) ? cursor.getValue() : null;
    }

    public static String getString(IDataCursor cursor, String key) {
        Object value = get(cursor, key);
        return value instanceof String ? (String) value : null;
    }

    public static IData getIData(IDataCursor cursor, String key) {
        Object value = get(cursor, key);
        return value instanceof IData ? (IData) value : null;
    }

    public static IData[] getIDataArray(IDataCursor cursor, String key) {
        Object value = get(cursor, key);
        return value instanceof IData[] ? (IData[]) value : null;
    }

    public static String[] getStringArray(IDataCursor cursor, String key) {
        Object value = get(cursor, key);
        return value instanceof String[] ? (String[]) value : null;
    }

    /** True for Boolean.TRUE and for the string "true" in any case. */
    public static boolean getBoolean(IDataCursor cursor, String key) {
        Object value = get(cursor, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value instanceof String && Boolean.parseBoolean(((String) value).trim());
    }

    public static int getInt(IDataCursor cursor, String key, int defaultValue) {
        Object value = get(cursor, key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static void remove(IDataCursor cursor, String key) {
        if (cursor.first(key)) {
            cursor.delete();
        }
    }

    /** Copies every pair of the source into the target, replacing pairs of the same key. */
    public static void merge(IData source, IData target) {
        if (source == null || target == null) {
            return;
        }
        IDataCursor from = source.getCursor();
        IDataCursor to = target.getCursor();
        while (from.next()) {
            put(to, from.getKey(), from.getValue());
        }
        from.destroy();
        to.destroy();
    }

    /** Copies the document and every nested document and array in it. */
    public static IData deepClone(IData source) {
        // Nested documents and arrays are copied by walking them, and any other value is shared as
        // it is. The host's IDataUtil.deepClone instead clones through serialization and declares
        // IOException, which this stub never throws.
        if (source == null) {
            return null;
        }
        IData copy = IDataFactory.create();
        IDataCursor from = source.getCursor();
        IDataCursor to = copy.getCursor();
        while (from.next()) {
            to.insertAfter(from.getKey(), cloneValue(from.getValue()));
        }
        from.destroy();
        to.destroy();
        return copy;
    }

    private static Object cloneValue(Object value) {
        if (value instanceof IData) {
            return deepClone((IData) value);
        }
        if (value != null && value.getClass().isArray()) {
            int length = Array.getLength(value);
            Object copy = Array.newInstance(value.getClass().getComponentType(), length);
            for (int i = 0; i < length; i++) {
                Array.set(copy, i, cloneValue(Array.get(value, i)));
            }
            return copy;
        }
        return value;
    }
}
