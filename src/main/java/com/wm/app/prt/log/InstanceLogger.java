package com.wm.app.prt.log;

import com.webmethods.sc.logging.log4j2.util.Log4j2ConfigurationTools;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.app.prt.util.ProcessData;
import com.wm.app.prt.util.ThreadUtils;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Writes per-process instance logs, one file per root process id without iteration. It only writes
 * when the model has instance logging enabled.
 */
public final class InstanceLogger {

    private static final String LOG_DIR = "packages/WmPRT/log/";

    /**
     * %X{code} and %X{threadId} are filled from ThreadContext, which logMessage sets right before
     * each log call.
     */
    private static final PatternLayout LAYOUT = 
            PatternLayout.newBuilder().withPattern("[%d{ISO8601} %4X{code} %4X{threadId}] %m%n").build(); 

    private InstanceLogger() {
        //Not meant to be instantiated
    }

    /**
     * Logs the message code with provided parameters into the instance log file.
     * Does nothing if the model does not have instance log enabled, or pid is null.
     *
     * @param pid process ID - used for choosing appropriate log file
     * @param code message code
     * @param args message parameters
     */
    public static void log(String pid, int code, Object... args) {
        if( pid != null && isModelLogging(pid)) {
            logMessage(pid, code, args);
        }
    }

    /**
     * Logs the message code with provided parameters into the instance log file.
     * Does nothing if the model does not have instance log enabled, or pid is null.
     *
     * @param modelIdentifier modelIdentifier - used for checking if instance log is enabled
     * @param pid             process ID - used for choosing appropriate log file
     * @param code            message code
     * @param args            message parameters
     */
    public static void log(ModelIdentifier modelIdentifier, String pid, int code, Object... args) {
        if( pid != null && isModelLogging(modelIdentifier)) {
            logMessage(pid, code, args);
        }
    }

    private static void logMessage(String pid, int code, Object... args) {
        Logger logger;
        logger = getLogger(pid,true);
        if( logger != null ) {
            // ThreadContext values are per thread and stay set after the call; the next message on
            // the thread overwrites them.
            ThreadContext.put("code", String.valueOf(code));
            ThreadContext.put("threadId", ThreadUtils.getSimpleId());
            // Emitted at debug; getLogger attaches the appender at Level.DEBUG so these messages
            // reach the file.
            logger.debug(MessageUtil.getExecutionMsg(code, args));
        }
    }
    
    public static void closeLogFile(ModelIdentifier modelIdentifier, String pid) {
        if( pid != null && isModelLogging(modelIdentifier)) {
            Logger logger= getLogger(pid, false);
            if(logger != null) {
                String pidNoIter = AuditLogging.getProcessID(pid);
                Log4j2ConfigurationTools.removeAppender(pidNoIter, pidNoIter);
            }
        }
    }

    // Synchronized so that threads of one instance logging at once create a single appender.
    private static synchronized Logger getLogger(String pid, boolean createLogger) {
        String logPid = pid;
        // A subprocess writes into its root instance's file when the process stack names a root.
        ProcessData stack = StorageMemory.getProcessStack(logPid);
        if (stack != null && stack.getRootInstance() != null) {
            logPid = stack.getRootInstance();
        }
        // The iteration is stripped so every iteration of one process shares the same logger,
        // appender and file.
        String pidNoIter = AuditLogging.getProcessID(logPid);
        Logger logger;
        
        // The logger and appender share the name pidNoIter. A logger that exists without that
        // appender is treated as missing.
        if (LogManager.exists(pidNoIter)) {
            LoggerContext ctx = (org.apache.logging.log4j.core.LoggerContext) LogManager.getContext(false);
            Configuration configuration = ctx.getConfiguration();
            Appender appender = configuration.getAppender(pidNoIter); 
            if(appender != null) { 
                return (LogManager.getLogger(pidNoIter)); 
            }
        }
        // closeLogFile passes false so it never creates a file only to remove it.
        if( !createLogger) {
            return null;
        }

        // For example, "packages/WmPRT/log/<pidNoIter>.log", relative to the working directory.
        final String fileName = LOG_DIR + pidNoIter + ".log";

        // Immediate flush puts each entry in the file as it is logged.
        FileAppender appender = FileAppender.newBuilder()
                .withName(pidNoIter)
                .withFileName(fileName)
                .withLayout(LAYOUT)
                .withImmediateFlush(true)
                .build();
        // A Log4j appender must be started before it accepts events.
        appender.start();                
        logger = LogManager.getLogger(pidNoIter);
        Log4j2ConfigurationTools.addAppender(logger, appender, Level.DEBUG);
        // With additivity off, instance messages stay out of the parent loggers' output.
        Log4j2ConfigurationTools.setLoggerAdditivity(pidNoIter, false);           
        return (LogManager.getLogger(pidNoIter));
    }

    private static boolean isModelLogging(String pid) {
        ModelIdentifier modelIdentifier = StorageMemory.getMidByPid(pid);
        return isModelLogging(modelIdentifier);
    }

    /**
     * Returns false for a null or null-valued identifier, and when the lookup throws. The
     * exception is logged under code 1901, not rethrown.
     */
    public static boolean isModelLogging(ModelIdentifier modelIdentifier) {
        try {
            if (modelIdentifier == null || modelIdentifier.isNull()) {
                return false;
            }

            return Storage.isModelInstanceLoggingEnabled(modelIdentifier.getModelId());
        } catch (ProcessException e) {
            MessageLogger.exceptionGeneral(1901, e);
        }

        return false;
    }
}
