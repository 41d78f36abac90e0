package com.wm.app.prt;

import com.wm.app.prt.resources.MessageUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the runtime found out about its own health while it started: the messages the subsystems
 * report during startup, kept per source for the startup report, and the schema levels read
 * from the two databases.
 */
public final class HealthCheck {

    public static final String MESSAGE_SOURCE_OPTIMIZE = "Process Analytics";
    public static final String MESSAGE_SOURCE_BUSINESS_CALENDARS = "Business Calendars";
    public static final String MESSAGE_SOURCE_MESSAGING_PUSH = "Messaging Push";
    public static final String MESSAGE_SOURCE_RESTART_TIMERS = "Restart Timers";

    /** Startup message texts by source, sources and texts in the order they were added. */
    private static final Map<String, List<String>> startupMessages = new LinkedHashMap<>();

    /** Schema levels from INSTALLED_COMPONENT; 0 until read, and when the level is not a number. */
    private static int processEngineDBVersion = 0;
    private static int processAuditDBVersion = 0;

    private HealthCheck() {
    }

    public static void addStartupMessage(String source, int msgNum) {
        addStartupMessage(source, msgNum, null);
    }

    /** Adds general message msgNum, formatted with args in the default locale, under source. */
    public static synchronized void addStartupMessage(String source, int msgNum, Object[] args) {
        startupMessages.computeIfAbsent(source, s -> new ArrayList<>())
            .add(MessageUtil.getGeneralMsg(msgNum, args));
    }

    /** The startup message texts added under source so far, oldest first; empty when none. */
    public static synchronized List<String> getStartupMessages(String source) {
        return new ArrayList<>(startupMessages.getOrDefault(source, List.of()));
    }

    public static synchronized void setProcessEngineDBVersion(int version) {
        processEngineDBVersion = version;
    }

    public static synchronized void setProcessAuditDBVersion(int version) {
        processAuditDBVersion = version;
    }

    /**
     * The state of one subsystem with the text that explains it: 1 is working, 2 is switched off
     * by its settings, 3 is not working. The message is empty when there is nothing to explain.
     */
    public static class HealthCheckStatus {
        public final int status;
        public final String message;

        public HealthCheckStatus(int status, String message) {
            this.status = status;
            this.message = message;
        }
    }
}
