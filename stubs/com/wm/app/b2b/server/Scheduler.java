// Stand-in for the host API: the server's scheduler, which runs CronJob tasks.
package com.wm.app.b2b.server;

import com.wm.util.CronJob;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Scheduler {
    private static final ScheduledExecutorService cron = Executors.newScheduledThreadPool(2, target -> {
        Thread thread = new Thread(target, "Scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<CronJob, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();

    public static Object getCron() {
        return cron;
    }

    public static void scheduleTask(CronJob job) {
        Runnable task = () -> {
            try {
                job.getTarget().run();
            } catch (RuntimeException e) {
                System.err.println("Scheduled task " + job.getName() + " failed: " + e);
            }
        };
        tasks.put(job, job.isRepeating() && job.getInterval() > 0
            ? cron.scheduleWithFixedDelay(task, job.getDelay(), job.getInterval(), TimeUnit.MILLISECONDS)
            : cron.schedule(task, job.getDelay(), TimeUnit.MILLISECONDS));
    }

    public static void cancelTask(CronJob job) {
        ScheduledFuture<?> future = tasks.remove(job);
        if (future != null) {
            future.cancel(false);
        }
    }
}
