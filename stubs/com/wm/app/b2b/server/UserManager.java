// Stand-in for the host API: the server's users; this server knows Administrator and Default.
package com.wm.app.b2b.server;

import java.util.Map;

public class UserManager {
    private static final Map<String, User> users =
        Map.of("Administrator", new User("Administrator"), "Default", new User("Default"));

    /** Null for a user the server does not know. */
    public static User getUser(String name) {
        return users.get(name);
    }
}
