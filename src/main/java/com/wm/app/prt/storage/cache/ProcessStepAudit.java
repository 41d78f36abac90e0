package com.wm.app.prt.storage.cache;

import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.data.IData;
import com.wm.util.FwException;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * One step audit record, a row of PRA_PROCESS_STEP. A kept pipeline is stored encoded with
 * IDataBinCoder and PIPELINEFLAG 1, which is the form PipelineUtils reads and rewrites; a record
 * without one has PIPELINEFLAG 0 and a null PIPELINE.
 */
public class ProcessStepAudit extends ProcessAudit {

	private static final String INS_PROCESS_STEP =
		"insert into PRA_PROCESS_STEP (INSTANCEID, INSTANCEITERATION, STEPID, STEPITERATION, STATUS, "
		+ "SYSTEMTYPE, SUBPROCESS, EXTERNALID, PIPELINEFLAG, PIPELINE, AUDITTIMESTAMP) "
		+ "values (?,?,?,?,?,?,?,?,?,?,?)";

	private final Integer system;
	private final String subprocess;
	private final String externalId;
	/** The encoded pipeline, or null when none is kept. */
	private final byte[] pipeline;

	/**
	 * The pipeline is encoded here, so the record keeps it as it is now: later changes (AuditStep
	 * removes the stack it added, the step goes on) do not reach the record. A pipeline that cannot
	 * be encoded is logged and the record is kept without it.
	 *
	 * @param pid process id, without the iteration
	 * @param iteration the instance iteration
	 * @param stepId the step
	 * @param stepIter iteration of the step, or null
	 * @param status step status code (see AuditStatus)
	 * @param system AuditConstants.SYS_IS or SYS_WF
	 * @param subprocess the subprocess the step started, or null
	 * @param pipeline the step pipeline to keep, or null
	 * @param externalId external id set at the step, or null
	 */
	public ProcessStepAudit(String pid, int iteration, String stepId, Integer stepIter, int status,
			Integer system, String subprocess, IData pipeline, String externalId) {
		super(pid, iteration, stepId, stepIter, status, null, null);
		this.system = system;
		this.subprocess = subprocess;
		this.externalId = externalId;
		this.pipeline = encode(pipeline);
	}

	@Override
	void write(Connection conn) throws SQLException {
		PreparedStatement stmt = StorageJDBC.getStatementFromProcessAudit(conn, INS_PROCESS_STEP, "PRA_PROCESS_STEP_INS");
		stmt.setString(1, pid);
		stmt.setInt(2, iteration);
		stmt.setString(3, stepId);
		setInteger(stmt, 4, stepIter);
		stmt.setInt(5, status);
		setInteger(stmt, 6, system);
		stmt.setString(7, subprocess);
		stmt.setString(8, externalId);
		stmt.setInt(9, (pipeline == null) ? 0 : 1);
		if (pipeline == null) {
			stmt.setNull(10, Types.LONGVARBINARY);
		} else {
			stmt.setBytes(10, pipeline);
		}
		stmt.setTimestamp(11, auditTime);
		StorageJDBC.executeUpdate(conn, stmt, false, "PRA_PROCESS_STEP", 0);
	}

	private static byte[] encode(IData pipeline) {
		if (pipeline == null) {
			return null;
		}
		try {
			return new IDataBinCoder().encodeToBytes(pipeline);
		} catch (IOException e) {
			JL.logGeneral(5, 2, new Object[] { FwException.stack(e) });
			return null;
		}
	}
}
