package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The debugger's records in the ProcessEngine database, written for instances that run in debug
 * mode (see DebugController):
 * <ul>
 * <li>PRTDEBUGPROCESS: the last debug status of each instance (combined id) with its start and
 * end times</li>
 * <li>PRTDEBUGSTEP: the last debug status of each step iteration (step id, loop iteration, step
 * iteration) with its times and eligible flag</li>
 * <li>PRTDEBUGELIGIBLE: the steps held for the debugger, each with the encoded
 * wm.prt.dispatch:dispatchStep pipeline that runs it</li>
 * </ul>
 * Times are milliseconds as the engine passes them; 0 means "not given" and keeps the stored
 * time. RECORDTIME is when a row was last written; cleanUpTables deletes by it.
 * <p>
 * Status rows are updated in place and inserted when the update finds none. Writers are
 * serialized on this class so that two threads do not insert the same row; the primary keys
 * reject a second insert that comes from another server.
 */
public class DebugStorageJDBC {

	private static final String POOL = "ProcessEngine";

	private static final String PROC_UPD = "update PRTDEBUGPROCESS set STATUS = ?, "
		+ "STARTTIME = coalesce(nullif(?, 0), STARTTIME), ENDTIME = coalesce(nullif(?, 0), ENDTIME), "
		+ "RECORDTIME = ? where INSTANCEID = ?";
	private static final String PROC_INS = "insert into PRTDEBUGPROCESS "
		+ "(INSTANCEID,STATUS,STARTTIME,ENDTIME,RECORDTIME) values (?,?,?,?,?)";
	private static final String STEP_UPD = "update PRTDEBUGSTEP set ELIGIBLE = ?, STATUS = ?, "
		+ "STARTTIME = coalesce(nullif(?, 0), STARTTIME), ENDTIME = coalesce(nullif(?, 0), ENDTIME), "
		+ "RECORDTIME = ? where INSTANCEID = ? and STEPID = ? and LOOPITERATION = ? and STEPITERATION = ?";
	private static final String STEP_INS = "insert into PRTDEBUGSTEP "
		+ "(INSTANCEID,STEPID,LOOPITERATION,STEPITERATION,ELIGIBLE,STATUS,STARTTIME,ENDTIME,RECORDTIME) "
		+ "values (?,?,?,?,?,?,?,?,?)";
	private static final String STEP_LATEST = "select LOOPITERATION, STEPITERATION from PRTDEBUGSTEP "
		+ "where INSTANCEID = ? and STEPID = ? order by RECORDTIME desc";
	private static final String ELIG_DEL = "delete from PRTDEBUGELIGIBLE "
		+ "where INSTANCEID = ? and STEPID = ? and LOOPITERATION = ? and STEPITERATION = ?";
	private static final String ELIG_INS = "insert into PRTDEBUGELIGIBLE "
		+ "(INSTANCEID,STEPID,LOOPITERATION,STEPITERATION,CONTEXT,RECORDTIME) values (?,?,?,?,?,?)";
	private static final String ELIG_SEL_PID = "select STEPID, LOOPITERATION, STEPITERATION "
		+ "from PRTDEBUGELIGIBLE where INSTANCEID = ?";
	private static final String ELIG_DEL_PID = "delete from PRTDEBUGELIGIBLE where INSTANCEID = ?";
	private static final String ELIG_DEL_SID = "delete from PRTDEBUGELIGIBLE where INSTANCEID = ? and STEPID = ?";
	private static final String STEP_UNHOLD = "update PRTDEBUGSTEP set ELIGIBLE = 0 "
		+ "where INSTANCEID = ? and STEPID = ? and LOOPITERATION = ? and STEPITERATION = ?";
	private static final String STEP_UNHOLD_SID = "update PRTDEBUGSTEP set ELIGIBLE = 0 where INSTANCEID = ? and STEPID = ?";
	private static final String STEP_UNHOLD_PID = "update PRTDEBUGSTEP set ELIGIBLE = 0 where INSTANCEID = ?";
	private static final String CLEAN_PROC = "delete from PRTDEBUGPROCESS where RECORDTIME < ?";
	private static final String CLEAN_STEP = "delete from PRTDEBUGSTEP where RECORDTIME < ?";
	private static final String CLEAN_ELIG = "delete from PRTDEBUGELIGIBLE where RECORDTIME < ?";

	/** Loop and step iteration given to a step whose iteration is not known. */
	private static final String DEFAULT_LOOP_ITERATION = "0";
	private static final String DEFAULT_STEP_ITERATION = "1";

	private DebugStorageJDBC() {
	}

	/**
	 * Deletes every debugger record last written before the given date, from all three tables. A
	 * database failure is thrown as an ISRuntimeException.
	 */
	public static void cleanUpTables(Date date) {
		Timestamp before = new Timestamp(date.getTime());
		Connection conn = null;
		try {
			conn = connect();
			update(conn, CLEAN_ELIG, "DBG_CLEAN_ELIG", "PRTDebugEligible", 3, before);
			update(conn, CLEAN_STEP, "DBG_CLEAN_STEP", "PRTDebugStep", 3, before);
			update(conn, CLEAN_PROC, "DBG_CLEAN_PROC", "PRTDebugProcess", 3, before);
		}
		catch (SQLException e) {
			throw new ISRuntimeException(e);
		}
		finally {
			StorageJDBC.disposeProcessEngineConnection(conn, null);
		}
	}

	/**
	 * Sets the debug status of instance pid, keeping a stored time where 0 is given.
	 */
	public static synchronized void saveProcessStatus(String pid, long startTime, long endTime, int status)
	throws SQLException {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		Connection conn = null;
		try {
			conn = connect();
			int rows = update(conn, PROC_UPD, "DBG_PROC_UPD", "PRTDebugProcess", 1,
				Integer.valueOf(status), Long.valueOf(startTime), Long.valueOf(endTime), now, pid);
			if (rows == 0) {
				update(conn, PROC_INS, "DBG_PROC_INS", "PRTDebugProcess", 0,
					pid, Integer.valueOf(status), Long.valueOf(startTime), Long.valueOf(endTime), now);
			}
		}
		finally {
			StorageJDBC.disposeProcessEngineConnection(conn, null);
		}
	}

	/**
	 * Sets the debug status of one step iteration, keeping a stored time where 0 is given. A null
	 * loop or step iteration counts as "0" or "1", the iterations of a step's first run.
	 */
	public static synchronized void saveStepStatus(String pid, String sid, String loopIteration, String stepIteration,
			boolean eligible, long startTime, long endTime, int status) throws SQLException {
		Connection conn = null;
		try {
			conn = connect();
			saveStepStatus(conn, pid, sid, loopIteration, stepIteration, eligible, startTime, endTime, status);
		}
		finally {
			StorageJDBC.disposeProcessEngineConnection(conn, null);
		}
	}

	/**
	 * Sets the debug status of the step iteration of sid written last; a step with no record yet
	 * gets one for its first iteration.
	 */
	public static synchronized void saveLatestStepStatus(String pid, String sid, boolean eligible, long startTime,
			long endTime, int status) throws SQLException {
		Connection conn = null;
		ResultSet rs = null;
		String loopIteration = DEFAULT_LOOP_ITERATION;
		String stepIteration = DEFAULT_STEP_ITERATION;
		try {
			conn = connect();
			PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, STEP_LATEST, "DBG_STEP_LATEST");
			stmt.setString(1, pid);
			stmt.setString(2, sid);
			rs = StorageJDBC.executeQuery(stmt, "PRTDebugStep");
			if (rs.next()) {
				loopIteration = rs.getString(1);
				stepIteration = rs.getString(2);
			}
			rs.close();
			rs = null;
			saveStepStatus(conn, pid, sid, loopIteration, stepIteration, eligible, startTime, endTime, status);
		}
		finally {
			StorageJDBC.disposeProcessEngineConnection(conn, rs);
		}
	}

	private static void saveStepStatus(Connection conn, String pid, String sid, String loopIteration,
			String stepIteration, boolean eligible, long startTime, long endTime, int status) throws SQLException {
		String loop = (loopIteration == null) ? DEFAULT_LOOP_ITERATION : loopIteration;
		String iter = (stepIteration == null) ? DEFAULT_STEP_ITERATION : stepIteration;
		Integer eligibleFlag = Integer.valueOf(eligible ? 1 : 0);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		int rows = update(conn, STEP_UPD, "DBG_STEP_UPD", "PRTDebugStep", 1,
			eligibleFlag, Integer.valueOf(status), Long.valueOf(startTime), Long.valueOf(endTime), now, pid, sid, loop, iter);
		if (rows == 0) {
			update(conn, STEP_INS, "DBG_STEP_INS", "PRTDebugStep", 0,
				pid, sid, loop, iter, eligibleFlag, Integer.valueOf(status), Long.valueOf(startTime), Long.valueOf(endTime), now);
		}
	}

	/**
	 * Records step iteration (sid, loopIteration, stepIteration) of pid as held for the debugger,
	 * with the encoded dispatchStep pipeline that runs it. A record already there is replaced.
	 */
	public static synchronized void saveEligibleStep(String pid, String sid, String loopIteration, String stepIteration,
			byte[] context) throws SQLException {
		String loop = (loopIteration == null) ? DEFAULT_LOOP_ITERATION : loopIteration;
		String iter = (stepIteration == null) ? DEFAULT_STEP_ITERATION : stepIteration;
		Connection conn = null;
		try {
			conn = connect();
			update(conn, ELIG_DEL, "DBG_ELIG_DEL", "PRTDebugEligible", 3, pid, sid, loop, iter);
			update(conn, ELIG_INS, "DBG_ELIG_INS", "PRTDebugEligible", 0,
				pid, sid, loop, iter, context, new Timestamp(System.currentTimeMillis()));
		}
		finally {
			StorageJDBC.disposeProcessEngineConnection(conn, null);
		}
	}

	/**
	 * Removes the held-step record of one step iteration and clears the ELIGIBLE flag of its
	 * status record. True when there was one, so that of two threads taking the same record only
	 * one gets true.
	 */
	public static boolean removeEligibleStep(String pid, String sid, String loopIteration, String stepIteration)
	throws SQLException {
		String loop = (loopIteration == null) ? DEFAULT_LOOP_ITERATION : loopIteration;
		String iter = (stepIteration == null) ? DEFAULT_STEP_ITERATION : stepIteration;
		Connection conn = null;
		try {
			conn = connect();
			boolean held = update(conn, ELIG_DEL, "DBG_ELIG_DEL", "PRTDebugEligible", 3, pid, sid, loop, iter) > 0;
			if (held) {
				update(conn, STEP_UNHOLD, "DBG_STEP_UNHOLD", "PRTDebugStep", 1, pid, sid, loop, iter);
			}
			return held;
		}
		finally {
			StorageJDBC.disposeProcessEngineConnection(conn, null);
		}
	}

	/** Removes the held-step records of every iteration of step sid of pid (ELIGIBLE cleared too). */
	public static void removeEligibleSteps(String pid, String sid) throws SQLException {
		Connection conn = null;
		try {
			conn = connect();
			update(conn, ELIG_DEL_SID, "DBG_ELIG_DEL_SID", "PRTDebugEligible", 3, pid, sid);
			update(conn, STEP_UNHOLD_SID, "DBG_STEP_UNHOLD_SID", "PRTDebugStep", 1, pid, sid);
		}
		finally {
			StorageJDBC.disposeProcessEngineConnection(conn, null);
		}
	}

	/** Removes the held-step records of every step of pid (ELIGIBLE cleared too). */
	public static void removeEligibleSteps(String pid) throws SQLException {
		Connection conn = null;
		try {
			conn = connect();
			update(conn, ELIG_DEL_PID, "DBG_ELIG_DEL_PID", "PRTDebugEligible", 3, pid);
			update(conn, STEP_UNHOLD_PID, "DBG_STEP_UNHOLD_PID", "PRTDebugStep", 1, pid);
		}
		finally {
			StorageJDBC.disposeProcessEngineConnection(conn, null);
		}
	}

	/**
	 * The steps of pid held for the debugger, each as {step id, loop iteration, step iteration}.
	 */
	public static List<String[]> getEligibleSteps(String pid) throws SQLException {
		List<String[]> steps = new ArrayList<String[]>();
		Connection conn = null;
		ResultSet rs = null;
		try {
			conn = connect();
			PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, ELIG_SEL_PID, "DBG_ELIG_SEL_PID");
			stmt.setString(1, pid);
			rs = StorageJDBC.executeQuery(stmt, "PRTDebugEligible");
			while (rs.next()) {
				steps.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3) });
			}
		}
		finally {
			StorageJDBC.disposeProcessEngineConnection(conn, rs);
		}
		return steps;
	}

	private static Connection connect() throws SQLException {
		Connection conn = StorageJDBC.connectToProcessEngine();
		if (conn == null) {
			throw new SQLException("No connection from the " + POOL + " pool");
		}
		return conn;
	}

	/**
	 * Runs one statement of the cache under handle, binding params in order (String, Integer,
	 * Long, Timestamp or byte[]), and returns the row count. Auto-commit is on, so it is committed.
	 */
	private static int update(Connection conn, String sql, String handle, String table, int operation,
			Object... params) throws SQLException {
		PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, sql, handle);
		for (int i = 0; i < params.length; i++) {
			Object param = params[i];
			if (param instanceof Integer) {
				stmt.setInt(i + 1, ((Integer) param).intValue());
			}
			else if (param instanceof Long) {
				stmt.setLong(i + 1, ((Long) param).longValue());
			}
			else if (param instanceof Timestamp) {
				stmt.setTimestamp(i + 1, (Timestamp) param);
			}
			else if (param instanceof byte[]) {
				stmt.setBytes(i + 1, (byte[]) param);
			}
			else {
				stmt.setString(i + 1, (String) param);
			}
		}
		return StorageJDBC.executeUpdate(conn, stmt, false, table, operation);
	}
}
