package com.wm.app.prt.storage.cache;

import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.FwException;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * One process-level audit record of an instance iteration, a row of PRA_PROCESS: a status
 * (AuditStatus process code) with the model, and for a user's action the user and the target
 * step. ProcessStepAudit is the step-level record. A record takes its time stamp when it is
 * made, so its place among the instance's records does not depend on when it is written.
 */
public class ProcessAudit {

	private static final String INS_PROCESS =
		"insert into PRA_PROCESS (INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, STATUS, "
		+ "PROCESSKEY, MODELVERSION, USERNAME, AUDITTIMESTAMP) values (?,?,?,?,?,?,?,?,?)";

	private static final String SEL_PROCESS =
		"select INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, STATUS, PROCESSKEY, "
		+ "MODELVERSION, USERNAME, AUDITTIMESTAMP from PRA_PROCESS "
		+ "where INSTANCEID = ? and INSTANCEITERATION = ? order by AUDITTIMESTAMP";

	private static final String SEL_PROCESS_STEP =
		"select INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, STATUS, SYSTEMTYPE, "
		+ "SUBPROCESS, EXTERNALID, PIPELINEFLAG, PIPELINE, AUDITTIMESTAMP from PRA_PROCESS_STEP "
		+ "where INSTANCEID = ? and INSTANCEITERATION = ? order by AUDITTIMESTAMP";

	/** Process id, without the iteration. */
	protected final String pid;
	protected final int iteration;
	protected final String stepId;
	protected final Integer stepIter;
	protected final int status;
	protected final Timestamp auditTime;
	private final String processKey;
	private final String modelVersion;
	private final String userName;

	/**
	 * @param pid process id, without the iteration
	 * @param iteration the instance iteration
	 * @param stepId step the record is about, or null
	 * @param stepIter iteration of that step, or null
	 * @param status AuditStatus process code
	 * @param model the instance's model, or null
	 * @param userName user who caused the record, or null
	 */
	public ProcessAudit(String pid, int iteration, String stepId, Integer stepIter, int status,
			ModelIdentifier model, String userName) {
		this.pid = pid;
		this.iteration = iteration;
		this.stepId = stepId;
		this.stepIter = stepIter;
		this.status = status;
		this.processKey = (model == null) ? null : model.getModelId();
		this.modelVersion = (model == null) ? null : model.getModelVersion();
		this.userName = userName;
		this.auditTime = new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Inserts the record on conn, which is in auto-commit mode as the pool hands it out.
	 */
	void write(Connection conn) throws SQLException {
		PreparedStatement stmt = StorageJDBC.getStatementFromProcessAudit(conn, INS_PROCESS, "PRA_PROCESS_INS");
		stmt.setString(1, pid);
		stmt.setInt(2, iteration);
		stmt.setString(3, stepId);
		setInteger(stmt, 4, stepIter);
		stmt.setInt(5, status);
		stmt.setString(6, processKey);
		stmt.setString(7, modelVersion);
		stmt.setString(8, userName);
		stmt.setTimestamp(9, auditTime);
		StorageJDBC.executeUpdate(conn, stmt, false, "PRA_PROCESS", 0);
	}

	/**
	 * The audit records of one instance iteration, oldest first: its PRA_PROCESS rows (keys
	 * instanceId, instanceIteration, stepId, stepIteration, status, processKey, modelVersion,
	 * userName, auditTimestamp), then its PRA_PROCESS_STEP rows (instanceId, instanceIteration,
	 * stepId, stepIteration, status, system, subprocess, externalId, auditTimestamp, and pipeline,
	 * the decoded step pipeline, when one was kept). So the first row, when there is one, names
	 * the model. Returns null when the iteration has no process record, and when the database
	 * cannot be read (the error is logged).
	 *
	 * @param pid process id, without the iteration
	 * @param iteration the instance iteration
	 */
	public static IData[] readFromDatabase(String pid, Integer iteration) {
		Connection conn = null;
		ResultSet rs = null;
		List<IData> rows = new ArrayList<IData>();
		try {
			conn = StorageJDBC.connectToProcessAudit();
			PreparedStatement stmt = StorageJDBC.getStatementFromProcessAudit(conn, SEL_PROCESS, "PRA_PROCESS_SEL");
			stmt.setString(1, pid);
			stmt.setInt(2, iteration.intValue());
			rs = StorageJDBC.executeQuery(stmt, "PRA_PROCESS");
			while (rs.next()) {
				rows.add(IDataFactory.create(new Object[][] {
						{ "instanceId", rs.getString(1) },
						{ "instanceIteration", getInteger(rs, 2) },
						{ "stepId", rs.getString(3) },
						{ "stepIteration", getInteger(rs, 4) },
						{ "status", getInteger(rs, 5) },
						{ "processKey", rs.getString(6) },
						{ "modelVersion", rs.getString(7) },
						{ "userName", rs.getString(8) },
						{ "auditTimestamp", rs.getTimestamp(9) } }));
			}
			rs.close();
			if (rows.isEmpty()) {
				return null;
			}

			stmt = StorageJDBC.getStatementFromProcessAudit(conn, SEL_PROCESS_STEP, "PRA_PROCESS_STEP_SEL");
			stmt.setString(1, pid);
			stmt.setInt(2, iteration.intValue());
			rs = StorageJDBC.executeQuery(stmt, "PRA_PROCESS_STEP");
			while (rs.next()) {
				IData row = IDataFactory.create(new Object[][] {
						{ "instanceId", rs.getString(1) },
						{ "instanceIteration", getInteger(rs, 2) },
						{ "stepId", rs.getString(3) },
						{ "stepIteration", getInteger(rs, 4) },
						{ "status", getInteger(rs, 5) },
						{ "system", getInteger(rs, 6) },
						{ "subprocess", rs.getString(7) },
						{ "externalId", rs.getString(8) },
						{ "auditTimestamp", rs.getTimestamp(11) } });
				byte[] pipeline = rs.getBytes(10);
				if (rs.getInt(9) == 1 && pipeline != null) {
					try {
						IData pipe = new IDataBinCoder().decodeFromBytes(pipeline);
						IDataCursor cursor = row.getCursor();
						IDataUtil.put(cursor, "pipeline", pipe);
						cursor.destroy();
					} catch (IOException e) {
						// The row is returned without its pipeline.
						JL.logGeneral(5, 2, new Object[] { FwException.stack(e) });
					}
				}
				rows.add(row);
			}
		} catch (SQLException e) {
			MessageLogger.exceptionGeneral(512, e);
			return null;
		} finally {
			StorageJDBC.disposeProcessAuditConnection(conn, rs);
		}
		return rows.toArray(new IData[rows.size()]);
	}

	/**
	 * Binds a nullable integer.
	 */
	static void setInteger(PreparedStatement stmt, int index, Integer value) throws SQLException {
		if (value == null) {
			stmt.setNull(index, Types.INTEGER);
		} else {
			stmt.setInt(index, value.intValue());
		}
	}

	private static Integer getInteger(ResultSet rs, int index) throws SQLException {
		int value = rs.getInt(index);
		return rs.wasNull() ? null : Integer.valueOf(value);
	}
}
