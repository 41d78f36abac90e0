// Stand-in for the host's logging tools: attach and detach Log4j 2 appenders at run time.
package com.webmethods.sc.logging.log4j2.util;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

import java.util.HashSet;
import java.util.Set;

/**
 * Works on the configuration of the current LoggerContext. A LoggerConfig this class creates for a
 * logger name is dropped again when its last appender is removed.
 */
public final class Log4j2ConfigurationTools {
    private static final Set<String> created = new HashSet<>();

    private Log4j2ConfigurationTools() {
    }

    /** Adds the appender to the logger's own LoggerConfig, which passes events of at least the level. */
    public static synchronized void addAppender(Logger logger, FileAppender appender, Level level) {
        LoggerContext ctx = logger instanceof org.apache.logging.log4j.core.Logger
                ? ((org.apache.logging.log4j.core.Logger) logger).getContext()
                : (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        String name = logger.getName();
        config.addAppender(appender);
        LoggerConfig loggerConfig = ownConfig(config, name);
        if (loggerConfig.getLevel() == null || !loggerConfig.getLevel().isLessSpecificThan(level)) {
            loggerConfig.setLevel(level);
        }
        loggerConfig.addAppender(appender, level, null);
        ctx.updateLoggers();
    }

    /** Detaches the appender from the logger and from the configuration, and stops it. */
    public static synchronized void removeAppender(String loggerName, String appenderName) {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        LoggerConfig loggerConfig = config.getLoggers().get(loggerName);
        if (loggerConfig != null) {
            loggerConfig.removeAppender(appenderName);
            if (loggerConfig.getAppenders().isEmpty() && created.remove(loggerName)) {
                config.removeLogger(loggerName);
            }
        }
        Appender appender = config.getAppenders().get(appenderName);
        if (config instanceof AbstractConfiguration) {
            ((AbstractConfiguration) config).removeAppender(appenderName);
        } else {
            config.getAppenders().remove(appenderName);
        }
        if (appender != null) {
            appender.stop();
        }
        ctx.updateLoggers();
    }

    /** With additivity off, the logger's events do not go on to its parents' appenders. */
    public static synchronized void setLoggerAdditivity(String loggerName, boolean additive) {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        ownConfig(ctx.getConfiguration(), loggerName).setAdditive(additive);
        ctx.updateLoggers();
    }

    /** The LoggerConfig of exactly this name, created with the inherited level if missing. */
    private static LoggerConfig ownConfig(Configuration config, String name) {
        LoggerConfig loggerConfig = config.getLoggerConfig(name);
        if (!loggerConfig.getName().equals(name)) {
            loggerConfig = new LoggerConfig(name, loggerConfig.getLevel(), true);
            config.addLogger(name, loggerConfig);
            created.add(name);
        }
        return loggerConfig;
    }
}
