/*
 * Static helpers that run services for the process runtime and report errors from them.
 * invokeWrapper and invokeWrapperRemote add retries around Service.doInvoke. Each attempt works on
 * a deep clone of the caller's pipe, and a failed attempt that will be retried has its clone
 * dropped. Only the clone from the attempt that ends the method, by success or by giving up, is
 * merged back into the pipe. With retryCount at zero or below they fall through to invoke and
 * invokeRemote, which call once and wrap any failure in a ProcessException. The error builders and
 * trigger helpers read the current InvokeState of the calling thread.
 */
package com.wm.app.prt;

import com.wm.app.b2b.server.ErrorInfo;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.jms.JMSInvokeState;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.util.ThreadUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.FwException;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class IntegrationServer {

    /**
     * Not instantiable; every member is static.
     */
    private IntegrationServer() {
    }

    /**
     * Calls svc at most retryCount + 1 times. With retryCount 2, the first two failures raise
     * attempt to 1 and then 2, with a sleep after each; a third failure makes attempt 3, which
     * exceeds 2 and throws. Only ISRuntimeException is retried. pid, sid and stepIter are used
     * only in log messages.
     */
    public static IData invokeWrapper(String pid, String sid, Integer stepIter,
            String svc, IData pipe, int retryCount, long retryInterval)
            throws ProcessException {

        IData result = null;
        // With zero or negative retries there is one call and no clone, so the service works on
        // the caller's pipe directly.
        if (retryCount <= 0) {
            return invoke(svc, pipe);
        }

        NSName nsn = NSName.create(svc);
        int    attempt = 0;
        IData  inputPipe = null;
        boolean    mergePipe = false;

        // The loop never ends by its condition: the last allowed failure throws before attempt can
        // pass retryCount, so the loop is left only by the break on success or by an exception.
        while (attempt <= retryCount) {

            try {

                // A fresh clone for each attempt keeps the caller's pipe untouched by a failed
                // attempt, so every retry starts from the same input.
                inputPipe = IDataUtil.deepClone(pipe);
                result = Service.doInvoke(nsn, inputPipe);
                // Set before the break so the finally block merges the successful attempt's output
                // into pipe.
                mergePipe = true;
                break;

            } catch (ISRuntimeException e) {

                attempt++;

                // The retry budget is spent: message 533 is logged and the service error is
                // thrown.
                if (attempt > retryCount) {
                    mergePipe = true;
                    MessageLogger.logExecution(pid, 5,
                            533, pid, sid, svc);
                    throw new ProcessException(e,
                            PRTExceptionConstants.EXC_SVCERR, svc);
                }

                // check if threadpool threshold has been reached
                if (ThreadUtils.threadPoolAtThreshold()) {
                    // Even with attempts left, this failure is final; it is logged as 534, and the
                    // clone is merged like any other final outcome.
                    mergePipe = true;
                    MessageLogger.logExecution(pid, 5,
                            534, pid, sid);
                    throw new ProcessException(e,
                            PRTExceptionConstants.EXC_SVCERR, svc);
                }

                // Each retry is logged as 531 with the attempt number, the retry count and the
                // interval, before the wait.
                MessageLogger.exceptionExecutionStep(pid, sid, stepIter,
                    531, e, new Object[] { pid, sid,
                        String.valueOf(attempt), String.valueOf(retryCount),
                        String.valueOf(retryInterval)
                    });

                try {
                    // Waits retryInterval milliseconds; the failed attempt's clone is discarded
                    // because mergePipe is still false at this point.
                    Thread.sleep(retryInterval);
                } catch (InterruptedException ie) {
                    mergePipe = true;
                    // An interrupted wait ends the retries with EXC_TO_SLEEPFAIL rather than the
                    // service error.
                    throw new ProcessException(ie,
                            PRTExceptionConstants.EXC_TO_SLEEPFAIL,
                            ie.getLocalizedMessage());
                }

            } catch (Exception e) {

                // Any other exception from the call is not retried. The ProcessExceptions thrown
                // in the branch above do not land here, because one catch clause never handles
                // what a sibling catch clause throws.
                mergePipe = true;
                throw new ProcessException(e,
                        PRTExceptionConstants.EXC_SVCERR, svc);

            } finally {

                // Runs on every pass but merges only when this pass ends the method, so pipe
                // receives exactly one attempt's clone.
                if (mergePipe == true) {
                    IDataUtil.merge(inputPipe, pipe);
                }
            }

        } //end of while (attempt <= retryCount)

        // Reached only through the break, so result is the successful call's output.
        return result;
    }

    /**
     * Starts svc on a server thread through doThreadInvoke and ignores the returned handle. It
     * returns the same pipe object at once, without waiting for or collecting the service's
     * output.
     */
    public static IData aSyncInvoke(String svc, IData pipe)
            throws ProcessException {

        NSName nsn = NSName.create(svc);
        Service.doThreadInvoke(nsn, pipe);
        return pipe;
    }

    /**
     * Single call with no retry and no clone; any exception, checked or runtime, becomes a
     * ProcessException with EXC_SVCERR naming svc.
     */
    public static IData invoke(String svc, IData pipe) throws ProcessException {

        NSName nsn = NSName.create(svc);
        try {
            return Service.doInvoke(nsn, pipe);
        } catch (Exception exc) {
            throw new ProcessException(exc,
                    PRTExceptionConstants.EXC_SVCERR, svc);
        }
    }

    /**
     * Runs svc on the remote server named alias through pub.remote:invoke, passing them as $alias
     * and $service. These keys are written into the caller's pipe itself, so they remain in it
     * after the call.
     */
    public static IData invokeRemote(String svc, IData pipe, String alias)
            throws ProcessException {

        NSName nsn = NSName.create("pub.remote:invoke");
        IDataCursor cursor = pipe.getCursor();

        IDataUtil.put(cursor, "$alias", alias);
        IDataUtil.put(cursor, "$service", svc);
        cursor.destroy();

        try {
            return Service.doInvoke(nsn, pipe);
        } catch (Exception exc) {
            throw new ProcessException(exc,
                    PRTExceptionConstants.EXC_SVCERR, svc);
        }

    }

    /**
     * Same retry loop as invokeWrapper, but each attempt calls pub.remote:invoke. $alias and
     * $service are put into each fresh clone, so the caller's pipe receives them only through the
     * final merge.
     */
    public static IData invokeWrapperRemote(String pid, String sid, Integer stepIter,
        String svc, IData pipe, int retryCount, long retryInterval, String alias)
            throws ProcessException {

        IData result = null;
        if (retryCount <= 0) {
            return invokeRemote(svc, pipe, alias);
        }

        NSName nsn = NSName.create("pub.remote:invoke");
        int    attempt = 0;
        IData  inputPipe = null;
        boolean    mergePipe = false;

        while (attempt <= retryCount) {

            try {
                inputPipe = IDataUtil.deepClone(pipe);

                IDataCursor cursor = inputPipe.getCursor();

                IDataUtil.put(cursor, "$alias", alias);
                IDataUtil.put(cursor, "$service", svc);
                cursor.destroy();

                result = Service.doInvoke(nsn, inputPipe);
                mergePipe = true;
                break;

            } catch (ISRuntimeException e) {

                attempt++;

                if (attempt > retryCount) {
                    mergePipe = true;
                    MessageLogger.logExecution(pid, 5,
                            533, pid, sid, svc);
                    throw new ProcessException(e,
                            PRTExceptionConstants.EXC_SVCERR, svc);
                }

                // check if threadpool threshold has been reached
                if (ThreadUtils.threadPoolAtThreshold()) {
                    mergePipe = true;
                    MessageLogger.logExecution(pid, 5,
                            534, pid, sid);
                    throw new ProcessException(e,
                            PRTExceptionConstants.EXC_SVCERR, svc);
                }

                MessageLogger.exceptionExecutionStep(pid, sid, stepIter,
                    531, e, new Object[] { pid, sid,
                        String.valueOf(attempt), String.valueOf(retryCount),
                        String.valueOf(retryInterval)
                    });

                try {
                    Thread.sleep(retryInterval);
                } catch (InterruptedException ie) {
                    mergePipe = true;
                    throw new ProcessException(ie,
                            PRTExceptionConstants.EXC_TO_SLEEPFAIL,
                            ie.getLocalizedMessage());
                }

            } catch (Exception e) {

                mergePipe = true;
                throw new ProcessException(e,
                        PRTExceptionConstants.EXC_SVCERR, svc);

            } finally {
                if (mergePipe == true) {
                    IDataUtil.merge(inputPipe, pipe);
                }
            }
        } //end of while (attempt <= retryCount)

        return result;
    }

    /** One formatter a thread: a SimpleDateFormat cannot be shared between threads. */
    private static final ThreadLocal<SimpleDateFormat> errDate =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SS"));

    /**
     * Prefers the server's formatted ErrorInfo for the current invocation. Only when there is no
     * invoke state, or the state holds no ErrorInfo, does it build an IData from t with error,
     * errorType, errorDump, threadID and time in that order, plus user and ssnid when the state
     * has them.
     */
    public static IData getErrorInfo(Throwable t) {

        InvokeState istate = InvokeState.getCurrentState();
        if (istate != null) {
            ErrorInfo info = istate.getErrorInfoFormatted();
            if (info != null) {
                // The pipeline is cleared on the returned ErrorInfo so that the error document
                // does not carry it along.
                info.setPipeline(null); // force to null
                return info;
            }
        }

        IData data = IDataFactory.create();
        IDataCursor dataCur = data.getCursor();
        // t must not be null, since its message, class and stack are read directly; a Throwable
        // without a message stores null under error.
        dataCur.insertAfter("error",
                t.getLocalizedMessage());
        dataCur.insertAfter("errorType", t.getClass().getName());
        dataCur.insertAfter("errorDump",
                FwException.stack(t));

        dataCur.insertAfter("threadID", Thread.currentThread().getName());
        // Each thread formats with its own SimpleDateFormat from errDate; the SS letters give the
        // milliseconds.
        dataCur.insertAfter("time", errDate.get().format(new Date()));

        if (istate != null) {
            User user = istate.getUser();
            if (user != null) {
                dataCur.insertAfter("user", user.getName());
            }
            Session session = istate.getSession();
            if (session != null) {
                dataCur.insertAfter("ssnid", session.getSessionID());
            }
        }

        dataCur.destroy();

        return data;
    }

    /**
     * Builds the same five keys as the fallback in getErrorInfo, but always from t alone. It never
     * consults the invoke state, so no ErrorInfo, user or session id is included.
     */
    public static IData getDebugErrorInfo(Throwable t) {

        IData data = IDataFactory.create();

        IDataCursor dataCur = data.getCursor();
        dataCur.insertAfter("error",
                t.getLocalizedMessage());
        dataCur.insertAfter("errorType", t.getClass().getName());
        dataCur.insertAfter("errorDump",
                FwException.stack(t));

        dataCur.insertAfter("threadID", Thread.currentThread().getName());
        dataCur.insertAfter("time", errDate.get().format(new Date()));

        dataCur.destroy();

        return data;
    }

    /**
     * Looks first for the trgr protocol property of the current invocation, then for a JMS trigger
     * name; returns null when neither yields one.
     */
    public static String getTriggerName() {
        String triggerName = null;
        InvokeState state = InvokeState.getCurrentState();
        if (state != null) {
            ProtocolInfoIf pif = state.getProtocolInfoIf();
            if (pif != null) {
                triggerName = (String) pif.getProtocolProperty("trgr");
            }
        }

        // try jms
        if (triggerName == null) {
            // A missing invoke state or JMS state makes the chained calls throw, and the catch
            // leaves triggerName null.
            try {
                JMSInvokeState jmsState = InvokeState
                        .getCurrentState().getJMSInvokeState();
                triggerName = jmsState.getJMSTriggerName();
            } catch (Exception exc) {
                // no JMS trigger context available
            }
        }
        return triggerName;
    }

    /**
     * Asks wm.server.triggers:getProperties about triggerName and returns its executeEnabled flag.
     * Any exception from the call or from reading the result, such as a null properties document,
     * yields false.
     */
    public static boolean isTriggerEnabled(String triggerName) {
        IData input = IDataFactory.create(new Object[][] {
                {"triggerName",triggerName}
            });

        try {
            IData properties = Service.doInvoke("wm.server.triggers",
                    "getProperties", input);

            IDataCursor propertiesCur = properties.getCursor();
            boolean executeEnabled =
                    IDataUtil.getBoolean(propertiesCur, "executeEnabled");
            propertiesCur.destroy();

            return executeEnabled;

        } catch (Exception e) {
            return false; // assume that trigger never got enabled
        }
    }
}
