package com.wm.app.prt.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.lang.reflect.Array;

/**
 * Small helpers that fit nowhere else.
 */
public final class MiscUtils {

    private static final String INDENT = "  ";

    private MiscUtils() {
    }

    /**
     * A readable text of a document for log messages: one "key = value" line per entry, nested
     * documents and arrays indented by two spaces a level. A byte array shows only its length.
     * An empty document gives "{}", a null one "null".
     */
    public static String formatIData(IData data) {
        StringBuilder out = new StringBuilder();
        append(out, data, 0);
        return out.toString();
    }

    private static void append(StringBuilder out, Object value, int depth) {
        if (value instanceof IData) {
            out.append('{');
            IDataCursor cursor = ((IData) value).getCursor();
            boolean empty = true;
            while (cursor.next()) {
                newLine(out, depth + 1);
                out.append(cursor.getKey()).append(" = ");
                append(out, cursor.getValue(), depth + 1);
                empty = false;
            }
            cursor.destroy();
            if (!empty) {
                newLine(out, depth);
            }
            out.append('}');
        } else if (value instanceof byte[]) {
            out.append("byte[").append(((byte[]) value).length).append(']');
        } else if (value != null && value.getClass().isArray()) {
            out.append('[');
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                newLine(out, depth + 1);
                append(out, Array.get(value, i), depth + 1);
            }
            if (length > 0) {
                newLine(out, depth);
            }
            out.append(']');
        } else {
            out.append(value);
        }
    }

    private static void newLine(StringBuilder out, int depth) {
        out.append('\n');
        for (int i = 0; i < depth; i++) {
            out.append(INDENT);
        }
    }
}
