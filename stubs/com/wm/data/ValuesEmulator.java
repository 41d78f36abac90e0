// Stand-in for the host API: map-style access to a pipeline document.
package com.wm.data;

public class ValuesEmulator {
    /** Sets the value of the key and returns the document. */
    public static Object put(IData doc, String key, String value) {
        IDataCursor cursor = doc.getCursor();
        IDataUtil.put(cursor, key, value);
        cursor.destroy();
        return doc;
    }

    public static Object get(IData doc, String key) {
        IDataCursor cursor = doc.getCursor();
        Object value = IDataUtil.get(cursor, key);
        cursor.destroy();
        return value;
    }
}
