// Stand-in for the host API: the custom contexts that services keep per session ID.
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StateManager {
    private static final Map<Object, Object> contexts = new ConcurrentHashMap<>();

    public static void putContext(Object sessionId, Object context) {
        contexts.put(sessionId, context);
    }

    public static Object getContext(Object sessionId) {
        return contexts.get(sessionId);
    }

    public static void deleteContext(Object sessionId) {
        contexts.remove(sessionId);
    }
}
