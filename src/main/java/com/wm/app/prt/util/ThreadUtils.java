package com.wm.app.prt.util;

import com.wm.util.Config;

import java.lang.management.ManagementFactory;

/**
 * Thread helpers of the engine.
 */
public final class ThreadUtils {

    /**
     * The number of live threads in the server at which the engine stops adding work of its own
     * (retries, local subprocess calls): the server setting watt.prt.threadThreshold, read once,
     * 500 when absent or not a number.
     */
    private static final int THRESHOLD = readThreshold();

    private ThreadUtils() {
    }

    /** True when the server runs at least the threshold number of live threads. */
    public static boolean threadPoolAtThreshold() {
        return ManagementFactory.getThreadMXBean().getThreadCount() >= THRESHOLD;
    }

    /** A short ID of the current thread for log lines: its numeric thread ID. */
    public static String getSimpleId() {
        return Long.toString(Thread.currentThread().getId());
    }

    private static int readThreshold() {
        try {
            return Integer.parseInt(Config.getProperty("500", "watt.prt.threadThreshold").trim());
        } catch (NumberFormatException e) {
            return 500;
        }
    }
}
