// Stand-in for the host API: a named connection to a messaging provider.
package com.wm.app.b2b.server.dispatcher.wmmessaging;

public class ConnectionAlias {
    public enum TYPE {
        UM, JMS
    }

    private final String name;
    private final TYPE type;

    ConnectionAlias(String name, TYPE type) {
        this.name = name;
        this.type = type;
    }

    public TYPE getType() {
        return type;
    }

    @Override
    public String toString() {
        return name + " (" + type + ")";
    }
}
