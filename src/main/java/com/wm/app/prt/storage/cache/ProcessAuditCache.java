package com.wm.app.prt.storage.cache;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.storage.StorageJDBC;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Writes the audit records to PRA_PROCESS and PRA_PROCESS_STEP through the ProcessAudit pool.
 *
 * The cache is write-through: put stores each record at once and nothing is held here between
 * calls. A record that cannot be written (no connection, database error) is logged and handed to
 * FailedProcessAuditCache, which retries it until it is stored.
 */
public final class ProcessAuditCache {

	/** Reads no row; fails when a table or a column the records are written to is missing. */
	private static final String CHECK_PROCESS =
		"select INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, STATUS, PROCESSKEY, "
		+ "MODELVERSION, USERNAME, AUDITTIMESTAMP from PRA_PROCESS where 1 = 0";

	private static final String CHECK_PROCESS_STEP =
		"select INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, STATUS, SYSTEMTYPE, "
		+ "SUBPROCESS, EXTERNALID, PIPELINEFLAG, PIPELINE, AUDITTIMESTAMP from PRA_PROCESS_STEP where 1 = 0";

	private ProcessAuditCache() {
	}

	/**
	 * Checks at package start that both audit tables can take the records, and logs the error
	 * when they cannot, so a missing table or column shows at start rather than with the first
	 * record. The records are still accepted; those that fail wait in FailedProcessAuditCache.
	 */
	public static void init() {
		Connection conn = null;
		ResultSet rs = null;
		try {
			conn = connect();
			rs = StorageJDBC.executeQuery(
					StorageJDBC.getStatementFromProcessAudit(conn, CHECK_PROCESS, "PRA_PROCESS_CHECK"), "PRA_PROCESS");
			rs.close();
			rs = StorageJDBC.executeQuery(
					StorageJDBC.getStatementFromProcessAudit(conn, CHECK_PROCESS_STEP, "PRA_PROCESS_STEP_CHECK"),
					"PRA_PROCESS_STEP");
		} catch (SQLException | ISRuntimeException e) {
			MessageLogger.exceptionGeneral(512, e);
		} finally {
			StorageJDBC.disposeProcessAuditConnection(conn, rs);
		}
	}

	/**
	 * Stores the record now. On failure the error is logged and the record goes to
	 * FailedProcessAuditCache; the caller is not interrupted.
	 */
	public static void put(ProcessAudit record) {
		Connection conn = null;
		try {
			conn = connect();
			record.write(conn);
		} catch (SQLException | ISRuntimeException e) {
			MessageLogger.exceptionGeneral(512, e);
			FailedProcessAuditCache.add(record);
		} finally {
			StorageJDBC.disposeProcessAuditConnection(conn, null);
		}
	}

	/**
	 * A connection from the ProcessAudit pool; a pool that hands out none is an SQLException.
	 * Failing to reach the pool is an ISRuntimeException.
	 */
	static Connection connect() throws SQLException {
		Connection conn = StorageJDBC.connectToProcessAudit();
		if (conn == null) {
			throw new SQLException("The ProcessAudit pool gave no connection");
		}
		return conn;
	}
}
