// Stand-in for the host API: the messaging connection aliases known to the server.
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import java.util.HashMap;
import java.util.Map;

/** Holds no alias until one is registered, and then no default unless one is named as such. */
public class RuntimeConfiguration {
    private final Map<String, ConnectionAlias> aliases = new HashMap<>();
    private String defaultAliasName;

    /** Registers (or replaces) an alias; makeDefault also makes it the default alias. */
    public synchronized ConnectionAlias addConnectionAlias(String name, ConnectionAlias.TYPE type, boolean makeDefault) {
        ConnectionAlias alias = new ConnectionAlias(name, type);
        aliases.put(name, alias);
        if (makeDefault) {
            defaultAliasName = name;
        }
        return alias;
    }

    /** The alias of that name, or null when none is registered. */
    public synchronized ConnectionAlias getConnectionAlias(String name) {
        return aliases.get(name);
    }

    /** The default alias, or null when none was registered as default. */
    public synchronized ConnectionAlias getDefaultConnectionAlias() {
        return defaultAliasName == null ? null : aliases.get(defaultAliasName);
    }
}
