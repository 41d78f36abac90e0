// Stand-in for the trading-partner server: its document store, kept in memory.
package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class BizDocStore {
    private static final Map<String, BizDocEnvelope> documents = new HashMap<>();

    private BizDocStore() {
    }

    /**
     * Stores the document under its internal ID (one is given to it if it has none) and marks it
     * persisted. A document already stored under that ID is replaced only when replace is true.
     */
    public static synchronized void insertDocument(BizDocEnvelope doc, boolean replace) {
        String id = doc.getInternalId();
        if (id != null && documents.containsKey(id) && !replace) {
            throw new IllegalStateException("A business document with internal ID " + id + " is already stored");
        }
        IData data = doc.getIData();
        IDataCursor c = data.getCursor();
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            IDataUtil.put(c, "InternalID", id);
        }
        IDataUtil.put(c, "Persisted", Boolean.TRUE);
        c.destroy();
        doc.setIData(data);
        documents.put(id, doc);
    }

    /** The stored document with that internal ID, or null. */
    public static synchronized BizDocEnvelope getDocument(String internalId) {
        return documents.get(internalId);
    }
}
