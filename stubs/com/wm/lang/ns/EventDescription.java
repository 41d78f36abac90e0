// Stand-in for the host API: the publishing settings of a document type.
package com.wm.lang.ns;

public class EventDescription {
    private final String connectionAliasName;

    EventDescription(String connectionAliasName) {
        this.connectionAliasName = connectionAliasName;
    }

    /** The alias its documents are published through; null or empty means the default alias. */
    public String getConnectionAliasName() {
        return connectionAliasName;
    }
}
