// Stand-in for the host API: creates pipeline documents.
package com.wm.data;

import com.wm.util.Values;

public class IDataFactory {
    public static IData create() {
        return new Values();
    }

    /** Each row is a {key, value} pair, kept in order. */
    public static IData create(Object[][] pairs) {
        Values doc = new Values();
        if (pairs != null) {
            for (Object[] pair : pairs) {
                doc.put((String) pair[0], pair[1]);
            }
        }
        return doc;
    }
}
