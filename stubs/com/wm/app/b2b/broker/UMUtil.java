// Stand-in for the host API: syncs document types to the messaging provider (kept in memory here).
package com.wm.app.b2b.broker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class UMUtil {
    private static final List<Object> synced = new ArrayList<>();

    private UMUtil() {
    }

    /** Records each document type given: the elements of an array or collection, or the object itself. */
    public static synchronized void syncPRTDocs(Object docs) {
        if (docs instanceof Object[]) {
            synced.addAll(Arrays.asList((Object[]) docs));
        } else if (docs instanceof Collection) {
            synced.addAll((Collection<?>) docs);
        } else if (docs != null) {
            synced.add(docs);
        }
    }

    /** Every document type synced so far, in order. */
    public static synchronized List<Object> getSyncedDocs() {
        return new ArrayList<>(synced);
    }
}
