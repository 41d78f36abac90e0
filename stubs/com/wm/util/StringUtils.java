// Stand-in for the host API: string helpers.
package com.wm.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {
    public static String convertEmptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    public static boolean neitherNullNorEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /** Joins the items with the delimiter; a null array gives null. */
    public static String stringArrayToString(String[] items, char delimiter) {
        return join(items, delimiter);
    }

    public static String integerArrayToString(Integer[] items, char delimiter) {
        return join(items, delimiter);
    }

    private static String join(Object[] items, char delimiter) {
        if (items == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            out.append(i == 0 ? "" : String.valueOf(delimiter)).append(items[i]);
        }
        return out.toString();
    }

    /** Splits at the delimiter, dropping empty parts; null gives null. */
    public static String[] stringArrayFromString(String s, char delimiter) {
        if (s == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (String part : s.split(java.util.regex.Pattern.quote(String.valueOf(delimiter)))) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[0]);
    }

    public static Integer[] integerArrayFromString(String s, char delimiter) {
        String[] parts = stringArrayFromString(s, delimiter);
        if (parts == null) {
            return null;
        }
        Integer[] values = new Integer[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.valueOf(parts[i].trim());
        }
        return values;
    }
}
