// Stand-in for the analytics API: the keys that name a process instance.
package com.webmethods.common.mapi;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProcessInstanceId {
    private final Map<String, String> keys = new LinkedHashMap<>();

    public void addKey(String name, String value) {
        keys.put(name, value);
    }

    @Override
    public String toString() {
        return keys.toString();
    }
}
