// Stand-in for the host API: a package loaded by the server (a folder under packages/).
package com.wm.app.b2b.server;

public class Package {
    private final String name;

    public Package(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
