package com.wm.app.prt.performance;

import com.wm.app.prt.model.ModelIdentifier;
import com.wm.util.Config;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Timing totals of the engine, kept in memory while collection is on. Collection is off unless
 * the server setting watt.prt.collectPerformance is "true" when this class is first used; callers
 * check isPerfCollectionEnabled before they take any time, and the recorders ignore calls while
 * it is off.
 * <p>
 * Totals are kept per key: "instanceEnd:" and "instanceCPU:" with the model ID and version,
 * "dbConnection", and "dbExecution:" with the table and the operation code.
 */
public final class PerformanceCollector {

    private static final boolean enabled =
        Boolean.parseBoolean(Config.getProperty("false", "watt.prt.collectPerformance"));

    private static final Map<String, Total> totals = new ConcurrentHashMap<>();

    private PerformanceCollector() {
    }

    public static boolean isPerfCollectionEnabled() {
        return enabled;
    }

    /** Counts an ended instance of the model and keeps the latest end time. */
    public static void addInstanceEndTime(String pid, ModelIdentifier modelIdentifier, Date end) {
        if (enabled && end != null) {
            total("instanceEnd:" + modelIdentifier).add(0, end.getTime());
        }
    }

    /** Adds the time one status change of an instance of the model took, from start to end. */
    public static void addInstanceCPUTime(String pid, ModelIdentifier modelIdentifier, Date start, Date end) {
        add("instanceCPU:" + modelIdentifier, start, end);
    }

    /** Adds the time one connection took to come from its pool. */
    public static void addDatabaseConnectionTime(Date start, Date end) {
        add("dbConnection", start, end);
    }

    /** Adds the time one statement on the table took; operation is the caller's code (2 is a read). */
    public static void addDatabaseExecutionTime(String table, int operation, Date start, Date end) {
        add("dbExecution:" + table + ":" + operation, start, end);
    }

    /** A start taken while collection was off is null, and that call is skipped. */
    private static void add(String key, Date start, Date end) {
        if (enabled && start != null && end != null) {
            total(key).add(end.getTime() - start.getTime(), end.getTime());
        }
    }

    private static Total total(String key) {
        return totals.computeIfAbsent(key, k -> new Total());
    }

    /** A count of calls, the milliseconds they add up to, and the time of the latest one. */
    private static final class Total {
        private long count;
        private long millis;
        private long last;

        synchronized void add(long ms, long at) {
            count++;
            millis += ms;
            last = Math.max(last, at);
        }
    }
}
