package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.util.ProcessData;
import com.wm.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Static JDBC access to the PRTPROCESS table. Each operation that opens its own connection
 * disposes it in a finally block and makes at most two attempts per call.
 */
public class StorageJDBC {
	private static String SERVER_ID;

	public static ProcessStatus getStatus(String pid, boolean getLock)
			throws ProcessException, ISRuntimeException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		ProcessStatus stat = new ProcessStatus(pid, 0);
		StorageProcLock lock = null;
		int exc = 0;
		// At most two attempts are made. Lost database connectivity aborts at once with an
		// ISRuntimeException and drops the connection from the pool. A second SQL failure becomes
		// a ProcessException. The finally block disposes the connection before each retry, so the
		// next attempt starts with a new one.
		while (exc < 2) {
			try {
				conn = connectToProcessEngine();
				// The lock is taken on the same connection, before the status is read, and every
				// retry creates a new lock.
				if (getLock) {
					lock = new StorageProcLock(pid, null);
					lock.acquire(conn);
				} 
				stmt = getStatementFromProcessEngine(conn, "select STATUS from PRTPROCESS where INSTANCEID = ?", "PS_GETSTAT");
				stmt.setString(1, pid);
				set = executeQuery(stmt, "PRTProcess");
				// A missing row reads as status 0, the same value the method starts with.
				int status = set.next() ? set.getInt(1) : 0;
				stat = new ProcessStatus(pid, status);
				stat.setLock(lock);
			} catch (SQLException e) {
				if (!checkProcessEngineDBStatus(conn)) {
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				}
				if (exc + 1 == 2)
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				wrapDBException(e);
				exc++;
				continue;
			} finally {
				disposeProcessEngineConnection(conn, set);
			} 
			break;
		} 
		return stat;
	}
	
	public static void releaseStatus(ProcessStatus stat, String modelVersion,
			boolean save) throws ProcessException, ISRuntimeException {
		StorageLock lock = (StorageLock) stat.getLock();
		if (lock != null) {
			// The status is written while the lock is still held, so the update lands before any
			// other holder can take the lock.
			if (save)
				setStatus(stat, modelVersion); 
			// A failing release is ignored and the lock is cleared anyway, so calling this again
			// does nothing.
			try {
				lock.release();
			} catch (ISRuntimeException e) {}
			stat.setLock(null);
		} 
	}

	private static void setStatus(ProcessStatus stat, String modelVersion) throws ProcessException, ISRuntimeException {
		Connection conn = null;
		PreparedStatement stmt = null;
		int exc = 0;
		while (exc < 2) {
			try {
				conn = connectToProcessEngine();
				conn.setAutoCommit(false);
				// A null model version leaves MODELVERSION as stored; CURRENTTIME is stamped in
				// both forms of the update.
				if (modelVersion == null) {
					stmt = getStatementFromProcessEngine(conn, "update PRTPROCESS set STATUS = ?, CURRENTTIME = ? where INSTANCEID = ?", "PS_SETSTAT");
					stmt.setInt(1, stat.getStatus());
					stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
					stmt.setString(3, stat.getPid());
				} else {
					stmt = getStatementFromProcessEngine(conn, "update PRTPROCESS set STATUS = ?, MODELVERSION = ?, CURRENTTIME = ? where INSTANCEID = ?", "PS_SETSTAT_AND_VERSION");
					stmt.setInt(1, stat.getStatus());
					stmt.setString(2, modelVersion);
					stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
					stmt.setString(4, stat.getPid());
				} 
				executeUpdate(conn, stmt, true, "PRTProcess", 1);
			} catch (SQLException e) {
				if (!checkProcessEngineDBStatus(conn)) {
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				} 
				if (exc + 1 == 2)
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				wrapDBException(e);
				exc++;
				continue;
			} finally {
				disposeProcessEngineConnection(conn, null);
			} 
			break;
		} 
	}
	
	public static void createProcessInstance(String pid, ModelIdentifier modelIdentifier, ProcessData stack) throws ProcessException, ISRuntimeException {
		Connection conn = null;
		int exc = 0;
		while (exc < 2) {
			try {
				conn = connectToProcessEngine();
				if (conn == null)
					continue;
				// Autocommit is off and every insert passes commit false, so the process row, the
				// iteration row and the track count become visible together at the commit below,
				// or not at all.
				conn.setAutoCommit(false);
				insertProcessContext(conn, pid, modelIdentifier, stack, false);
				insertNewIter(conn, AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid), false);
				insertTrackCount(conn, pid, 1, false);
				conn.commit();
			} catch (SQLException e) {
				if (!checkProcessEngineDBStatus(conn)) {
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				} 
				if (exc + 1 >= 2)
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				wrapDBException(e);
				exc++;
				continue;
			} finally {
				disposeProcessEngineConnection(conn, null);
			} 
			break;
		} 
	}
	
	public static void createProcessContext(Connection conn, String pid, ModelIdentifier modelIdentifier, ProcessData stack) throws ProcessException, ISRuntimeException {
		int exc = 0;
		// A connection passed in by the caller means the caller owns the transaction, so the row
		// is inserted without a commit and the connection stays open.
		boolean commit = true;
		if (conn != null)
			commit = false; 
		boolean looping = false;
		while (exc < 2) {
			looping = false;
			try {
				if (conn == null) {
					conn = connectToProcessEngine();
					if (commit)
						conn.setAutoCommit(false); 
				} 
				insertProcessContext(conn, pid, modelIdentifier, stack, commit);
			} catch (SQLException e) {
				if (!checkProcessEngineDBStatus(conn)) {
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				} 
				if (exc + 1 == 2)
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				wrapDBException(e);
				exc++;
				looping = true;
				continue;
			} finally {
				// With its own connection, a failed attempt keeps that connection open and the
				// retry reuses it. It is disposed only once the loop ends, either by success or by
				// a thrown exception; a caller's connection is never disposed here.
				if (commit && !looping)
					disposeProcessEngineConnection(conn, null); 
			} 
			break;
		} 
	}
	
	private static void insertProcessContext(Connection conn, String pid, ModelIdentifier modelIdentifier, ProcessData stack, boolean commit) throws SQLException {
		PreparedStatement stmt = getStatementFromProcessEngine(conn, "insert into PRTPROCESS (INSTANCEID,STATUS,MODELID,MODELVERSION,PARENTINSTANCEIDSTACK,PARENTMODELID,PARENTMODELVERSION,PARENTSTEPIDSTACK,PARENTSTEPTYPE,REQUIREDDOCS,SERVERID,CURRENTTIME,CREATETIME,SUBPROCESSINDEX,SUBPROCESSSTEPITERSTACK,SUBPROCESSLOOPITERSTACK,NEEDSREPLY,RETRYCOUNT,ROOTINSTANCEID,PARENTINSTANCEID,PARENTSTEPID,ISDEBUG,INSTANCETYPE,EXTERNALID) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", "PS_ADD");
		stmt.setString(1, pid);
		// Every new instance starts with STATUS 1.
		stmt.setInt(2, 1);
		stmt.setString(3, modelIdentifier.getModelId());
		stmt.setString(4, modelIdentifier.getModelVersion());
		if (stack == null) {
			// The second argument is a java.sql.Types code: 1 is CHAR, 12 is VARCHAR, 4 is
			// INTEGER.
			stmt.setNull(5, 1);
			stmt.setNull(6, 12);
			stmt.setNull(7, 12);
			stmt.setNull(8, 1);
			stmt.setNull(9, 4);
			stmt.setNull(10, 12);
			stmt.setNull(14, 4);
			stmt.setNull(15, 12);
			stmt.setNull(16, 12);
			stmt.setNull(17, 4);
			stmt.setNull(18, 4);
			stmt.setNull(19, 12);
			stmt.setNull(20, 12);
			stmt.setNull(21, 12);
			stmt.setNull(22, 4);
			// INSTANCETYPE is stored as 0 rather than NULL when there is no process data, as
			// setProcessStack does too.
			stmt.setInt(23, 0);
			stmt.setNull(24, 12);
		} else {
			ModelIdentifier parentModelIdentifier = stack.getParentModelId();
			String parentModelId = null;
			String parentModelVersion = null;
			if (parentModelIdentifier != null) {
				parentModelId = parentModelIdentifier.getModelId();
				parentModelVersion = parentModelIdentifier.getModelVersion();
			} 
			// Arrays are stored joined by spaces and split on spaces in getProcessStack, so
			// {"a","b"} is stored as "a b" and an element containing a space would not come back
			// the same.
			stmt.setString(5, StringUtils.stringArrayToString(stack.getParentInstanceStack(), ' '));
			stmt.setString(6, parentModelId);
			stmt.setString(7, parentModelVersion);
			stmt.setString(8, StringUtils.stringArrayToString(stack.getParentStepStack(), ' '));
			stmt.setInt(9, stack.getParentStepType());
			stmt.setString(10, StringUtils.stringArrayToString(stack.getRequiredDocs(), ' '));
			stmt.setInt(14, stack.getSubprocessIndex());
			stmt.setString(15, StringUtils.integerArrayToString(stack.getSubprocessStepIterStack(), ' '));
			stmt.setString(16, StringUtils.integerArrayToString(stack.getSubprocessLoopIterStack(), ' '));
			int needsReply = stack.isNeedsReply() ? 1 : 0;
			stmt.setInt(17, needsReply);
			stmt.setInt(18, stack.getRetryCount());
			stmt.setString(19, stack.getRootInstance());
			stmt.setString(20, stack.getParentInstance());
			stmt.setString(21, stack.getParentStep());
			int isDebug = stack.isDebug() ? 1 : 0;
			stmt.setInt(22, isDebug);
			stmt.setInt(23, stack.getInstanceType());
			stmt.setString(24, stack.getExternalId());
		}
		// Parameters 11 to 13 are common to both branches and are set after them.
		stmt.setString(11, SERVER_ID);
		stmt.setTimestamp(12, new Timestamp(System.currentTimeMillis()));
		// without process data the instance is created now
		stmt.setTimestamp(13, new Timestamp(stack != null ? stack.getCreateTime().getTime() : System.currentTimeMillis()));
		executeUpdate(conn, stmt, commit, "PRTProcess", 0);
	}
	
	public static ModelIdentifier getModelId(String pid) throws ProcessException, ISRuntimeException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		ModelIdentifier modelIdentifier = null;
		int exc = 0;
		while (exc < 2) {
			try {
				conn = connectToProcessEngine();
				stmt = getStatementFromProcessEngine(conn, "select MODELID,MODELVERSION from PRTPROCESS where INSTANCEID = ?", "PS_GETMID");
				stmt.setString(1, pid);
				set = executeQuery(stmt, "PRTProcess");
				if (set.next()) {
					// Both columns are trimmed before the identifier is cached in StorageMemory;
					// with no row the result is null and nothing is cached.
					modelIdentifier = new ModelIdentifier(set.getString(1).trim(), set.getString(2).trim());
					StorageMemory.addMidByPid(pid, modelIdentifier);
				} 
			} catch (SQLException e) {
				if (!checkProcessEngineDBStatus(conn)) {
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				} 
				if (exc + 1 == 2)
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				wrapDBException(e);
				exc++;
				continue;
			} finally {
				disposeProcessEngineConnection(conn, set);
			} 
			break;
		} 
		return modelIdentifier;
	}

	/**
	 * Runs on the caller's connection, and a retry reuses that same connection.
	 */
	public static ModelIdentifier getModelId(String pid,Connection conn) throws ProcessException, ISRuntimeException {
		PreparedStatement stmt = null;
		ResultSet set = null;
		ModelIdentifier modelIdentifier = null;
		int exc = 0;
		while (exc < 2) {
			try {
				stmt = getStatementFromProcessEngine(conn, "select MODELID,MODELVERSION from PRTPROCESS where INSTANCEID = ?", "PS_GETMID");
				stmt.setString(1, pid);
				set = executeQuery(stmt, "PRTProcess");
				if (set.next()) {
					modelIdentifier = new ModelIdentifier(set.getString(1).trim(), set.getString(2).trim());
					StorageMemory.addMidByPid(pid, modelIdentifier);
				} 
			} catch (SQLException e) {
				if (!checkProcessEngineDBStatus(conn)) {
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				} 
				if (exc + 1 == 2)
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				wrapDBException(e);
				exc++;
				continue;
			} finally {
				// the connection belongs to the caller, only the result set is closed here
				try {
					if (set != null)
						set.close();
				} catch (SQLException e) {}
			} 
			break;
		} 
		return modelIdentifier;
	}
	
	public static ProcessData getProcessStack(String pid) throws ProcessException, ISRuntimeException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		ProcessData stack = null;
		int exc = 0;
		while (exc < 2) {
			try {
				conn = connectToProcessEngine();
				stmt = getStatementFromProcessEngine(conn, "select PARENTINSTANCEIDSTACK,PARENTMODELID,PARENTMODELVERSION,PARENTSTEPIDSTACK,PARENTSTEPTYPE,REQUIREDDOCS,CREATETIME,SUBPROCESSINDEX,SUBPROCESSSTEPITERSTACK,SUBPROCESSLOOPITERSTACK,NEEDSREPLY,RETRYCOUNT,ROOTINSTANCEID,ISDEBUG,INSTANCETYPE,EXTERNALID,CUSTOMID from PRTPROCESS where INSTANCEID = ?", "PS_GETSTACK");
				stmt.setString(1, pid);
				set = executeQuery(stmt, "PRTProcess");
				// With no row the result is null. CREATETIME must not be NULL here, and only flag
				// values equal to 1 become true.
				if (set.next()) {
					String parentInstanceIdStack = set.getString(1);
					String parentModelId = set.getString(2);
					String parentModelVersion = set.getString(3);
					String parentStepIdStack = set.getString(4);
					int parentStepType = set.getInt(5);
					String requiredDocs = set.getString(6);
					Date createTime = new Date(set.getTimestamp(7).getTime());
					int subprocessIndex = set.getInt(8);
					String subprocessStepIterStack = set.getString(9);
					String subprocessLoopIterStack = set.getString(10);
					int needsReply = set.getInt(11);
					int retryCount = set.getInt(12);
					String rootInstanceId = StringUtils.trim(set.getString(13));
					int isDebug = set.getInt(14);
					int instanceType = set.getInt(15);
					String externalId = set.getString(16);
					String customID = set.getString(17);
					// PARENTINSTANCEID and PARENTSTEPID are not read back, and CUSTOMID is read
					// here but never written by this class.
					stack = new ProcessData(rootInstanceId, StringUtils.stringArrayFromString(parentInstanceIdStack, ' '), new ModelIdentifier(parentModelId, parentModelVersion), StringUtils.stringArrayFromString(parentStepIdStack, ' '), parentStepType, StringUtils.stringArrayFromString(requiredDocs, ' '), subprocessIndex, (needsReply == 1), StringUtils.integerArrayFromString(subprocessStepIterStack, ' '), StringUtils.integerArrayFromString(subprocessLoopIterStack, ' '), retryCount, createTime, (isDebug == 1));
					stack.setInstanceType(instanceType);
					stack.setExternalId(externalId);
					stack.setCustomID(customID);
				} 
			} catch (SQLException e) {
				if (!checkProcessEngineDBStatus(conn)) {
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				} 
				if (exc + 1 == 2)
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				wrapDBException(e);
				exc++;
				continue;
			} finally {
				disposeProcessEngineConnection(conn, set);
			} 
			break;
		} 
		return stack;
	}
	
	public static void setProcessStack(String pid, ProcessData stack) throws ProcessException, ISRuntimeException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		int exc = 0;
		while (exc < 2) {
			try {
				conn = connectToProcessEngine();
				conn.setAutoCommit(false);
				stmt = getStatementFromProcessEngine(conn, "update PRTPROCESS set PARENTINSTANCEIDSTACK =?, PARENTMODELID =?, PARENTMODELVERSION =?, PARENTSTEPIDSTACK =?, PARENTSTEPTYPE =?, REQUIREDDOCS =?, SUBPROCESSINDEX =?, SUBPROCESSSTEPITERSTACK =?, SUBPROCESSLOOPITERSTACK =?, NEEDSREPLY =?, ROOTINSTANCEID =?, PARENTINSTANCEID =?, PARENTSTEPID =?, INSTANCETYPE =?, EXTERNALID =? where INSTANCEID =?", "PS_SETSTACK");
				// A null stack clears the stored process data and resets INSTANCETYPE to 0.
				// RETRYCOUNT, ISDEBUG, CREATETIME and CUSTOMID are left untouched by this update.
				if (stack == null) {
					stmt.setNull(1, 1);
					stmt.setNull(2, 12);
					stmt.setNull(3, 12);
					stmt.setNull(4, 1);
					stmt.setNull(5, 4);
					stmt.setNull(6, 12);
					stmt.setNull(7, 4);
					stmt.setNull(8, 12);
					stmt.setNull(9, 12);
					stmt.setNull(10, 4);
					stmt.setNull(11, 12);
					stmt.setNull(12, 12);
					stmt.setNull(13, 12);
					stmt.setInt(14, 0);
					stmt.setNull(15, 12);
				} else {
					ModelIdentifier parentModelIdentifier = stack.getParentModelId();
					String parentModelId = null;
					String parentModelVersion = null;
					if (parentModelIdentifier != null) {
						parentModelId = parentModelIdentifier.getModelId();
						parentModelVersion = parentModelIdentifier.getModelVersion();
					} 
					int needsReply = stack.isNeedsReply() ? 1 : 0;
					stmt.setString(1, StringUtils.stringArrayToString(stack.getParentInstanceStack(), ' '));
					stmt.setString(2, parentModelId);
					stmt.setString(3, parentModelVersion);
					stmt.setString(4, StringUtils.stringArrayToString(stack.getParentStepStack(), ' '));
					stmt.setInt(5, stack.getParentStepType());
					stmt.setString(6, StringUtils.stringArrayToString(stack.getRequiredDocs(), ' '));
					stmt.setInt(7, stack.getSubprocessIndex());
					stmt.setString(8, StringUtils.integerArrayToString(stack.getSubprocessStepIterStack(), ' '));
					stmt.setString(9, StringUtils.integerArrayToString(stack.getSubprocessLoopIterStack(), ' '));
					stmt.setInt(10, needsReply);
					stmt.setString(11, stack.getRootInstance());
					stmt.setString(12, stack.getParentInstance());
					stmt.setString(13, stack.getParentStep());
					stmt.setInt(14, stack.getInstanceType());
					stmt.setString(15, stack.getExternalId());
				} 
				stmt.setString(16, pid);
				executeUpdate(conn, stmt, true, "PRTProcess", 1);
			} catch (SQLException e) {
				if (!checkProcessEngineDBStatus(conn)) {
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				} 
				if (exc + 1 == 2)
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				wrapDBException(e);
				exc++;
				continue;
			} finally {
				disposeProcessEngineConnection(conn, set);
			} 
			break;
		} 
	}
}
