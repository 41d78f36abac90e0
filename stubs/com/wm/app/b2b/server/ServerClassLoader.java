// Stand-in for the host API: the class loader of the server's packages.
package com.wm.app.b2b.server;

public class ServerClassLoader {
    public static ClassLoader getCurrent() {
        return ServerClassLoader.class.getClassLoader();
    }
}
