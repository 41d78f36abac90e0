// Stand-in for the host API: the server's configuration properties (config/server.cnf under the
// server root, overridden by Java system properties of the same name).
package com.wm.util;

import com.wm.app.b2b.server.Server;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Config {
    public static String getProperty(String defaultValue, String key) {
        return getProperties().getProperty(key, defaultValue);
    }

    public static Properties getProperties() {
        Properties props = new Properties();
        File file = new File(Server.getRoot(), "config/server.cnf");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                // an unreadable file gives the defaults
            }
        }
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("watt.")) {
                props.setProperty(name, System.getProperty(name));
            }
        }
        return props;
    }
}
