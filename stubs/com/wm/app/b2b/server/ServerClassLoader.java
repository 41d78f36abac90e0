// Stand-in for the host API: the class loader of the server's packages. It loads the classes of
// each package's code/classes folder (a package's own Java services) before the server's own.
package com.wm.app.b2b.server;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class ServerClassLoader {
    private static ClassLoader current;

    public static synchronized ClassLoader getCurrent() {
        if (current == null) {
            List<URL> urls = new ArrayList<>();
            for (Package pkg : PackageManager.getAllPackages()) {
                File classes = new File(Server.getResources().getPackageDir(pkg.getName()), "code/classes");
                try {
                    if (classes.isDirectory()) {
                        urls.add(classes.toURI().toURL());
                    }
                } catch (MalformedURLException e) {
                    // a folder always has a URL
                }
            }
            current = new URLClassLoader(urls.toArray(new URL[0]), ServerClassLoader.class.getClassLoader());
        }
        return current;
    }
}
