// Stand-in for the host API: the server itself, its root directory and its start-up state.
package com.wm.app.b2b.server;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class Server {
    private static File root = new File(System.getProperty("prt.server.root", "."));
    private static final CountDownLatch started = new CountDownLatch(1);

    public static File getRoot() {
        return root;
    }

    public static void setRoot(File dir) {
        root = dir;
    }

    public static Resources getResources() {
        return new Resources(root);
    }

    /** Called by the host when every package has been loaded. */
    public static void startupComplete() {
        started.countDown();
    }

    public static void waitForStartup() {
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
