// Stand-in for the analytics API: the sender that hands process events to an analytics server.
package com.webmethods.optimize.management;

import com.webmethods.common.mapi.ExecutionError;
import com.webmethods.common.mapi.IProcessDataCollector;
import com.webmethods.common.mapi.ProcessControlOperation;
import com.webmethods.common.mapi.StepControlOperation;
import com.wm.optimize.webservicedca.InvalidProcessEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * No analytics server is reached: the collector keeps every pushed event in memory, in push
 * order, until the sender is stopped. After stop every push throws InvalidProcessEvent.
 */
public class Mapi {
    private static volatile Mapi latest;

    private final String url;
    private final Collector collector = new Collector();

    public Mapi(String url) {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("No analytics server URL");
        }
        this.url = url;
        latest = this;
    }

    /** The sender created last, so a test can read what the code pushed through it. */
    public static Mapi latest() {
        return latest;
    }

    public IProcessDataCollector getProcessDC() {
        return collector;
    }

    /** Nothing is queued, so a graceful and an immediate stop are the same. */
    public void stop(boolean immediate) {
        collector.stop();
    }

    public static class Collector implements IProcessDataCollector {
        private final List<Object> pushed = new ArrayList<>();
        private boolean stopped;

        synchronized void stop() {
            stopped = true;
        }

        /** Every operation and error accepted so far, in push order. */
        public synchronized List<Object> getPushed() {
            return new ArrayList<>(pushed);
        }

        public void pushProcessControlOperation(ProcessControlOperation operation) throws InvalidProcessEvent {
            push(operation);
        }

        public void pushStepControlOperation(StepControlOperation operation) throws InvalidProcessEvent {
            push(operation);
        }

        public void pushExecutionError(ExecutionError error) throws InvalidProcessEvent {
            push(error);
        }

        private synchronized void push(Object event) throws InvalidProcessEvent {
            if (event == null) {
                throw new InvalidProcessEvent("No event");
            }
            if (stopped) {
                throw new InvalidProcessEvent("The sender is stopped: " + event);
            }
            pushed.add(event);
        }
    }

    @Override
    public String toString() {
        return "Mapi[" + url + "]";
    }
}
