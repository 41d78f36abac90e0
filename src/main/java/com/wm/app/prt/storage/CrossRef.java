package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cross-references between process instance ids and external keys (correlation IDs). With
 * persistent tracking they are rows of WMPRTXREF (INSTANCEID, EXTERNALID); with volatile tracking
 * they are held by StorageMemory. A correlation ID maps to one instance.
 */
public final class CrossRef {

    /**
     * The field of a received document that carries its correlation ID: the same key the
     * correlation services take the ID under.
     */
    public static final String CORRELATION_FIELD = "ProcessCorrelationID";

    private static final String XREF_SEL_PID = "select INSTANCEID from WMPRTXREF where EXTERNALID = ?";
    private static final String XREF_SEL_CID = "select EXTERNALID from WMPRTXREF where INSTANCEID = ?";
    private static final String XREF_INS = "insert into WMPRTXREF (INSTANCEID, EXTERNALID) values (?, ?)";
    private static final String XREF_UPD_CID = "update WMPRTXREF set INSTANCEID = ? where EXTERNALID = ?";
    private static final String XREF_DEL = "delete from WMPRTXREF where INSTANCEID = ?";

    /**
     * correlation ID -> the monitor that serialises the mapping of that ID, so that two documents
     * with the same ID cannot both find it unmapped. An entry lives as long as the ID may be
     * mapped: unmap, the storage cleaner and StorageMemory remove it. Guarded by its own monitor.
     */
    private static final Map<String, Object> syncvars = new HashMap<String, Object>();

    // Cannot be instantiated
    private CrossRef() {
    }

    private static Object getSyncVar(String cid) {
        synchronized (syncvars) {
            Object var = syncvars.get(cid);
            if (var == null) {
                var = new Object();
                syncvars.put(cid, var);
            }
            return var;
        }
    }

    /**
     * Drops the sync var of a correlation ID whose mapping is gone.
     */
    public static void removeSyncVar(String cid) {
        synchronized (syncvars) {
            syncvars.remove(cid);
        }
    }

    /**
     * Removes every cross-reference of pid, from the database or from memory as the tracking
     * mode says.
     */
    public static void unmap(String pid, boolean volatileTracking) throws ProcessException {
        if (volatileTracking) {
            // also drops the sync vars of the IDs
            StorageMemory.cleanupCorrIDs(Collections.singleton(pid));
            return;
        }
        List<String> cids = query(XREF_SEL_CID, "XREF_SEL_CID", pid);
        update(XREF_DEL, "XREF_DEL", new String[] { pid }, PRTExceptionConstants.EXC_CR_DELFAIL, pid);
        for (String cid : cids) {
            removeSyncVar(cid);
        }
    }

    /**
     * The instance a correlation ID is mapped to in WMPRTXREF, or null.
     */
    public static String lookup(String cid) throws ProcessException {
        List<String> pids = query(XREF_SEL_PID, "XREF_SEL_PID", cid);
        return pids.isEmpty() ? null : pids.get(0);
    }

    /**
     * Maps the correlation ID carried by a received document (its CORRELATION_FIELD) to pid. An
     * ID already mapped to another iteration of the same process moves to pid; one mapped to
     * another process is a duplicate and fails. A document without the field is not correlated,
     * unless fieldRequired is set, when it fails.
     *
     * @param pid              the instance that received the document
     * @param sdef             the receiving step
     * @param docName          the name of the document in the step's pipeline
     * @param docType          the document type
     * @param content          the document
     * @param fieldRequired    whether a document without a correlation ID is an error
     * @param volatileTracking whether the mapping is kept in memory rather than in WMPRTXREF
     */
    public static void correlate(String pid, BaseStep sdef, String docName, String docType, IData content,
            boolean fieldRequired, boolean volatileTracking) throws ProcessException {
        String cid = null;
        if (content != null) {
            IDataCursor cursor = content.getCursor();
            cid = IDataUtil.getString(cursor, CORRELATION_FIELD);
            cursor.destroy();
        }
        if (cid == null || cid.length() == 0) {
            if (fieldRequired) {
                throw new ProcessException(PRTExceptionConstants.EXC_CR_NO_FIELD, CORRELATION_FIELD, docType);
            }
            return;
        }

        synchronized (getSyncVar(cid)) {
            String current;
            if (volatileTracking) {
                current = StorageMemory.getCorrelatedPid(cid);
            } else {
                current = lookup(cid);
            }

            if (pid.equals(current)) {
                return;
            }
            if (current != null && !AuditLogging.getProcessID(current).equals(AuditLogging.getProcessID(pid))) {
                throw new ProcessException(PRTExceptionConstants.EXC_SQ_METANULL);
            }

            if (volatileTracking) {
                StorageMemory.addCorrelation(cid, pid);
            } else if (current == null) {
                update(XREF_INS, "XREF_INS", new String[] { pid, cid }, PRTExceptionConstants.EXC_CR_CONNFAIL);
            } else {
                update(XREF_UPD_CID, "XREF_UPD_CID", new String[] { pid, cid }, PRTExceptionConstants.EXC_CR_CONNFAIL);
            }
        }
        JL.logGeneral(5, 3, new Object[] { "CrossRef: correlation ID " + cid + " of document " + docName
            + " at step " + (sdef == null ? null : sdef.getStepId()) + " mapped to " + pid });
    }

    /**
     * The first column of every row the query finds for value. Two attempts, as in StorageJDBC.
     */
    private static List<String> query(String sql, String handle, String value) throws ProcessException {
        List<String> values = new ArrayList<String>();
        int exc = 0;
        while (exc < 2) {
            Connection conn = null;
            ResultSet set = null;
            try {
                conn = StorageJDBC.connectToProcessEngine();
                PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, sql, handle);
                stmt.setString(1, value);
                set = StorageJDBC.executeQuery(stmt, "WmPRTXref");
                while (set.next()) {
                    String found = set.getString(1);
                    if (found != null) values.add(found.trim());
                }
                return values;
            } catch (SQLException e) {
                failed(conn, e, exc, PRTExceptionConstants.EXC_CR_CONNFAIL);
                values.clear();
                exc++;
            } finally {
                StorageJDBC.disposeProcessEngineConnection(conn, set);
            }
        }
        return values;
    }

    /**
     * Runs an update with the values bound in order and commits it. Two attempts, as in
     * StorageJDBC; the last failure throws failMsgId with failArgs.
     */
    private static void update(String sql, String handle, String[] values, String failMsgId, Object... failArgs)
            throws ProcessException {
        int exc = 0;
        while (exc < 2) {
            Connection conn = null;
            try {
                conn = StorageJDBC.connectToProcessEngine();
                conn.setAutoCommit(false);
                PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, sql, handle);
                for (int i = 0; i < values.length; i++) {
                    stmt.setString(i + 1, values[i]);
                }
                StorageJDBC.executeUpdate(conn, stmt, true, "WmPRTXref", 1);
                return;
            } catch (SQLException e) {
                rollback(conn);
                failed(conn, e, exc, failMsgId, failArgs);
                exc++;
            } finally {
                StorageJDBC.disposeProcessEngineConnection(conn, null);
            }
        }
    }

    /**
     * A lost database drops the connection from the pool and fails at once; the second failure
     * throws; a first one is logged before the retry.
     */
    private static void failed(Connection conn, SQLException e, int exc, String failMsgId, Object... failArgs)
            throws ProcessException {
        if (!StorageJDBC.checkProcessEngineDBStatus(conn)) {
            StorageJDBC.removeConnectionFromPool(conn, "ProcessEngine");
            throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
        }
        if (exc + 1 == 2) {
            throw new ProcessException(e, failMsgId, failArgs);
        }
        StorageJDBC.wrapDBException(e);
    }

    private static void rollback(Connection conn) {
        try {
            if (conn != null) conn.rollback();
        } catch (SQLException e) {
            // the connection is checked and disposed by the caller
        }
    }
}
