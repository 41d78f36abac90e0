// Stand-in for the analytics API: a business data event carried by a step operation.
package com.webmethods.common.mapi;

import java.util.Arrays;

public class Event {
    private String eventType;
    private long time;
    private KeyValuePair[] pairs;

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setPairs(KeyValuePair[] pairs) {
        this.pairs = pairs;
    }

    @Override
    public String toString() {
        return "Event[type=" + eventType + ", time=" + time + ", pairs=" + Arrays.toString(pairs) + "]";
    }
}
