package com.wm.app.prt.resources.logging;

import com.webmethods.sc.logging.log4j2.util.Log4j2ConfigurationTools;
import com.wm.app.b2b.server.Server;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.util.Config;

import java.io.File;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * The package log: numbered messages from MessageUtil, written through Log4j 2 to the logger
 * "WmPRT". General messages carry the marker GENERAL, execution messages (events of one process
 * instance) the marker EXECUTION. Each line shows the message number in brackets before the text.
 * <p>
 * The level argument of every method is a number where lower is more severe, as the callers use
 * it: 1 for errors, 2 for warnings, 3 for notable events, 5 for routine detail and 8 for stack
 * traces. It maps to Log4j levels as 0 and below FATAL, 1 ERROR, 2 WARN, 3 and 4 INFO, 5 and 6
 * DEBUG, 7 and above TRACE. A message is formatted only when its level is enabled.
 */
public final class JL {

    private static final String LOGGER_NAME = "WmPRT";
    private static final String APPENDER_NAME = "WmPRT.log";

    /** Server setting naming the lowest Log4j level written to the package log (default INFO). */
    private static final String LEVEL_PROPERTY = "watt.prt.logLevel";

    private static final Marker GENERAL = MarkerManager.getMarker("GENERAL");
    private static final Marker EXECUTION = MarkerManager.getMarker("EXECUTION");

    private static final Logger logger = LogManager.getLogger(LOGGER_NAME);

    private JL() {
    }

    /**
     * Sets up the package log: a file appender writing to log/WmPRT.log in the package folder, at
     * the level of the server setting watt.prt.logLevel (INFO when absent or unknown). Package
     * messages then stay out of the parent loggers' output. A second call finds the appender in
     * place and changes nothing.
     */
    public static synchronized void init() {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        if (ctx.getConfiguration().getAppender(APPENDER_NAME) != null) {
            return;
        }
        Level level = Level.toLevel(Config.getProperty("INFO", LEVEL_PROPERTY), Level.INFO);
        File dir = new File(Server.getResources().getPackageDir(LOGGER_NAME), "log");
        dir.mkdirs();
        FileAppender appender = FileAppender.newBuilder()
                .withName(APPENDER_NAME)
                .withFileName(new File(dir, APPENDER_NAME).getPath())
                .withLayout(PatternLayout.newBuilder()
                        .withPattern("%d{ISO8601} %-5level %marker [%t] %m%n").build())
                .withImmediateFlush(true)
                .build();
        appender.start();
        Log4j2ConfigurationTools.addAppender(logger, appender, level);
        Log4j2ConfigurationTools.setLoggerAdditivity(LOGGER_NAME, false);
    }

    public static void logGeneral(int level, int msgNum) {
        logGeneral(level, msgNum, null);
    }

    public static void logGeneral(int level, int msgNum, Object[] args) {
        Level lvl = toLevel(level);
        if (logger.isEnabled(lvl, GENERAL)) {
            logger.log(lvl, GENERAL, "[" + msgNum + "] " + MessageUtil.getGeneralMsg(msgNum, args));
        }
    }

    public static void logExecution(int level, int msgNum, Object[] args) {
        Level lvl = toLevel(level);
        if (logger.isEnabled(lvl, EXECUTION)) {
            logger.log(lvl, EXECUTION, "[" + msgNum + "] " + MessageUtil.getExecutionMsg(msgNum, args));
        }
    }

    /**
     * The bundle key of general message msgNum, for callers that hand the key and the bundle
     * name to an exception that looks the text up itself.
     */
    public static String general(int msgNum) {
        return MessageUtil.key(msgNum);
    }

    private static Level toLevel(int level) {
        if (level <= 0) {
            return Level.FATAL;
        } else if (level == 1) {
            return Level.ERROR;
        } else if (level == 2) {
            return Level.WARN;
        } else if (level <= 4) {
            return Level.INFO;
        } else if (level <= 6) {
            return Level.DEBUG;
        }
        return Level.TRACE;
    }
}
