// Stand-in for the host API: facts about this server.
package com.wm.app.b2b.server;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ServerAPI {
    public static String getServerName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
