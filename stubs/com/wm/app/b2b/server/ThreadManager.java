// Stand-in for the host API: the server's thread pool.
package com.wm.app.b2b.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadManager {
    private static final ExecutorService pool = Executors.newCachedThreadPool(target -> {
        Thread thread = new Thread(target, "ServerThread");
        thread.setDaemon(true);
        return thread;
    });

    /** Runs the target on a pool thread; a Thread target is started as it is. */
    public static void runTarget(Object target) {
        if (target instanceof Thread) {
            Thread thread = (Thread) target;
            thread.setDaemon(true);
            thread.start();
        } else {
            pool.execute((Runnable) target);
        }
    }
}
