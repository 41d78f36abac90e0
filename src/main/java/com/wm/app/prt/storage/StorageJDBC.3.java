package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.data.IData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Static JDBC lookups. Process definitions are read from the ProcessAudit store and timer entries
 * from the ProcessEngine store. Most methods make two attempts on SQLException and then throw
 * ProcessException.
 */
public class StorageJDBC {

    /**
     * Restricts the expiry queries to timers owned by this server.
     */
    static private String SERVER_ID;
    static private String TIMERENTRY_GET_STEPITR;

    static public boolean isModelEnabled(ModelIdentifier modelId) throws ProcessException, ISRuntimeException {
        boolean enabled = false;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
        int attempts = 0;

        while (attempts < 2) {
            try {
                conn = connectToProcessAudit();

                // Rows are ordered by DEPLOYMENTVERSION descending and only the first is read, so
                // the newest deployment of this version decides. The getInt indexes follow the
                // select list, not the GROUP BY list: ENABLED is 1, TOOLVERSION is 9 and
                // EVENTLOGGINGLEVEL is 10.
                stmt = getStatementFromProcessAudit(conn,
                        "select ENABLED, LOGTRANSITIONS, LOGGINGLEVEL, VOLATILETRACKING, VOLATILETRANSITIONS, OPTIMIZELOCALLY, ENABLERESUBMISSION, max(DEPLOYMENTVERSION), TOOLVERSION, EVENTLOGGINGLEVEL from WMPROCESSDEFINITION where PROCESSKEY = ? and MODELVERSION = ? GROUP BY ENABLED, LOGTRANSITIONS, LOGGINGLEVEL, EVENTLOGGINGLEVEL, VOLATILETRACKING, VOLATILETRANSITIONS, OPTIMIZELOCALLY, ENABLERESUBMISSION, DEPLOYMENTVERSION, TOOLVERSION ORDER BY DEPLOYMENTVERSION DESC",
                        "MDLE_QOS_PID");

                stmt.setString(1, modelId.getModelId());
                stmt.setString(2, modelId.getModelVersion());

                rset = executeQuery(stmt, "WmProcessDefinition");

                if (rset.next()) {
                    enabled = (rset.getInt(1) == 1);

                    // Models with a tool version below 4 take their QoS from the model fragment
                    // instead of the columns read here.

                    int toolVersion = rset.getInt(9);

                    int loggingLevel = rset.getInt(3);
                    int eventLoggingLevel = rset.getInt(10);

                    QualityOfService qos = null;

                    if (toolVersion < 4) {

                        qos = Storage.getQoSFromFrag(modelId);

                    } else {

                        qos = new QualityOfService(modelId);

                        // A logging level of 0 or below leaves log transitions and resubmission at
                        // the QualityOfService defaults.
                        if (loggingLevel > 0) {
                            qos.setLogTransitions(rset.getInt(2));
                            qos.setLoggingLevel(loggingLevel);
                            qos.setEnableResubmissionString(rset.getString(7));
                        }
                        if (eventLoggingLevel > 0) {
                            qos.setEventLoggingLevel(eventLoggingLevel);
                        }

                        // In a cluster, volatile tracking is forced off whatever the column holds.
                        if (Storage.isInCluster)
                            qos.setVolatileTracking(false);
                        else {
                            qos.setVolatileTracking(rset.getInt(4));
                        }
                        qos.setVolatileTransitions(rset.getInt(5));
                        qos.setOptimizeLocally(rset.getInt(6));
                    }

                    Storage.refreshQoSCache(qos);
                }
                // Returning here still runs the finally block. With no matching row the result is
                // false and the QoS cache is left untouched.
                return enabled;
            } catch (SQLException sqle) {
                // When the status check fails, the connection is taken out of the pool and
                // ISRuntimeException is thrown at once, even if an attempt remains.
                if (!checkProcessAuditDBStatus(conn)) {
                    removeConnectionFromPool(conn, "ProcessAudit");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                // On the second failure the SQLException is wrapped and rethrown instead of
                // retried.
                if (attempts + 1 == 2) {
                    throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
                }
                // The failure is retried once. The finally block releases this connection before
                // the next pass opens a new one.
                wrapDBException(sqle);
                attempts++;
            } finally {
                disposeProcessAuditConnection(conn, rset);
            }
        }
        // The loop never ends normally: each pass returns or throws, and the second failed pass
        // always throws. This line is there only for the compiler.
        return false;
    }

    static public ModelIdentifier whichModelEnabled(String modelId) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
        ModelIdentifier enabledModelId = null;
        int attempts = 0;

        while (attempts < 2) {
            try {
                conn = connectToProcessAudit();

                // There is no ORDER BY, so if several versions are enabled, the version returned
                // is whichever row the database yields first.
                stmt = getStatementFromProcessAudit(conn,
                        "select PROCESSKEY,MODELVERSION,max(DEPLOYMENTVERSION) from WMPROCESSDEFINITION where PROCESSKEY = ? and ENABLED = 1 group by PROCESSKEY,MODELVERSION",
                        "MDLE_PID2");

                stmt.setString(1, modelId);

                rset = executeQuery(stmt, "WmProcessDefinition");

                if (rset.next()) {
                    // Trimmed so that column padding does not become part of the identifier. The
                    // result is null when no version is enabled.
                    enabledModelId = new ModelIdentifier(rset.getString(1).trim(), rset.getString(2).trim());
                }

                break;
            } catch (SQLException sqle) {
                if (!checkProcessAuditDBStatus(conn)) {
                    removeConnectionFromPool(conn, "ProcessAudit");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                if (attempts + 1 == 2) {
                    throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
                }
                wrapDBException(sqle);
                attempts++;
            } finally {
                disposeProcessAuditConnection(conn, rset);
            }
        }
        return enabledModelId;
    }

    static public boolean isModelTrackingEnabled(ModelIdentifier modelId) throws ProcessException, ISRuntimeException {
        boolean enabled = false;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;

        int attempts = 0;
        while (attempts < 2) {
            try {
                conn = connectToProcessAudit();

                // Grouping by TRACKINGENABLED and sorting by newest deployment makes the latest
                // deployed flag win.
                stmt = getStatementFromProcessAudit(conn,
                        "select TRACKINGENABLED,max(DEPLOYMENTVERSION) as DEPLOYMENTVERSION from WMPROCESSDEFINITION where PROCESSKEY = ? and MODELVERSION = ? group by TRACKINGENABLED ORDER BY DEPLOYMENTVERSION DESC",
                        "MDLE_TRACK_PID");

                stmt.setString(1, modelId.getModelId());
                stmt.setString(2, modelId.getModelVersion());

                rset = executeQuery(stmt, "WmProcessDefinition");

                if (rset.next()) {
                    enabled = (rset.getInt(1) == 1);
                }
                break;
            } catch (SQLException sqle) {
                if (!checkProcessAuditDBStatus(conn)) {
                    removeConnectionFromPool(conn, "ProcessAudit");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                if (attempts + 1 == 2) {
                    /*
                     * If no more retry chances left, throw a ProcessException
                     */
                    throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
                }
                wrapDBException(sqle);
                attempts++;
            } finally {
                disposeProcessAuditConnection(conn, rset);
            }
        }
        return enabled;
    }

    static public boolean isModelInstanceLoggingEnabled(String modelId) throws ProcessException, ISRuntimeException {
        boolean enabled = false;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;

        int attempts = 0;
        while (attempts < 2) {
            try {
                conn = connectToProcessAudit();

                // This query matches on PROCESSKEY alone, across all versions. If versions
                // disagree, the first row returned decides.
                stmt = getStatementFromProcessAudit(conn,
                        "select INSTANCELOGGING from WMPROCESSDEFINITION where PROCESSKEY = ? group by INSTANCELOGGING",
                        "MDL_GET_LOGGING");

                stmt.setString(1, modelId);

                rset = executeQuery(stmt, "WmProcessDefinition");

                if (rset.next()) {
                    enabled = (rset.getInt(1) == 1);
                }
                break;
            } catch (SQLException sqle) {
                if (!checkProcessAuditDBStatus(conn)) {
                    removeConnectionFromPool(conn, "ProcessAudit");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                if (attempts + 1 == 2) {
                    /*
                     * If no more retry chances left, throw a ProcessException
                     */
                    throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
                }
                wrapDBException(sqle);
                attempts++;
            } finally {
                disposeProcessAuditConnection(conn, rset);
            }
        }
        return enabled;
    }

    static public int getModelToolVersion(ModelIdentifier modelId) throws ProcessException, ISRuntimeException {
        // This value is replaced on every normal path. It becomes the stored version, or 0 when no
        // definition exists, so callers can tell "not deployed" from a real version.
        int toolVersion = 3; // default

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;

        int attempts = 0;

        while (attempts < 2) {
            try {
                conn = connectToProcessAudit();

                stmt = getStatementFromProcessAudit(conn,
                        "select TOOLVERSION, max(DEPLOYMENTVERSION) as DEPLOYMENTVERSION from WMPROCESSDEFINITION where PROCESSKEY = ? and MODELVERSION = ? group by TOOLVERSION ORDER BY DEPLOYMENTVERSION DESC",
                        "MDL_TOOL_VERSION");

                stmt.setString(1, modelId.getModelId());
                stmt.setString(2, modelId.getModelVersion());

                rset = executeQuery(stmt, "WmProcessDefinition");

                if (rset.next()) {
                    toolVersion = rset.getInt(1);
                } else {
                    // no definition found
                    toolVersion = 0;
                }

                break;
            } catch (SQLException sqle) {
                if (!checkProcessAuditDBStatus(conn)) {
                    removeConnectionFromPool(conn, "ProcessAudit");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                if (attempts + 1 == 2) {
                    /*
                     * If no more retry chances left, throw a ProcessException
                     */
                    throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
                }
                wrapDBException(sqle);
                attempts++;
            } finally {
                disposeProcessAuditConnection(conn, rset);
            }
        }
        return toolVersion;
    }

    static public boolean hasTimerEntry(String instanceId, String stepId, Integer stepIteration, int timerType) throws ProcessException, ISRuntimeException {
        TimerEntry entry = getTimerEntry(instanceId, stepId, stepIteration, timerType);
        if (entry != null) {
            return true;
        }
        return false;
    }

    static public TimerEntry getTimerEntry(String instanceId, String stepId, Integer stepIteration, int timerType) throws ProcessException, ISRuntimeException {

        TimerEntry entry = null;

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
        int attempts = 0;

        while (attempts < 2) {
            try {
                conn = connectToProcessEngine();
                // Without a ProcessEngine connection the result is "no entry", not an error.
                if (conn == null) {
                    return null;
                }

                if (stepId != null) {
                    stmt = getStatementFromProcessEngine(conn,
                            "select EXPIRES, PIPELINE from PRTTIMERENTRY where INSTANCEID=? and STEPID=? and STEPITERATION=? and TIMERTYPE=?",
                            "TIMERENTRY_GET");

                    stmt.setMaxRows(1); // Just to enforce uniqueness
                    stmt.setString(1, instanceId);
                    stmt.setString(2, stepId);
                    // The stepIteration argument must be non-null whenever stepId is non-null.
                    stmt.setInt(3, stepIteration.intValue());
                    stmt.setInt(4, timerType);
                } else {
                    // A null stepId selects the process-level timer by instance alone. The
                    // stepIteration and timerType arguments are ignored in the query but still
                    // copied into the entry.
                    stmt = getStatementFromProcessEngine(conn,
                            "select EXPIRES, PIPELINE from PRTTIMERENTRY where INSTANCEID=? and STEPID IS NULL",
                            "TIMERENTRY_GET_PROC");

                    stmt.setMaxRows(1); // Just to enforce uniqueness
                    stmt.setString(1, instanceId);
                }
                rset = executeQuery(stmt, "PRTTimerEntry");

                if (rset.next()) {
                    entry = new TimerEntry();
                    entry.setProcessId(instanceId);
                    entry.setStepId(stepId);
                    entry.setStepIter(stepIteration);
                    entry.setExpires(new Date(rset.getTimestamp(1).getTime()));
                    entry.setTimeoutType(timerType);
                    // Only step timeouts carry a pipeline. For other types the pipe stays unset,
                    // and a null column gives a null pipe.
                    if (timerType == Timeout.STEP_TIMEOUT_TYPE.intValue()) {
                        byte[] data = rset.getBytes(2);
                        IData pipeline = null;
                        if (data != null) {
                            pipeline = IDataCodingUtil.binDecode(data);
                        }
                        entry.setPipe(pipeline);
                    }
                }
                break;
            } catch (SQLException sqle) {
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, "ProcessEngine");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                if (attempts + 1 == 2) {
                    /*
                     * If no more retry chances left, throw a ProcessException
                     */
                    throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
                }
                wrapDBException(sqle);
                attempts++;
            } finally {
                disposeProcessEngineConnection(conn, rset);
            }
        }

        return entry;
    }

    /**
     * The caller supplies the connection and must close the returned ResultSet, which is read row
     * by row through getNextEntry. Only entries owned by SERVER_ID are returned, earliest first.
     */
    static public ResultSet getExpiredTimerEntries(Connection conn, long timestamp) {
        PreparedStatement stmt = null;
        ResultSet rset = null;
        int attempts = 0;

        while (attempts < 2) {
            try {
                stmt = getStatementFromProcessEngine(conn,
                        "select INSTANCEID, STEPID, STEPITERATION, EXPIRES, TIMERTYPE, PIPELINE from PRTTIMERENTRY where EXPIRES <= ? AND SERVERID = ? order by EXPIRES asc",
                        "TIMERENTRY_GET_ASC");

                stmt.setTimestamp(1, new Timestamp(timestamp));
                stmt.setString(2, SERVER_ID);

                rset = executeQuery(stmt, "PRTTimerEntry");

                break;
            } catch (SQLException sqle) {

                wrapDBException(sqle);
                attempts++;
            }
        }

        // rset is null if every attempt failed
        return rset;
    }

    /**
     * Returns null at the end of the rows, for a null ResultSet and on any exception, so these
     * three cases cannot be told apart.
     */
    static public TimerEntry getNextEntry(ResultSet rset) {
        TimerEntry entry = null;

        try {
            if (rset != null) {
                if (rset.next()) {
                    entry = new TimerEntry();
                    entry.setProcessId(rset.getString(1).trim());
                    entry.setStepId(rset.getString(2));
                    entry.setStepIter(rset.getInt(3));
                    entry.setExpires(new Date(rset.getTimestamp(4).getTime()));
                    entry.setTimeoutType(rset.getInt(5));
                    if (entry.getTimeoutType() == Timeout.STEP_TIMEOUT_TYPE) {
                        byte[] data = rset.getBytes(6);
                        IData pipeline = null;
                        if (data != null) {
                            pipeline = IDataCodingUtil.binDecode(data);
                        }
                        entry.setPipe(pipeline);
                    }
                    // Look up the model identifier of the entry's process
                    ModelIdentifier modelId = Storage.getModelId(entry.getProcessId());
                    entry.setModelIdentifier(modelId);
                }
            }
        } catch (Exception e) {
            entry = null;
        }

        return entry;
    }

    static public Date getNextExpiry(long timestamp) throws ProcessException, ISRuntimeException {
        Date expiry = null;

        Connection conn = null;
        PreparedStatement stmt = null;
        int rowsToFetch = 1;
        ResultSet rset = null;
        int attempts = 0;

        while (attempts < 2) {
            try {
                conn = connectToProcessEngine();
                if (conn == null) return null;

                stmt = getStatementFromProcessEngine(conn,
                        "select EXPIRES from PRTTIMERENTRY where EXPIRES >= ? AND SERVERID = ? order by EXPIRES asc",
                        "TIMERENTRY_GET_EXPIRES");

                // Only the earliest expiry at or after the timestamp is needed.
                stmt.setMaxRows(rowsToFetch);

                stmt.setTimestamp(1, new Timestamp(timestamp));
                stmt.setString(2, SERVER_ID);

                rset = executeQuery(stmt, "PRTTimerEntry");

                /*
                 * Only pick the 1st expiry time as the next expired entry
                 */
                if (rset.next()) {
                    expiry = new Date(rset.getTimestamp(1).getTime());
                }
                break;
            } catch (SQLException sqle) {
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, "ProcessEngine");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                if (attempts + 1 == 2) {
                    /*
                     * If no more retry chances left, throw a ProcessException
                     */
                    throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
                }
                wrapDBException(sqle);
                attempts++;
            } finally {
                disposeProcessEngineConnection(conn, rset);
            }
        }

        // Null when no connection is available or no timer for this server expires at or after the
        // timestamp.
        return expiry;
    }

    /**
     * This query has no SERVERID filter, so it returns entries of every server. The caller owns
     * the connection and must close the result set.
     */
    static public ResultSet getAllTimerEntries(Connection conn) {
        PreparedStatement stmt = null;
        ResultSet rset = null;
        int attempts = 0;

        while (attempts < 2) {
            try {
                stmt = getStatementFromProcessEngine(conn,
                        "select INSTANCEID, STEPID, STEPITERATION, EXPIRES, TIMERTYPE, PIPELINE from PRTTIMERENTRY order by EXPIRES asc",
                        "TIMERENTRY_GET_ALL");

                rset = executeQuery(stmt, "PRTTimerEntry");

                break;
            } catch (SQLException sqle) {

                wrapDBException(sqle);
                attempts++;
            }
        }

        // rset is null if every attempt failed
        return rset;
    }

    /**
     * Returns an empty list when no connection is available. Entries carry the instance, step,
     * iteration, expiry and model identifier, but no timer type or pipeline.
     */
    static public List getRunningTimerEntries() throws ProcessException, ISRuntimeException {
        TimerEntry entry = null;

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
        int attempts = 0;

        List returnList = new ArrayList();
        while (attempts < 2) {
            try {
                conn = connectToProcessEngine();
                if (conn == null) {
                    return returnList;
                }

                // DISTINCT removes duplicate rows that the join with PRTPROCESS can produce.
                stmt = getStatementFromProcessEngine(conn,
                        "select distinct PRTTIMERENTRY.INSTANCEID, PRTTIMERENTRY.STEPID, PRTTIMERENTRY.STEPITERATION, PRTTIMERENTRY.EXPIRES, PRTPROCESS.MODELID, PRTPROCESS.MODELVERSION from PRTTIMERENTRY, PRTPROCESS where PRTTIMERENTRY.INSTANCEID = PRTPROCESS.INSTANCEID and (PRTPROCESS.STATUS = ? or PRTPROCESS.STATUS = ? or PRTPROCESS.STATUS = ?)",
                        "TIMERENTRY_GET_RUNNING");

                // process status codes of the instances to include
                stmt.setInt(1, 1);
                stmt.setInt(2, 2);
                stmt.setInt(3, 6);

                rset = executeQuery(stmt, "PRTTimerEntry");

                while (rset.next()) {
                    entry = new TimerEntry();
                    entry.setProcessId(rset.getString(1).trim());
                    String stepId = rset.getString(2);
                    // A null STEPID marks a process-level timer and is kept as null.
                    stepId = (stepId != null) ? stepId.trim() : null;
                    entry.setStepId(stepId);
                    entry.setStepIter(rset.getInt(3));
                    entry.setExpires(new Date(rset.getTimestamp(4).getTime()));
                    // MODELID and MODELVERSION are trimmed without a null check, so both columns
                    // must be non-null.
                    String modelId = rset.getString(5).trim();
                    String modelversion = rset.getString(6).trim();
                    entry.setModelIdentifier(new ModelIdentifier(modelId, modelversion));
                    returnList.add(entry);
                }
                break;
            } catch (SQLException sqle) {
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, "ProcessEngine");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                if (attempts + 1 == 2) {
                    throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
                }

                wrapDBException(sqle);
                attempts++;
            } finally {
                disposeProcessEngineConnection(conn, rset);
            }
        }

        return returnList;
    }

    /**
     * Returns the stored iteration, -1 when no matching entry exists, or 0 when stepId is null.
     * The initial 1 is replaced on every normal path.
     */
    static public int getStepItrTimerEntry(String instanceId, String stepId, int timerType) throws ProcessException, ISRuntimeException {

        int stepItr = 1;

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
        int attempts = 0;

        while (attempts < 2) {
            try {
                conn = connectToProcessEngine();

                if (stepId != null) {
                    // The SQL text comes from TIMERENTRY_GET_STEPITR and binds instance, step and
                    // timer type in that order.
                    stmt = getStatementFromProcessEngine(conn, TIMERENTRY_GET_STEPITR, "TIMERENTRY_GET_STEPITR");

                    stmt.setMaxRows(1); // Just to enforce uniqueness
                    stmt.setString(1, instanceId);
                    stmt.setString(2, stepId);
                    stmt.setInt(3, timerType);

                    rset = executeQuery(stmt, "PRTTimerEntry");

                    if (rset.next()) {
                        String strStepItr = rset.getString(1);
                        JL.logGeneral(5, 3, new Object[] {"StorageJDBC.getStepItrTimerEntry StepItr: " + strStepItr});
                        // A non-numeric value throws NumberFormatException. The SQLException
                        // handler does not catch it, but the finally block still releases the
                        // connection.
                        stepItr = Integer.parseInt(strStepItr);
                    } else {
                        stepItr = -1;
                    }
                } else {
                    stepItr = 0;
                }
                break;
            } catch (SQLException sqle) {
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, "ProcessEngine");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                if (attempts + 1 == 2) {
                    /*
                     * If no more retry chances left, throw a ProcessException
                     */
                    JL.logGeneral(5, 3, new Object[] {
                            "StorageJDBC.getStepItrTimerEntry for StepItr reached MAX_DB_RETRIES"});

                    throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
                }
                wrapDBException(sqle);
                attempts++;
            } finally {
                disposeProcessEngineConnection(conn, rset);
            }
        }

        return stepItr;
    }
}
