package com.wm.app.prt.log;

import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.logging.JL;
import com.wm.util.FwException;

/**
 * Logs numbered messages (see MessageUtil) to the package log through JL. Execution messages
 * also go to the instance log of their process (InstanceLogger), which writes only for models
 * with instance logging enabled.
 * <p>
 * The exception methods log the message and then the exception's stack trace, both at level 1
 * (error). Where no arguments are given, {0} of the message is the exception's message.
 */
public final class MessageLogger {

    private static final int ERROR = 1;

    /** Message 2: "Exception: {0}". */
    private static final int MSG_EXCEPTION = 2;
    /** Message 4: the stack trace of a failure at a process step. */
    private static final int MSG_STEP_EXCEPTION = 4;
    /** Message 5: the stack trace of a failure of a process instance. */
    private static final int MSG_PROCESS_EXCEPTION = 5;
    /** Message 1901: the instance log could not be written or checked. */
    private static final int MSG_INSTANCE_LOG = 1901;

    private MessageLogger() {
    }

    /** Logs execution message msgNum of instance pid, with modelIdentifier deciding the instance log. */
    public static void logExecution(ModelIdentifier modelIdentifier, String pid, int level, int msgNum, Object... args) {
        JL.logExecution(level, msgNum, args);
        // Like instanceLog below: the instance log never makes a logging call fail.
        try {
            InstanceLogger.log(modelIdentifier, pid, msgNum, args);
        } catch (RuntimeException e) {
            exceptionGeneral(MSG_INSTANCE_LOG, e);
        }
    }

    /** Logs execution message msgNum of instance pid; the instance log looks the model up by pid. */
    public static void logExecution(String pid, int level, int msgNum, Object... args) {
        JL.logExecution(level, msgNum, args);
        instanceLog(pid, msgNum, args);
    }

    /** An error of process instance pid. */
    public static void exceptionExecution(String pid, int msgNum, Exception e, Object... args) {
        JL.logExecution(ERROR, msgNum, args);
        JL.logExecution(ERROR, MSG_PROCESS_EXCEPTION, new Object[] { pid, FwException.stack(e) });
        instanceLog(pid, msgNum, args);
    }

    /** An error at step sid, iteration stepIter, of process instance pid. */
    public static void exceptionExecutionStep(String pid, String sid, Integer stepIter, int msgNum, Exception e, Object[] args) {
        JL.logExecution(ERROR, msgNum, args);
        JL.logExecution(ERROR, MSG_STEP_EXCEPTION, new Object[] { pid, sid, stepIter, FwException.stack(e) });
        instanceLog(pid, msgNum, args);
    }

    /** A server-wide error; {0} of the message is the exception's message. */
    public static void exceptionGeneral(int msgNum, Exception e) {
        exceptionGeneral(msgNum, e, new Object[] { describe(e) });
    }

    public static void exceptionGeneral(int msgNum, Exception e, Object[] args) {
        JL.logGeneral(ERROR, msgNum, args);
        JL.logGeneral(ERROR, MSG_EXCEPTION, new Object[] { FwException.stack(e) });
    }

    /**
     * A failure of the debugger while it handles step sid of instance pid. The message takes the
     * process, the step and the exception's message as {0}, {1} and {2}.
     */
    public static void exceptionDebugger(int msgNum, Exception e, String pid, String sid) {
        exceptionGeneral(msgNum, e, new Object[] { pid, sid, describe(e) });
    }

    /** The instance log never makes a logging call fail: its own errors are logged instead. */
    private static void instanceLog(String pid, int msgNum, Object[] args) {
        try {
            InstanceLogger.log(pid, msgNum, args);
        } catch (RuntimeException e) {
            exceptionGeneral(MSG_INSTANCE_LOG, e);
        }
    }

    /** The exception's message, or its class name when it has no message. */
    private static String describe(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
