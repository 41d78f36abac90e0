// Stand-in for the host API: a document type node of the namespace.
package com.wm.lang.ns;

/** Its messages are encoded with protobuf until that is disabled. */
public class NSRecord {
    private final String name;
    private final EventDescription eventDescription;
    private boolean protobufDisabled;

    public NSRecord(String name, String connectionAliasName) {
        this.name = name;
        this.eventDescription = new EventDescription(connectionAliasName);
    }

    public String getName() {
        return name;
    }

    public EventDescription getEventDescription() {
        return eventDescription;
    }

    public synchronized boolean isProtobuf() {
        return !protobufDisabled;
    }

    public synchronized void setDisableProtoBuf(boolean disable) {
        protobufDisabled = disable;
    }

    @Override
    public String toString() {
        return name;
    }
}
