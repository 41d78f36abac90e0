package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.prt.HealthCheck;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.FwException;
import com.wm.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * Static helpers for three pooled JDBC aliases: "ProcessEngine", "ProcessAudit" and "ISCoreAudit".
 * Every public method takes a connection from its alias and gives it back before returning.
 */
public class StorageJDBC {
    private static String SERVER_ID;
    public static boolean isPostgres;

    /**
     * Takes the connection out of the pool rather than returning it. The write paths call this
     * when the health probe fails after an SQL error. Any SQLException from the removal is
     * dropped.
     */
    public static void removeConnectionFromPool(Connection conn, String fplAlias) {
        try {
            JDBCConnectionManager.removeConnection(fplAlias, conn);
        } catch (SQLException e) {
            // do nothing
        }

    }

    public static void disposeProcessEngineConnection(Connection conn, ResultSet rs) {
        disposeDBConnection(conn, rs, "ProcessEngine");
    }

    public static void disposeProcessAuditConnection(Connection conn, ResultSet rs) {
        disposeDBConnection(conn, rs, "ProcessAudit");
    }

    public static void disposeISCoreAuditConnection(Connection conn, ResultSet rs) {
        disposeDBConnection(conn, rs, "ISCoreAudit");
    }

    /**
     * Closes only the result set and releases the connection. The statement stays open because
     * getStatement caches it against the connection. A null argument is skipped, so the probes can
     * pass null for a connection their caller still owns.
     */
    private static void disposeDBConnection(Connection conn, ResultSet rs, String fplAlias) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (conn != null) {
                JDBCConnectionManager.releaseConnection(fplAlias, conn);
            }
        } catch (SQLException sqle) {
            //do nothing
        }

    }

    public static PreparedStatement getStatementFromProcessEngine(Connection conn, String sql, String handle) throws SQLException {
        return getStatement(conn, sql, handle, "ProcessEngine");
    }

    public static PreparedStatement getStatementFromProcessAudit(Connection conn, String sql, String handle) throws SQLException {
        return getStatement(conn, sql, handle, "ProcessAudit");
    }

    public static PreparedStatement getStatementFromISCoreAudit(Connection conn, String sql, String handle) throws SQLException {
        return getStatement(conn, sql, handle, "ISCoreAudit");
    }

    /**
     * Prepared statements are cached per alias, handle and connection. Each handle must stay tied
     * to one SQL text, or a later caller gets the statement prepared for other SQL. Settings such
     * as setMaxRows stay on the cached statement across uses.
     */
    public static PreparedStatement getStatement(Connection conn, String sql, String handle, String fplAlias) throws SQLException {
        PreparedStatement stmt = (PreparedStatement) JDBCConnectionManager.getCacheStatement(fplAlias, handle, conn);
        if (stmt == null) {
            stmt = conn.prepareStatement(sql);
            JDBCConnectionManager.addCacheStatement(fplAlias, handle, conn, stmt);
        }
        return stmt;
    }

    /**
     * Returns null when no row matches. A match gives {instanceid, stepid, stepiter, externalstep,
     * auditstatus}, with the two numbers as text, e.g. {"P1", "S2", "3", "1", "I"}.
     */
    public static String[] getPidUUIDXRef(String uuid, ModelIdentifier modelIdentifier) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String[] res = null;
        try {
            conn = connectToProcessEngine();
            stmt = getStatementFromProcessEngine(conn, "SELECT p1.instanceid,p1.stepid,p1.stepiter,p1.externalstep,p1.auditstatus FROM PRTUUIDPIDXREF p1,PRTPROCESS p2 WHERE p1.instanceid = p2.instanceid and p1.modelid = p2.modelid and p1.modelversion = p2.modelversion and p1.uuid = ? and p1.modelid = ? and p1.modelversion = ?", "UUIDXREF_SEL");
            stmt.setMaxRows(1);
            stmt.setString(1, uuid);
            stmt.setString(2, modelIdentifier.getModelId());
            stmt.setString(3, modelIdentifier.getModelVersion());
            rs = executeQuery(stmt, "PRTUUIDPIDXREF");
            if (rs.next()) {
                res = new String[5];
                res[0] = rs.getString(1).trim();
                res[1] = rs.getString(2).trim();
                res[2] = String.valueOf(rs.getInt(3));
                res[3] = String.valueOf(rs.getInt(4));
                res[4] = rs.getString(5).trim();
            }
        } catch (SQLException sqle) {
            throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
        } finally {
            disposeProcessEngineConnection(conn, rs);
        }
        return res;
    }

    /**
     * externalstep is stored as 1 or 0, and a null or empty auditstatus is stored as "I". The
     * commit happens inside executeUpdate (operation code 0).
     */
    public static void putPidUUIDXRef(String uuid, ModelIdentifier modelIdentifier, String pid, String sid, int siter, boolean extstep, String auditstatus) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = connectToProcessEngine();
            conn.setAutoCommit(false);
            stmt = getStatementFromProcessEngine(conn, "insert into PRTUUIDPIDXREF (uuid, modelid, modelversion, instanceid, stepid, stepiter, externalstep, AuditStatus) values (?,?,?,?,?,?,?,?)", "UUIDXREF_INS");
            stmt.setString(1, uuid);
            stmt.setString(2, modelIdentifier.getModelId());
            stmt.setString(3, modelIdentifier.getModelVersion());
            stmt.setString(4, pid);
            stmt.setString(5, sid);
            stmt.setInt(6, siter);
            if (extstep) {
                stmt.setInt(7, 1);
            } else {
                stmt.setInt(7, 0);
            }
            if (auditstatus == null || auditstatus.length() == 0) {
                auditstatus = "I";
            }
            stmt.setString(8, auditstatus);
            executeUpdate(conn, stmt, true, "PRTUUIDPIDXREF", 0);
        } catch (SQLException sqle) {

            // If the engine probe also fails, the connection is dropped from the pool and
            // ISRuntimeException(518) is thrown. Otherwise the SQL error surfaces as a
            // ProcessException.
            if (!checkProcessEngineDBStatus(conn)) {
                removeConnectionFromPool(conn, "ProcessEngine");
                throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
            }
            throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
        } finally {
            disposeProcessEngineConnection(conn, null);
        }
    }

    /**
     * Sets auditstatus to 'C' on every row for this uuid and model. It is timed as operation code
     * 1.
     */
    public static void updatePidUUIDXref(String uuid, ModelIdentifier modelIdentifier) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = connectToProcessEngine();
            conn.setAutoCommit(false);
            stmt = getStatementFromProcessEngine(conn, "UPDATE PRTUUIDPIDXREF SET auditstatus= 'C' WHERE uuid = ? and modelid = ? and modelversion = ?", "UUIDXREF_UPD");
            stmt.setString(1, uuid);
            stmt.setString(2, modelIdentifier.getModelId());
            stmt.setString(3, modelIdentifier.getModelVersion());
            executeUpdate(conn, stmt, true, "PRTUUIDPIDXREF", 1);
        } catch (SQLException sqle) {

            if (!checkProcessEngineDBStatus(conn)) {
                removeConnectionFromPool(conn, "ProcessEngine");
                throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
            }
            throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
        } finally {
            disposeProcessEngineConnection(conn, null);
        }
    }

    /**
     * Makes at most two attempts, each on a fresh connection. A first failure with a healthy
     * database calls wrapDBException and retries. The second failure throws ProcessException.
     */
    public static void updateCustomID(String pid, String customID) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        int exc = 0;
        while (exc < 2) {
            try {
                conn = connectToProcessEngine();
                conn.setAutoCommit(false);
                stmt = getStatementFromProcessEngine(conn, "update PRTPROCESS set CUSTOMID =? where instanceid = ?", "PS_UPD_CUSTID");
                stmt.setString(1, customID);
                stmt.setString(2, pid);
                executeUpdate(conn, stmt, true, "PRTPROCESS", 1);
                break;
            } catch (SQLException sqle) {
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, "ProcessEngine");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                if (exc + 1 == 2) {
                    throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
                }
                wrapDBException(sqle);
                exc++;
            } finally {
                disposeProcessEngineConnection(conn, null);
            }
        }
    }

    /**
     * Returns 1 only when both attempts fail, and all SQL errors are swallowed. When the instance
     * has no rows, MAX yields one SQL NULL row, and getInt turns that into 0. This query calls the
     * statement directly, so it is not timed.
     */
    public static Integer getMaxInstanceIteration(String instanceId) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int exc = 0;
        Integer maxIter = 1;
        while (exc < 2) {
            try {
                conn = connectToProcessAudit();
                stmt = getStatementFromProcessAudit(conn, "select max(INSTANCEITERATION) from PRA_PROCESS where INSTANCEID = ?", "MAX_INST_ITER");
                stmt.setString(1, instanceId);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    maxIter = rs.getInt(1);
                }
                break;
            } catch (SQLException sqle) {
                exc++;
            } finally {
                disposeProcessAuditConnection(conn, rs);
            }
        }
        return maxIter;
    }

    /**
     * Differs from checkProcessAuditDBStatus() by catching every Throwable from getting a
     * connection, so it never throws.
     */
    public static boolean isProcessAuditDBConfigured() {
        Connection conn = null;
        try {
            conn = connectToProcessAudit();
            return conn != null ? checkProcessAuditDBStatus(conn) : false;
        } catch (Throwable t) {
            return false;
        } finally {
            disposeProcessAuditConnection(conn, null);
        }
    }

    public static boolean checkProcessAuditDBStatus() {
        Connection conn = null;
        try {
            conn = connectToProcessAudit();
            return conn != null ? checkProcessAuditDBStatus(conn) : false;
        } finally {
            disposeProcessAuditConnection(conn, null);
        }
    }

    /**
     * Succeeding means the query ran; whether a row with id '1' exists does not matter. Any
     * SQLException reinitialises the whole ProcessAudit pool and returns false. The caller keeps
     * ownership of conn.
     */
    public static boolean checkProcessAuditDBStatus(Connection conn) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean status = false;
        try {
            stmt = getStatementFromProcessAudit(conn, "select INSTANCEID FROM PRA_PROCESS where INSTANCEID='1'", "CHECK_PROCESS_AUDIT_DB");
            stmt.setMaxRows(1);
            rs = executeQuery(stmt, "PRA_Process");
            status = true;
        } catch (SQLException sql) {
            try {
                JDBCConnectionManager.reinitPool("ProcessAudit");
            } catch (SQLException e) {
                // do nothing
            }
        } catch (Exception e) {
            //do nothing
        } finally {
            disposeProcessAuditConnection(null, rs);
        }
        return status;
    }

    public static boolean checkProcessEngineDBStatus() {
        Connection conn = null;
        try {
            conn = connectToProcessEngine();
            return conn != null ? checkProcessEngineDBStatus(conn) : false;
        } finally {
            disposeProcessEngineConnection(conn, null);
        }
    }

    /**
     * Same probe against PRTTIMERENTRY. An SQLException reinitialises the ProcessEngine pool.
     */
    public static boolean checkProcessEngineDBStatus(Connection conn) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean status = false;
        try {
            stmt = getStatementFromProcessEngine(conn, "select INSTANCEID from PRTTIMERENTRY where INSTANCEID='1'", "CHECK_PROCESS_ENGINE_DB");
            stmt.setMaxRows(1);
            rs = executeQuery(stmt, "PRTTimerEntry");
            status = true;
        } catch (SQLException sql) {
            try {
                JDBCConnectionManager.reinitPool("ProcessEngine");
            } catch (SQLException e) {
                // do nothing
            }
        } catch (Exception e) {
            //do nothing
        } finally {
            disposeProcessEngineConnection(null, rs);
        }
        return status;
    }

    /**
     * Returns 0 when no row exists, the query fails, or the level is not an integer ("12" gives
     * 12). HealthCheck is updated only when a non-empty level was read, which includes recording 0
     * when parsing fails.
     */
    public static int getProcessEngineDBVersion() {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String level = "";
        int dbVersion = 0;
        try {
            conn = connectToProcessEngine();
            stmt = getStatementFromProcessEngine(conn, "select COMPONENT_LEVEL from INSTALLED_COMPONENT WHERE COMPONENT_CD='PRE'", "PROCESS_ENGINE_DB_VERSION");
            rs = executeQuery(stmt, "Installed_Component");
            if (rs.next()) {
                level = rs.getString(1);
            }
        } catch (SQLException sql) {
            //do nothing
        } finally {
            disposeProcessEngineConnection(conn, rs);
        }

        // level can be null if the column itself is NULL.
        if (level != null && level.length() > 0) {
            try {
                dbVersion = Integer.parseInt(level);
            } catch (Exception e) {
                //do nothing
            }
            HealthCheck.setProcessEngineDBVersion(dbVersion);
        }
        return dbVersion;
    }

    public static int getProcessAuditDBVersion() {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String level = "";
        int dbVersion = 0;
        try {
            conn = connectToProcessAudit();
            stmt = getStatementFromProcessAudit(conn, "select COMPONENT_LEVEL from INSTALLED_COMPONENT WHERE COMPONENT_CD='PRA'", "PROCESS_AUDIT_DB_VERSION");
            rs = executeQuery(stmt, "Installed_Component");
            if (rs.next()) {
                level = rs.getString(1);
            }
        } catch (SQLException sql) {
            //do nothing
        } finally {
            disposeProcessAuditConnection(conn, rs);
        }

        if (level != null && level.length() > 0) {
            try {
                dbVersion = Integer.parseInt(level);
            } catch (Exception e) {
                //do nothing
            }
            HealthCheck.setProcessAuditDBVersion(dbVersion);
        }
        return dbVersion;
    }

    public static String getServerId() {
        return SERVER_ID;
    }

    /**
     * Commits only when asked. If executeUpdate throws, nothing is committed or timed. The timing
     * is recorded only when performance collection is enabled.
     */
    public static int executeUpdate(Connection conn, PreparedStatement stmt, boolean commit, String table, int operation) throws SQLException {
        Date startDB = null;
        if (PerformanceCollector.isPerfCollectionEnabled()) {
            startDB = new Date();
        }
        int retValue = stmt.executeUpdate();
        if (commit) {
            conn.commit();
        }
        if (PerformanceCollector.isPerfCollectionEnabled()) {
            PerformanceCollector.addDatabaseExecutionTime(table, operation, startDB, new Date());
        }
        return retValue;
    }

    public static ResultSet executeQuery(PreparedStatement stmt, String table) throws SQLException {
        Date startDB = null;
        if (PerformanceCollector.isPerfCollectionEnabled()) {
            startDB = new Date();
        }
        ResultSet retValue = stmt.executeQuery();
        if (PerformanceCollector.isPerfCollectionEnabled()) {
            // Reads are always timed under operation code 2.
            PerformanceCollector.addDatabaseExecutionTime(table, 2, startDB, new Date());
        }
        return retValue;
    }

    /**
     * Returns null if the functional alias is unknown or has no pool alias.
     */
    public static IJDBCConnPoolConfig getPoolConfig(String functionalAlias) throws SQLException {
        IJDBCFunctionConfig functionConfig;
        IJDBCConnPoolConfig poolConfig = null;
        IJDBCConnPoolAdmin poolAdmin = JDBCConnectionManager.getConnPoolAdmin();
        functionConfig = poolAdmin.getFunctionConfig(functionalAlias);
        if (functionConfig == null) {
            return null;
        }
        String poolAlias = null;
        poolAlias = functionConfig.getConnPoolAlias();

        if (StringUtils.neitherNullNorEmpty(poolAlias)) {
            poolConfig = poolAdmin.getConnPoolConfig(poolAlias);
        } else {
            return null;
        }
        return poolConfig;
    }

    public static IJDBCDriverConfig getDriverConfig(IJDBCConnPoolConfig poolConfig) throws SQLException {
        IJDBCDriverConfig driverConfig = null;
        IJDBCConnPoolAdmin poolAdmin = JDBCConnectionManager.getConnPoolAdmin();
        if (poolConfig == null) {
            return null;
        }
        driverConfig = poolAdmin.getDriverConfig(poolConfig.getDriverAlias());
        return driverConfig;
    }

    /**
     * Only ever sets isPostgres to true, based on the ProcessAudit driver class. A missing alias
     * or any other failure is logged and leaves the flag unchanged.
     */
    public static void checkPostgresDB() {
        try {
            IJDBCDriverConfig config = getDriverConfig(getPoolConfig("ProcessAudit"));
            if (config.getDriverClass().equalsIgnoreCase("com.wm.dd.jdbc.postgresql.PostgreSQLDriver"))
                isPostgres = true;
        } catch (Exception excp) {
            JL.logGeneral(5, 2, new Object[] { FwException.stack(excp) });
        }
    }

    public static boolean isPostgresqlDB() {
        return isPostgres;
    }

    /**
     * Runs the truncate once. Returns true on success. Returns false when the truncate fails but
     * the audit probe passes. Throws ISRuntimeException(518) when the probe fails too.
     */
    public static boolean truncateProcessAtRest() throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        int exc = 0;
        if (exc < 2) {
            try {
                conn = connectToProcessAudit();
                // With auto-commit off, the truncate has to be committed explicitly.
                conn.setAutoCommit(false);
                stmt = getStatementFromProcessAudit(conn, "truncate table WMPROCESSATREST", "TRUNC_ATREST");
                stmt.executeUpdate();
                conn.commit();
            } catch (SQLException sqle) {
                if (!checkProcessAuditDBStatus(conn)) {
                    removeConnectionFromPool(conn, "ProcessAudit");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                if (exc + 1 == 2) {
                    throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
                }
                ProcessException pe = new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(pe);
                exc++;
                return false;
            } finally {
                disposeProcessAuditConnection(conn, null);
            }
            return true;
        }
        return true;
    }

}
