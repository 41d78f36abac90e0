// Stand-in for the host API: a task that the scheduler runs after a delay and then at an interval.
package com.wm.util;

public class CronJob {
    final String name;
    final Runnable target;
    final long delay;
    final long interval;
    final boolean repeat;

    public CronJob(String name, Runnable target, int delay, long interval, Object cron, boolean repeat) {
        this.name = name;
        this.target = target;
        this.delay = delay;
        this.interval = interval;
        this.repeat = repeat;
    }

    public String getName() {
        return name;
    }

    public Runnable getTarget() {
        return target;
    }

    public long getDelay() {
        return delay;
    }

    public long getInterval() {
        return interval;
    }

    public boolean isRepeating() {
        return repeat;
    }
}
