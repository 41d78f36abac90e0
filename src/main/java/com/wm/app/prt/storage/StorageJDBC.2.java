package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.PRTExceptionConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

// Methods that read and change process model definitions, enablement, tracking, instance logging
// and quality-of-service settings in the ProcessAudit database. The members below are declared
// elsewhere in the class and are used by the code here:
//   public static Connection connectToProcessAudit() throws ISRuntimeException
//   public static void wrapDBException(Exception exc)
//   public static void removeConnectionFromPool(Connection conn, String poolName)
//   public static void disposeProcessAuditConnection(Connection conn, ResultSet set)
//   public static PreparedStatement getStatementFromProcessAudit(Connection conn, String sql, String handle) throws SQLException
//   public static boolean checkProcessAuditDBStatus()
//   public static boolean checkProcessAuditDBStatus(Connection conn)
//   public static int executeUpdate(Connection conn, PreparedStatement stmt, boolean commit, String table, int operation) throws SQLException
//   public static ResultSet executeQuery(PreparedStatement stmt, String table) throws SQLException
//   public static boolean isPostgresqlDB()
public class StorageJDBC {

    public static void setModelExists(ModelIdentifier modelIdentifier, boolean exists) throws ProcessException, ISRuntimeException {
        if(exists) {
            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet set = null;
            int attempt = 0;
            if(attempt < 2) {
                try {
                    conn = connectToProcessAudit();
                    stmt = getStatementFromProcessAudit(conn, "select max(DEPLOYMENTVERSION) from WMPROCESSDEFINITION where PROCESSKEY = ? and MODELVERSION = ?", "MDLE_EXISTS_PID");
                    stmt.setString(1, modelIdentifier.getModelId());
                    stmt.setString(2, modelIdentifier.getModelVersion());
                    set = executeQuery(stmt, "WmProcessDefinition");
                }
                catch(SQLException e) {
                    if(!checkProcessAuditDBStatus(conn)) {
                        removeConnectionFromPool(conn, "ProcessAudit");
                        throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                    }
                    if(attempt + 1 == 2) {
                        throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                    }
                    wrapDBException(e);
                    attempt++;
                    return;
                }
                finally {
                    disposeProcessAuditConnection(conn, set);
                }
                return;
            }
        }
    }

    /**
     * The enable side runs first and the disable side last. If both identifiers name the same
     * version, that version ends up disabled. A null identifier on either side skips that side.
     */
    public static void setModelEnabled(ModelIdentifier eModelIdentifier, ModelIdentifier dModelIdentifier) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = connectToProcessAudit();
            conn.setAutoCommit(false);
            if(!eModelIdentifier.isNull()) {
                stmt = getStatementFromProcessAudit(conn, "update WMPROCESSDEFINITION set ENABLED = ? where PROCESSKEY = ? and MODELVERSION = ?", "MDLUPD_PID");
                stmt.setInt(1, 1);
                stmt.setString(2, eModelIdentifier.getModelId());
                stmt.setString(3, eModelIdentifier.getModelVersion());
                int rows = executeUpdate(conn, stmt, true, "WmProcessDefinition", 1);
                // A ProcessException is not an SQLException, so it passes the catch below
                // unchanged. The finally block still releases the connection. Other versions are
                // left untouched when this throws.
                if(rows == 0) {
                    throw new ProcessException(PRTExceptionConstants.EXC_STORE_ERROR_MODEL_ENABLE,
                        eModelIdentifier.getModelId(), eModelIdentifier.getModelVersion(), "execution");
                }
                // Every other version of the same process key is switched off, so after this step
                // at most this version has ENABLED = 1.
                stmt = getStatementFromProcessAudit(conn, "update WMPROCESSDEFINITION set ENABLED = ? where PROCESSKEY = ? and MODELVERSION <> ?", "MDLUPD_PID2");
                stmt.setInt(1, 0);
                stmt.setString(2, eModelIdentifier.getModelId());
                stmt.setString(3, eModelIdentifier.getModelVersion());
                executeUpdate(conn, stmt, true, "WmProcessDefinition", 1);
            }
            if(!dModelIdentifier.isNull()) {
                stmt = getStatementFromProcessAudit(conn, "update WMPROCESSDEFINITION set ENABLED = ? where PROCESSKEY = ? and MODELVERSION = ?", "MDLUPD_PID");
                stmt.setInt(1, 0);
                stmt.setString(2, dModelIdentifier.getModelId());
                stmt.setString(3, dModelIdentifier.getModelVersion());
                int rows = executeUpdate(conn, stmt, true, "WmProcessDefinition", 1);
                if(rows == 0) {
                    throw new ProcessException(PRTExceptionConstants.EXC_STORE_ERROR_MODEL_DISABLE,
                        dModelIdentifier.getModelId(), dModelIdentifier.getModelVersion());
                }
            }
        }
        catch(SQLException e) {
            if(!checkProcessAuditDBStatus(conn)) {
                removeConnectionFromPool(conn, "ProcessAudit");
                throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
            }
            // While the database is reachable, the error is logged before being rethrown as a
            // storage ProcessException.
            MessageLogger.exceptionGeneral(512, e);
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
        }
        finally {
            disposeProcessAuditConnection(conn, null);
        }
    }

    /**
     * This has the same effect as the enable side of setModelEnabled. A null identifier still
     * opens and releases a connection but changes nothing.
     */
    public static void enableProcessForExecution(ModelIdentifier modelIdentifier) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = connectToProcessAudit();
            conn.setAutoCommit(false);
            if(!modelIdentifier.isNull()) {
                stmt = getStatementFromProcessAudit(conn, "update WMPROCESSDEFINITION set ENABLED = ? where PROCESSKEY = ? and MODELVERSION = ?", "MDLUPD_PID");
                stmt.setInt(1, 1);
                stmt.setString(2, modelIdentifier.getModelId());
                stmt.setString(3, modelIdentifier.getModelVersion());
                int rows = executeUpdate(conn, stmt, true, "WmProcessDefinition", 1);
                if(rows == 0) {
                    throw new ProcessException(PRTExceptionConstants.EXC_STORE_ERROR_MODEL_ENABLE,
                        modelIdentifier.getModelId(), modelIdentifier.getModelVersion(), "execution");
                }
                stmt = getStatementFromProcessAudit(conn, "update WMPROCESSDEFINITION set ENABLED = ? where PROCESSKEY = ? and MODELVERSION <> ?", "MDLUPD_PID2");
                stmt.setInt(1, 0);
                stmt.setString(2, modelIdentifier.getModelId());
                stmt.setString(3, modelIdentifier.getModelVersion());
                executeUpdate(conn, stmt, true, "WmProcessDefinition", 1);
            }
        }
        catch(SQLException e) {
            if(!checkProcessAuditDBStatus(conn)) {
                removeConnectionFromPool(conn, "ProcessAudit");
                throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
            }
            MessageLogger.exceptionGeneral(512, e);
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
        }
        finally {
            disposeProcessAuditConnection(conn, null);
        }
    }

    /**
     * Only the named version is switched off. The ENABLED flag of other versions is not touched.
     */
    public static void disableProcessForExecution(ModelIdentifier modelIdentifier) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = connectToProcessAudit();
            conn.setAutoCommit(false);
            if(!modelIdentifier.isNull()) {
                stmt = getStatementFromProcessAudit(conn, "update WMPROCESSDEFINITION set ENABLED = ? where PROCESSKEY = ? and MODELVERSION = ?", "MDLUPD_PID");
                stmt.setInt(1, 0);
                stmt.setString(2, modelIdentifier.getModelId());
                stmt.setString(3, modelIdentifier.getModelVersion());
                int rows = executeUpdate(conn, stmt, true, "WmProcessDefinition", 1);
                if(rows == 0) {
                    throw new ProcessException(PRTExceptionConstants.EXC_STORE_ERROR_MODEL_DISABLE,
                        modelIdentifier.getModelId(), modelIdentifier.getModelVersion(), "execution");
                }
            }
        }
        catch(SQLException e) {
            if(!checkProcessAuditDBStatus(conn)) {
                removeConnectionFromPool(conn, "ProcessAudit");
                throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
            }
            MessageLogger.exceptionGeneral(512, e);
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
        }
        finally {
            disposeProcessAuditConnection(conn, null);
        }
    }

    public static void enableProcessForTracking(ModelIdentifier modelIdentifier) throws ProcessException, ISRuntimeException {
        changeProcessForTracking(modelIdentifier, true);
    }

    public static void disableProcessForTracking(ModelIdentifier modelIdentifier) throws ProcessException, ISRuntimeException {
        changeProcessForTracking(modelIdentifier, false);
    }

    /**
     * This touches only the exact key and version, unlike execution enabling, which also turns off
     * the other versions. A missing row is reported with the "tracking" context.
     */
    private static void changeProcessForTracking(ModelIdentifier modelIdentifier, boolean enable) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = connectToProcessAudit();
            conn.setAutoCommit(false);
            if(!modelIdentifier.isNull()) {
                stmt = getStatementFromProcessAudit(conn, "update WMPROCESSDEFINITION set TRACKINGENABLED = ? where PROCESSKEY = ? and MODELVERSION = ?", "MDL_TRACK_PID");
                if(enable)
                    stmt.setInt(1, 1);
                else
                    stmt.setInt(1, 0);
                stmt.setString(2, modelIdentifier.getModelId());
                stmt.setString(3, modelIdentifier.getModelVersion());
                int rows = executeUpdate(conn, stmt, true, "WmProcessDefinition", 1);
                if(rows == 0) {
                    // The error key follows the requested direction, so a failed disable is
                    // reported as a disable error.
                    String excKey = enable ? PRTExceptionConstants.EXC_STORE_ERROR_MODEL_ENABLE : PRTExceptionConstants.EXC_STORE_ERROR_MODEL_DISABLE;
                    throw new ProcessException(excKey,
                        modelIdentifier.getModelId(), modelIdentifier.getModelVersion(), "tracking");
                }
            }
        }
        catch(SQLException e) {
            if(!checkProcessAuditDBStatus(conn)) {
                removeConnectionFromPool(conn, "ProcessAudit");
                throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
            }
            MessageLogger.exceptionGeneral(512, e);
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
        }
        finally {
            disposeProcessAuditConnection(conn, null);
        }
    }

    /**
     * The setting applies to the process key as a whole, across all model versions.
     */
    public static void enableProcessForInstanceLogging(String modelId) throws ProcessException, ISRuntimeException {
        changeProcessForInstanceLogging(modelId, true);
    }

    public static void disableProcessForInstanceLogging(String modelId) throws ProcessException, ISRuntimeException {
        changeProcessForInstanceLogging(modelId, false);
    }

    /**
     * A null modelId changes nothing. Any other id updates every model version under that process
     * key.
     */
    private static void changeProcessForInstanceLogging(String modelId, boolean enable) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = connectToProcessAudit();
            conn.setAutoCommit(false);
            if(modelId != null) {
                stmt = getStatementFromProcessAudit(conn, "update WMPROCESSDEFINITION set INSTANCELOGGING = ? where PROCESSKEY = ?", "MDL_UPD_LOGGING");
                if(enable)
                    stmt.setInt(1, 1);
                else
                    stmt.setInt(1, 0);
                stmt.setString(2, modelId);
                int rows = executeUpdate(conn, stmt, true, "WmProcessDefinition", 1);
                if(rows == 0) {
                    String excKey = enable ? PRTExceptionConstants.EXC_STORE_ERROR_MODEL_ENABLE : PRTExceptionConstants.EXC_STORE_ERROR_MODEL_DISABLE;
                    // No single version is involved here, so the model version argument is null.
                    throw new ProcessException(excKey, modelId, null, "instanceLogging");
                }
            }
        }
        catch(SQLException e) {
            if(!checkProcessAuditDBStatus(conn)) {
                removeConnectionFromPool(conn, "ProcessAudit");
                throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
            }
            MessageLogger.exceptionGeneral(512, e);
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
        }
        finally {
            disposeProcessAuditConnection(conn, null);
        }
    }

    /**
     * This returns the distinct step ids of the newest deployment of this key and version, and an
     * empty list when none exist. SQL errors become a ProcessException without the database-status
     * check or retry used elsewhere.
     */
    public static List getModelSteps(ModelIdentifier modelIdentifier) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        List steps = new ArrayList();
        try {
            conn = connectToProcessAudit();
            // The key and version are bound twice, once for the outer query and once for the max
            // subquery. GROUP BY STEPID removes duplicate ids.
            stmt = getStatementFromProcessAudit(conn, "select STEPID from WMSTEPDEFINITION where PROCESSKEY = ? and MODELVERSION = ? and DEPLOYMENTVERSION = (select max(DEPLOYMENTVERSION) from WMSTEPDEFINITION WHERE PROCESSKEY = ? and MODELVERSION = ?) GROUP BY STEPID", "MDL_STEPS");
            stmt.setString(1, modelIdentifier.getModelId());
            stmt.setString(2, modelIdentifier.getModelVersion());
            stmt.setString(3, modelIdentifier.getModelId());
            stmt.setString(4, modelIdentifier.getModelVersion());
            set = executeQuery(stmt, "WmStepDefinition");
            while(set.next()) {
                String stepId = set.getString(1);
                steps.add(stepId);
            }
        }
        catch(SQLException e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
        }
        finally {
            disposeProcessAuditConnection(conn, set);
        }
        return steps;
    }

    public static QualityOfService getModelQoS(ModelIdentifier modelIdentifier) throws ProcessException, ISRuntimeException {
        QualityOfService qos = new QualityOfService(modelIdentifier);
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        for(int attempt = 0; attempt < 2; attempt++)
            try {
                conn = connectToProcessAudit();
                // Column positions read below follow this select list, not the group-by list. 1
                // LOGTRANSITIONS, 2 LOGGINGLEVEL, 3 VOLATILETRACKING, 4 VOLATILETRANSITIONS, 5
                // OPTIMIZELOCALLY, 6 ENABLERESUBMISSION, 8 TOOLVERSION, 9 EVENTLOGGINGLEVEL. Rows
                // are sorted newest DEPLOYMENTVERSION first, and only the first row is read.
                stmt = getStatementFromProcessAudit(conn, "select LOGTRANSITIONS, LOGGINGLEVEL, VOLATILETRACKING, VOLATILETRANSITIONS, OPTIMIZELOCALLY, ENABLERESUBMISSION, max(DEPLOYMENTVERSION), TOOLVERSION, EVENTLOGGINGLEVEL FROM WMPROCESSDEFINITION where PROCESSKEY = ? and MODELVERSION = ? group by LOGTRANSITIONS, LOGGINGLEVEL, EVENTLOGGINGLEVEL, VOLATILETRACKING, VOLATILETRANSITIONS, OPTIMIZELOCALLY, ENABLERESUBMISSION, DEPLOYMENTVERSION, TOOLVERSION ORDER BY DEPLOYMENTVERSION DESC", "MDL_QOS_PID");
                stmt.setString(1, modelIdentifier.getModelId());
                stmt.setString(2, modelIdentifier.getModelVersion());
                set = executeQuery(stmt, "WmProcessDefinition");
                if(set.next()) {
                    int toolVersion = set.getInt(8);
                    int loggingLevel = set.getInt(2);
                    int eventLoggingLevel = set.getInt(9);
                    // For a tool version below 4 the row values are ignored, and the whole object
                    // is replaced by the one built from the fragment.
                    if(toolVersion < 4) {
                        qos = Storage.getQoSFromFrag(modelIdentifier);
                    } else {
                        // A logging level of 0 or less leaves log transitions, logging level and
                        // resubmission at the constructor's values.
                        if(loggingLevel > 0) {
                            qos.setLogTransitions(set.getInt(1));
                            qos.setLoggingLevel(loggingLevel);
                            // On PostgreSQL the resubmission column is read as bytes and decoded
                            // with the platform default charset. setModelQoS writes it with the
                            // same charset, so both sides must change together. A null column
                            // leaves the setting untouched.
                            if(isPostgresqlDB()) {
                                byte resubBytes[] = set.getBytes(6);
                                if(resubBytes != null)
                                    qos.setEnableResubmissionString(new String(resubBytes));
                            } else {
                                qos.setEnableResubmissionString(set.getString(6));
                            }
                        }
                        if(eventLoggingLevel > 0)
                            qos.setEventLoggingLevel(eventLoggingLevel);
                        PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
                        // Volatile tracking is honoured only outside a cluster, and only when the
                        // model has no first fragment or that fragment is single-server. Otherwise
                        // it is forced off.
                        if(!Storage.isInCluster && (frag == null || frag.singleServer))
                            qos.setVolatileTracking(set.getInt(3));
                        else
                            qos.setVolatileTracking(false);
                        qos.setVolatileTransitions(set.getInt(4));
                        qos.setOptimizeLocally(set.getInt(5));
                    }
                } else {
                    // No row for this key and version yields defaults rather than an error.
                    qos.setDefaultValues(true);
                }
                // Leaving here after a successful read means a second pass happens only after an
                // SQLException while the database is still reachable.
                break;
            }
            catch(SQLException e) {
                // If the database is unreachable, the connection is evicted from the pool and the
                // call fails at once without a retry.
                if(!checkProcessAuditDBStatus(conn)) {
                    removeConnectionFromPool(conn, "ProcessAudit");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                // The second failure surfaces as a ProcessException. The first is passed to
                // wrapDBException and the loop tries again. The finally block disposes this
                // attempt's connection, so each pass opens a fresh one.
                if(attempt + 1 == 2) {
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                } else {
                    wrapDBException(e);
                }
            }
            finally {
                disposeProcessAuditConnection(conn, set);
            }

        return qos;
    }

    /**
     * Only log transitions, logging level, resubmission and event logging level are written back.
     * The volatile and optimize-locally settings are not. The method returns true only when at
     * least one row was updated.
     */
    public static boolean setModelQoS(ModelIdentifier modelIdentifier, QualityOfService qos) throws ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = connectToProcessAudit();
            conn.setAutoCommit(false);
            stmt = getStatementFromProcessAudit(conn, "update WMPROCESSDEFINITION set LOGTRANSITIONS = ?, LOGGINGLEVEL = ?, ENABLERESUBMISSION = ?, EVENTLOGGINGLEVEL = ? where PROCESSKEY = ? and MODELVERSION = ?", "MDLUPD_QOS_PID");
            stmt.setInt(1, qos.getLogTransitions());
            stmt.setInt(2, qos.getLoggingLevel());
            String resubString = qos.getEnableResubmissionString();
            if(isPostgresqlDB())
                stmt.setBytes(3, resubString.getBytes());
            else
                stmt.setString(3, resubString);
            stmt.setInt(4, qos.getEventLoggingLevel());
            stmt.setString(5, modelIdentifier.getModelId());
            stmt.setString(6, modelIdentifier.getModelVersion());
            int rows = executeUpdate(conn, stmt, true, "WmProcessDefinition", 1);
            if(rows != 0)
                return true;
        }
        catch(SQLException e) {
            if(!checkProcessAuditDBStatus(conn)) {
                removeConnectionFromPool(conn, "ProcessAudit");
                throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
            }
            // While the database is reachable, an SQL error is logged and reported as false
            // instead of being thrown.
            MessageLogger.exceptionGeneral(512, e);
        }
        finally {
            disposeProcessAuditConnection(conn, null);
        }
        return false;
    }
}
