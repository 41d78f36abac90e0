// Stand-in for the host API: the server's namespace. Its nodes are the services on the class path
// and the document types that the loaded triggers subscribe to.
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Namespace {
    private static final Namespace current = new Namespace();
    private final Map<String, NSRecord> records = new ConcurrentHashMap<>();

    public static Namespace current() {
        return current;
    }

    public boolean nodeExists(NSName name) {
        return Service.findService(name) != null || getNode(name) != null;
    }

    /** The document type of that name, or null. */
    public Object getNode(NSName name) {
        String type = name.toString();
        if (!TriggerFacade.getDocumentTypes().contains(type)) {
            return null;
        }
        return records.computeIfAbsent(type, t -> new NSRecord(t, null));
    }
}
