// Stand-in for the host API: a client session, with its user and locale.
package com.wm.app.b2b.server;

import java.util.Locale;
import java.util.UUID;

public class Session {
    private final String id = UUID.randomUUID().toString().replace("-", "");
    private final String name;
    private User user;
    private Locale locale = Locale.getDefault();

    public Session(String name) {
        this.name = name;
    }

    public String getSessionID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }
}
