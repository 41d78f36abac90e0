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
    /** Targets given to the pool that have not ended yet. */
    private static int inFlight;

    /** Runs the target on a pool thread; a Thread target is started as it is. */
    public static void runTarget(Object target) {
        if (target instanceof Thread) {
            Thread thread = (Thread) target;
            thread.setDaemon(true);
            thread.start();
        } else {
            synchronized (ThreadManager.class) {
                inFlight++;
            }
            pool.execute(() -> {
                try {
                    ((Runnable) target).run();
                } finally {
                    synchronized (ThreadManager.class) {
                        inFlight--;
                        ThreadManager.class.notifyAll();
                    }
                }
            });
        }
    }

    /** Waits until every target given to the pool has ended, those they gave to it included. */
    public static synchronized void awaitIdle() throws InterruptedException {
        while (inFlight > 0) {
            ThreadManager.class.wait();
        }
    }
}
