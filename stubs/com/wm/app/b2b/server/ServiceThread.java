// Stand-in for the host API: a service invocation that runs on its own thread.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import java.util.concurrent.CountDownLatch;

public class ServiceThread implements Runnable {
    private final NSName name;
    private final Session session;
    private final IData pipe;
    private final CountDownLatch done = new CountDownLatch(1);
    private IData output;
    private Exception error;

    public ServiceThread(NSName name, Session session, IData pipe) {
        this.name = name;
        this.session = session;
        this.pipe = pipe;
    }

    @Override
    public void run() {
        try {
            output = Service.doInvoke(name, session, pipe);
        } catch (Exception e) {
            error = e;
            System.err.println("Service " + name + " failed on its thread: " + e);
        } finally {
            done.countDown();
        }
    }

    /** Waits for the service to end and returns its output, or throws its error. */
    public IData getData() throws ServiceException {
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ServiceException(e);
        }
        if (error != null) {
            throw error instanceof ServiceException ? (ServiceException) error : new ServiceException(error);
        }
        return output;
    }
}
