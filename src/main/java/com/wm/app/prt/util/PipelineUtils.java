/*
 * Reads and rewrites fields inside stored business pipelines. These are binary-coded IData held in
 * PRA_PROCESS_STEP through the process audit connection, and serialized Event objects whose event
 * data sits in PRTSTEPQUEUE through the process engine connection. The get methods decode each
 * matching row, look up each requested field path and return the hits as IData records. The set
 * methods decode a row, change it through findAndUpdateValueInPipeline, re-encode it and write it
 * back. Outcomes go to MERGEPROGRESS, either at once through logStepPipe and logStepEvent or
 * queued through the batch variants and run with the updates. The NOMATCH sentinel, compareValues
 * and the decode and encode helpers serve every path.
 */
package com.wm.app.prt.util;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.FwException;
import com.wm.util.IsUtils;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * PipelineUtils class supports services to access and update business pipeline.
 */
public class PipelineUtils {
	/**
	 * Cause texts written to the CAUSE column of MERGEPROGRESS. A null cause marks a successful
	 * entry and gives OPERATIONSTATUS 0, while any of these gives 1.
	 */
	private static String DECODING_ERROR = "ERROR DECODING PIPELINE";
	private static String ENCODING_ERROR = "ERROR ENCODING PIPELINE";
	private static String MISMATCH = "VALUE MISMATCH";
	private static String KEY_MISSING = "KEY NOT FOUND";
	
	/**
	 * Selects every flagged pipeline row of one step in an instance, across all instance
	 * iterations, step iterations and statuses. Columns 2 to 4 supply the rest of the key that
	 * SET_STEP_PIPE needs to write a row back.
	 */
	public static final String GET_STEP_PIPES =
		"select PIPELINE, INSTANCEITERATION, STEPITERATION, STATUS FROM PRA_PROCESS_STEP "
		+"where INSTANCEID = ? AND STEPID = ? AND PIPELINEFLAG = 1";
	
	/**
	 * Parameter order is pipeline, instance ID, instance iteration, step ID, step iteration,
	 * status. This differs from GET_STEP_PIPE, so setters must follow this order and not the
	 * query's.
	 */
	public static final String SET_STEP_PIPE =
		"update PRA_PROCESS_STEP set PIPELINE = ? "
		+"where INSTANCEID = ? AND INSTANCEITERATION = ? AND STEPID = ? AND STEPITERATION = ? AND STATUS = ? AND PIPELINEFLAG = 1";
				
    /**
     * Fetches one step row by its full key, in the order instance ID, step ID, instance iteration,
     * step iteration, status.
     */
    public static final String GET_STEP_PIPE = 
        "select PIPELINE FROM PRA_PROCESS_STEP "
        + "where INSTANCEID = ? AND STEPID = ? AND INSTANCEITERATION = ? AND STEPITERATION = ? AND STATUS = ? AND PIPELINEFLAG = 1";
        		
	/**
	 * INSTANCEID is matched with LIKE, and callers append "%", so rows stored under the instance
	 * ID plus any iteration suffix all match.
	 */
	public static final String GET_STEP_EVENTS = 
		"select EVENTDATA, INSTANCEID, POS, EVENTTYPE, SUBPROCESSINDEX, SUBPROCESSSTEPITER, SUBPROCESSMODELID "
		+ "FROM PRTSTEPQUEUE "
		+ "where INSTANCEID LIKE ? AND STEPID = ?";

	/**
	 * Each sub-process condition also accepts a NULL column, so a row without sub-process data is
	 * found whatever is bound to parameters 5 to 7, including SQL NULL.
	 */
	public static final String GET_STEP_EVENT = 
        "select EVENTDATA  FROM PRTSTEPQUEUE "
        + "where INSTANCEID = ? AND STEPID = ? AND POS = ? AND EVENTTYPE = ? "
        + "AND (SUBPROCESSINDEX = ? OR SUBPROCESSINDEX is null) AND (SUBPROCESSSTEPITER = ? OR SUBPROCESSSTEPITER is null) "
        + "AND (SUBPROCESSMODELID = ? OR SUBPROCESSMODELID is null)";

	/**
	 * Uses the same key clause as GET_STEP_EVENT, but the new event bytes are bound first, so
	 * every key parameter shifts up by one.
	 */
	public static final String SET_STEP_EVENT =
		"update PRTSTEPQUEUE set EVENTDATA = ?  "
		+"where INSTANCEID = ? AND STEPID = ? AND POS = ? AND EVENTTYPE = ? "
		+ "AND (SUBPROCESSINDEX = ? OR SUBPROCESSINDEX is null) AND (SUBPROCESSSTEPITER = ? OR SUBPROCESSSTEPITER is null) "
		+ "AND (SUBPROCESSMODELID = ? OR SUBPROCESSMODELID is null)";
		
	/**
	 * Audit row for a PRA_PROCESS_STEP lookup or change, with 13 parameters bound in the same
	 * order by logStepPipe and logStepPipeBatch.
	 */
	public static final String INS_STEPPIPE_LOG =
		"insert into MERGEPROGRESS " + "(INSTANCEID," + "INSTANCEITERATION" + ","
		+ "STEPID," + "STEPITERATION" + "," + "STATUS," + "PIPELINEKEY,"
		+ "OLDVALUE," + "CAUSE," + "TABLENAME," + "OPERATION," + "OPERATIONSTATUS," 
		+ "INSERTTIMESTAMP,"+"TRACKID)"
		+ " values (?,?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * Audit row for a PRTSTEPQUEUE lookup or change, with 16 parameters bound in the same order by
	 * logStepEvent and logStepEventBatch.
	 */
	public static final String INS_STEPEVENT_LOG =
		"insert into MERGEPROGRESS " + "(INSTANCEID," + "INSTANCEITERATION" + ","
		+ "STEPID," + "POS" + "," + "EVENTTYPE," + "SUBPROCESSINDEX,"
		+ "SUBPROCESSSTEPITER," + "SUBPROCESSMODELID," + "PIPELINEKEY,"
		+ "OLDVALUE," + "CAUSE," + "TABLENAME," + "OPERATION," + "OPERATIONSTATUS,"
		+ "INSERTTIMESTAMP,"+"TRACKID)"
		+ " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * Sets one pipeline field per entry of stepPipeParams, where each entry names its own step row
	 * by ProcessIteration, StepID, StepIteration and Status. Each row is read, changed and written
	 * with its own executeUpdate, and each outcome is logged at once through logStepPipe on a
	 * separate connection. The result is true only when every entry found its row, which also
	 * means an empty array returns false.
	 */
	public static boolean setPipelineObjectInProcessStep(String instanceId, IData[] stepPipeParams)
			throws SQLException, IOException, NumberFormatException, ServiceException {
		Connection conn = null;
		PreparedStatement stmt_get = null;
		PreparedStatement stmt_update = null;
		ResultSet set = null;

		boolean success = true;
		boolean rowFound = false;
		try {
			conn = StorageJDBC.connectToProcessAudit();
			for (IData input : stepPipeParams) {
				// Numeric parameters arrive as strings. A non-numeric one throws
				// NumberFormatException and ends the loop, and updates already executed for
				// earlier entries are not undone here.
				Integer instanceIter = Integer.valueOf(ServiceUtils.getRequiredParam(input, "ProcessIteration"));
				String stepId = ServiceUtils.getRequiredParam(input, "StepID");
				Integer stepIter = Integer.valueOf(ServiceUtils.getRequiredParam(input, "StepIteration"));
				Integer status = Integer.valueOf(ServiceUtils.getRequiredParam(input, "Status"));
				String fieldPath = ServiceUtils.getRequiredParam(input, "PipelineKey");
				Object newValue = ServiceUtils.getRequiredObject(input, "NewValue");
				long trackId = ServiceUtils.getRequiredLong(input, "TrackId");
				
				stmt_get = StorageJDBC.getStatementFromProcessAudit(conn,
							GET_STEP_PIPE, "GET_STEP_PIPE");
				stmt_get.setString(1, instanceId);
				stmt_get.setString(2, stepId);
				stmt_get.setInt(3, instanceIter.intValue());
				stmt_get.setInt(4, stepIter.intValue());
				stmt_get.setInt(5, status.intValue());
				set = stmt_get.executeQuery();
				// A missing row only clears success and writes no audit entry.
				if (set.next()) {
					rowFound = true;
					IData pipelineData = decodePipeline(set.getBytes(1));
					if (pipelineData == null) {
						success = false;
						logStepPipe(instanceId, instanceIter, stepId, stepIter, status, fieldPath, null,
								DECODING_ERROR, "setPipelineObject",trackId);
					} else {
						// Passing null as the old value skips the comparison, so a plain key is
						// overwritten whatever it holds. A null result means the path was absent
						// or held null, and it is logged as KEY_MISSING.
						Object oldValueInDB = findAndUpdateValueInPipeline(pipelineData, fieldPath, null, newValue);
						if (oldValueInDB != null) {
							byte[] pipeline = encodePipeline(pipelineData);
							if (pipeline != null) {
								//update database
								stmt_update = StorageJDBC.getStatementFromProcessAudit(conn,
			    						SET_STEP_PIPE,"SET_STEP_PIPE");
			    				stmt_update.setBytes(1, pipeline);
			    				stmt_update.setString(2, instanceId);
			    				stmt_update.setInt(3, instanceIter.intValue());
			    				stmt_update.setString(4, stepId);
								stmt_update.setInt(5, stepIter.intValue());
			    				stmt_update.setInt(6, status.intValue());
			    				stmt_update.executeUpdate();
			    				// On success the audit entry stores newValue in the OLDVALUE
			    				// column, not the value that was replaced.
			    				logStepPipe(instanceId, instanceIter, stepId, stepIter, status, fieldPath, newValue, null, "setPipelineObject",trackId);
							} else {
								success = false;
								logStepPipe(instanceId, instanceIter, stepId, stepIter, status, fieldPath, newValue,
										ENCODING_ERROR, "setPipelineObject",trackId);
							}
						} else {
							success = false;
							logStepPipe(instanceId, instanceIter, stepId, stepIter, status, fieldPath, newValue, KEY_MISSING, "setPipelineObject",trackId);
						}					
					}
				} else {
					success = false;
				}
				   		
				// Each result set is closed before the next entry reassigns set, because the
				// finally block hands only the connection to disposeProcessAuditConnection.
				set.close(); 
			}
		} finally {
			StorageJDBC.disposeProcessAuditConnection(conn, null);
		}
		// Example: with two entries, where the first updates and the second finds no row, success
		// ends false and rowFound true. The method returns false although the first update ran.
		return (success && rowFound);
	}
 
	/**
	 * Applies the same list of updates to every flagged pipeline row of each listed step. Pipeline
	 * rewrites and audit rows are queued as batches on one audit connection and run together at
	 * the end, and only if at least one row was found. Missing keys are logged but do not affect
	 * the result. Mismatches always make the result false and are logged only when auditNonSuccess
	 * is true.
	 */
	public static boolean setPipelineValueInProcessStep(String instanceId, String[] stepIds,
			IData[] updateParams, boolean auditNonSuccess)
			throws SQLException, IOException, ServiceException {

		Connection conn = null;
		PreparedStatement stmt_get = null;
		PreparedStatement stmt_update = null;
		PreparedStatement stmt_log = null;
		ResultSet set = null;

		boolean success = true;
		boolean rowFound = false;
		String path = "";
		try {
			conn = StorageJDBC.connectToProcessAudit();
			// Both statements are prepared once, outside the loops, because their batches collect
			// entries from every step and row.
			stmt_update = StorageJDBC.getStatementFromProcessAudit(conn,
					SET_STEP_PIPE,"SET_STEP_PIPE");
			stmt_log = StorageJDBC.getStatementFromProcessAudit(conn,
					INS_STEPPIPE_LOG,"INS_STEPPIPE_LOG");

			for (String stepId : stepIds) {
				stmt_get = StorageJDBC.getStatementFromProcessAudit(conn,
					GET_STEP_PIPES, "GET_STEP_PIPES");
				stmt_get.setString(1, instanceId);
				stmt_get.setString(2, stepId);

				set = stmt_get.executeQuery();
				// path collects the field paths tried for this step, comma-separated, for the
				// encoding-error entry. It restarts per step but not per row, so with two rows and
				// keys a and b it reads "a,b,a,b," by the end of the second row.
				path = "";
				while (set.next()) {
					rowFound = true;
					byte[] pipeline = set.getBytes(1);
					Integer instanceIter = Integer.valueOf(set.getInt(2));
					Integer stepIter = Integer.valueOf(set.getInt(3));
					Integer status = Integer.valueOf(set.getInt(4));

					// A row that cannot be decoded is logged with no key and no track id, then
					// skipped, so it is neither changed nor rewritten.
					IData pipelineData = decodePipeline(pipeline);
					if (pipelineData == null) {
						success = false;
						logStepPipeBatch(stmt_log, instanceId, instanceIter, stepId, stepIter, status, null, null,
								DECODING_ERROR, "setPipelineValue",null);
						
						continue;
					}
					for (IData input : updateParams) {					
						String fieldPath = ServiceUtils.getRequiredParam(input, "PipelineKey");
						// OldValue and NewValue are read as strings here. For a plain key,
						// compareValues therefore reports a match only when the stored value is
						// also a String equal to OldValue.
						Object oldValue = ServiceUtils.getRequiredParam(input, "OldValue");
						Object newValue = ServiceUtils.getRequiredParam(input, "NewValue");
						long trackId = ServiceUtils.getRequiredLong(input, "TrackId");

						path = path + fieldPath + ",";
						// Every update works on the same decoded pipeline in turn, so a later
						// update sees values written by an earlier one.
						Object oldValueInDB = findAndUpdateValueInPipeline(pipelineData, fieldPath, oldValue, newValue);
						// A missing key is logged as KEY_MISSING but, unlike a mismatch, leaves
						// success unchanged.
						if (oldValueInDB == null) {
							logStepPipeBatch(
									stmt_log,
									instanceId,
									instanceIter,
									stepId,
									stepIter,
									status,
									fieldPath,
									null,
									KEY_MISSING,
									"setPipelineValue",
									trackId);
						} else if (oldValueInDB == NOMATCH) {
							// NOMATCH is compared by identity, so only the sentinel returned by
							// findAndUpdateValueInPipeline takes this branch.
							success = false;
							if(auditNonSuccess){
							logStepPipeBatch(
									stmt_log,
									instanceId,
									instanceIter,
									stepId,
									stepIter,
									status,
									fieldPath,
									null,
									MISMATCH,
									"setPipelineValue",
									trackId);
							}
						} else {
							// On success the audit entry holds the value that was replaced, as
							// returned by findAndUpdateValueInPipeline.
							logStepPipeBatch(
									stmt_log,
									instanceId,
									instanceIter,
									stepId,
									stepIter,
									status,
									fieldPath,
									oldValueInDB,
									null,
									"setPipelineValue",
									trackId);
						}
					}
					// Each decoded row is re-encoded and queued even when none of its updates
					// applied, so an unchanged pipeline is still written back.
					pipeline = encodePipeline(pipelineData);
					if(pipeline != null){
					//update database
					stmt_update.setBytes(1, pipeline);
					stmt_update.setString(2, instanceId);
					stmt_update.setInt(3, instanceIter.intValue());
					stmt_update.setString(4, stepId);
					stmt_update.setInt(5, stepIter.intValue());
					stmt_update.setInt(6, status.intValue());
					// The update is only queued here; nothing reaches the table until executeBatch
					// runs after all steps are scanned.
					stmt_update.addBatch();
					} else{
						logStepPipeBatch(stmt_log, instanceId, instanceIter, stepId, stepIter, status, path, null,
								ENCODING_ERROR, "setPipelineValue",null);
						success = false;
					}
				}
				set.close();
			}
			// Auto-commit is turned off only around the two batches, so the pipeline rewrites and
			// their audit rows commit in one transaction.
			if(rowFound){
				conn.setAutoCommit(false);
				stmt_update.executeBatch();
				stmt_log.executeBatch();
				conn.commit();
				conn.setAutoCommit(true);
			}
		} finally {
			//clear batch in case of error
			if(stmt_log != null){
				// Both batches are cleared whether the method returned normally or threw, so no
				// queued entries stay on the statements afterwards.
				stmt_log.clearBatch();
			}
			if(stmt_update != null){
				stmt_update.clearBatch();
			}
			
			StorageJDBC.disposeProcessAuditConnection(conn, set);
		}

		// Example: one step has two rows and one update. If both rows match, the result is true.
		// If one row mismatches, the result is false, yet the other row's change and the unchanged
		// rewrite of the mismatching row are still committed.
		return (success && rowFound);

	}
	
	
	/**
	 * Step-queue counterpart of setPipelineObjectInProcessStep. Each entry names one event row by
	 * iteration, step, position, event type and optional sub-process fields. The event is decoded,
	 * a field of its event data is changed, the event is re-encoded and written with an immediate
	 * update on the engine connection, and each outcome is logged through logStepEvent. If an
	 * entry's event bytes are null or cannot be decoded, the method returns false at once and
	 * leaves later entries unprocessed.
	 */
	public static boolean setPipelineObjectInStepQueue(String instanceId, IData[] stepQueueParams)
			throws SQLException, IOException, ServiceException {
		Connection conn = null;
		Connection conn_log = null;
		PreparedStatement stmt_get = null;
		PreparedStatement stmt_update = null;
		ResultSet set = null;

		boolean success = true;
		boolean rowFound = false;
		IDataCursor cursor = null;
		try {
			conn = StorageJDBC.connectToProcessEngine();
			conn_log = StorageJDBC.connectToProcessAudit();
			for (IData input : stepQueueParams) {
				Integer instanceIter = Integer.valueOf(ServiceUtils.getRequiredParam(input, "ProcessIteration"));			
				String stepId = ServiceUtils.getRequiredParam(input, "StepID");
				Integer pos = Integer.valueOf(ServiceUtils.getRequiredParam(input, "Pos"));
				String evtType = ServiceUtils.getRequiredParam(input, "EventType");
								
				Integer subIdx = null;
				Integer subIter = null;
				cursor = input.getCursor();
				// Sub-process index and iteration are optional. Absent keys stay null and bind as
				// SQL NULL, which the query's "is null" alternatives accept. The key spelling
				// SubProcStepIteraion matches the one getStepEvents writes into its records.
				String text = IDataUtil.getString(cursor, "SubProcIndex");
				if(text!=null){
					subIdx = Integer.valueOf(text);
				}
				
				text = IDataUtil.getString(cursor, "SubProcStepIteraion");
				if(text!=null){
					subIter = Integer.valueOf(text);
				}
				
				String subMid = IDataUtil.getString(cursor, "SubProcModelId");
				
				String fieldPath = ServiceUtils.getRequiredParam(input, "PipelineKey");
				Object newValue = ServiceUtils.getRequiredObject(input, "NewValue");
				long trackId = ServiceUtils.getRequiredLong(input, "TrackId");
				// The cursor is destroyed and nulled here, so the finally block destroys it only
				// when an exception left it open while parameters were being read.
				cursor.destroy();
				cursor = null;
				
				stmt_get = StorageJDBC.getStatementFromProcessEngine(conn,
							GET_STEP_EVENT, "GET_STEP_EVENT");
				// Queue rows key the instance as ID plus ":" plus iteration, for example "P1:2"
				// for instance P1, iteration 2.
				stmt_get.setString(1, instanceId+":"+instanceIter);
				stmt_get.setString(2, stepId);
				stmt_get.setInt(3, pos.intValue());
				stmt_get.setString(4, evtType);
				stmt_get.setObject(5, subIdx, java.sql.Types.INTEGER);
				stmt_get.setObject(6, subIter, java.sql.Types.INTEGER);
				stmt_get.setString(7, subMid);
				set = stmt_get.executeQuery();
				
				if (set.next()) {			
					rowFound = true;
					byte[] evtBytes = set.getBytes(1);
					//byte pipeline is not found
					if(evtBytes == null){						
						// The return ends the whole call, so later entries are skipped, while the
						// finally block still releases both connections.
						logStepEvent(instanceId, instanceIter, stepId, pos, evtType,
								 subIdx, subIter, subMid, fieldPath, null, "EVENT NOT FOUND", "setPipelineObject",trackId);
						return false;
					}
					Event evt = null;
					IData eventData = null;					
					try{
						// The field is changed in eventData, but it is evt that is re-encoded and
						// stored afterwards.
						evt = (Event) IDataCodingUtil.wrappedBinDecode(evtBytes);
						eventData = Event.getEventData(evt);
					}catch(ProcessException e){	
						JL.logGeneral(5, 2, new Object[]{FwException.stack(e)});
						logStepEvent(instanceId, instanceIter, stepId, pos, evtType,
								 subIdx, subIter, subMid, fieldPath, null, DECODING_ERROR, "setPipelineObject",trackId);
						return false;
					}
					// A null old value overwrites unconditionally, as in the process-step variant.
					// A missing key is logged but leaves success unchanged and skips the update.
					Object oldValueInDB = findAndUpdateValueInPipeline(eventData, fieldPath, null, newValue);
					if (oldValueInDB == null) {
						logStepEvent(instanceId, instanceIter, stepId, pos, evtType,
								 subIdx, subIter, subMid, fieldPath, newValue, KEY_MISSING, "setPipelineObject",trackId);
					} else {
						try{
							evtBytes = IDataCodingUtil.wrappedBinEncode(evt);
							stmt_update = StorageJDBC.getStatementFromProcessEngine(conn,
		    						SET_STEP_EVENT,"SET_STEP_EVENT");
		    				stmt_update.setBytes(1, evtBytes);
		    				stmt_update.setString(2, instanceId+":"+instanceIter);
		    				stmt_update.setString(3, stepId);
		    				stmt_update.setInt(4, pos.intValue());
		    				stmt_update.setString(5, evtType);
		    				stmt_update.setObject(6, subIdx, java.sql.Types.INTEGER);
		    				stmt_update.setObject(7, subIter, java.sql.Types.INTEGER);
		    				stmt_update.setString(8, subMid);
		    				stmt_update.executeUpdate();
		    				logStepEvent(instanceId, instanceIter, stepId, pos, evtType,
									 subIdx, subIter, subMid, fieldPath, newValue, null, "setPipelineObject",trackId);
						}catch(Exception e){
							// Any exception from encoding, preparing or executing the update lands
							// here, including SQLException. It is logged as ENCODING_ERROR,
							// success is cleared and the loop goes on with the next entry.
							success = false;
							logStepEvent(instanceId, instanceIter, stepId, pos, evtType,
									 subIdx, subIter, subMid, fieldPath, newValue, ENCODING_ERROR, "setPipelineObject",trackId);
						}						
					}
				} else {
					// No matching row only clears success, without an audit entry.
					success = false;
				}
				set.close();
			}
		} finally {
			if(cursor != null){
				cursor.destroy();
			}
			// The last result set is handed over with the engine connection for disposal.
			StorageJDBC.disposeProcessEngineConnection(conn, set);
			StorageJDBC.disposeProcessAuditConnection(conn_log, null);
		}
		return (success && rowFound);
	}
	
	/**
	 * Batch counterpart for the step queue. For each step it scans the event rows of every
	 * iteration of the instance and applies each update to the decoded event data. It queues the
	 * rewritten event on the engine connection and the audit rows on a separate audit connection.
	 * Both batches run only if some row was found, with auto-commit off on both connections and
	 * two separate commits, engine first.
	 */
	public static boolean setPipelineValueInStepQueue(String instanceId, String[] stepIds,
			IData[] updateParams, boolean auditNonSuccess)
			throws SQLException, IOException, ServiceException {

		Connection conn = null;
		Connection conn_log = null;
		PreparedStatement stmt_get = null;
		PreparedStatement stmt_update = null;
		PreparedStatement stmt_log = null;
		ResultSet set = null;

		boolean success = true;
		boolean rowFound = false;
		String path = "";
		try {
			conn = StorageJDBC.connectToProcessEngine();
			stmt_update = StorageJDBC.getStatementFromProcessEngine(conn,
					SET_STEP_EVENT,"SET_STEP_EVENT");
			conn_log = StorageJDBC.connectToProcessAudit();
			stmt_log = StorageJDBC.getStatementFromProcessAudit(conn_log,
					INS_STEPEVENT_LOG,"INS_STEPEVENT_LOG");

			for (String stepId : stepIds) {
				stmt_get = StorageJDBC.getStatementFromProcessEngine(conn,
					GET_STEP_EVENTS, "GET_STEP_EVENTS");
				// The trailing "%" makes this a prefix match, so rows of every iteration of the
				// instance are returned.
				stmt_get.setString(1, instanceId + "%");
				stmt_get.setString(2, stepId);

				set = stmt_get.executeQuery();
				path = "";
				while (set.next()) {
					rowFound = true;
					byte[] evtBytes = set.getBytes(1);
					String pid = set.getString(2);
					Integer pos = Integer.valueOf(set.getInt(3));
					String evtType = set.getString(4);
					// getInt yields 0 for SQL NULL, so rows without sub-process data carry 0 here.
					// The later update binds 0, and its "is null" alternatives still match such
					// rows.
					Integer subIdx = Integer.valueOf(set.getInt(5));
					Integer subIter = Integer.valueOf(set.getInt(6));
					String subMid = set.getString(7);
					
					//pipeline byte is not found
					if(evtBytes == null){
						// Null event bytes are logged as EVENT NOT FOUND and skipped without
						// clearing success, unlike a decode failure. pid, the stored INSTANCEID,
						// goes to AuditLogging.getIteration for the iteration column.
						logStepEventBatch(
								stmt_log,
								instanceId,
								AuditLogging.getIteration(pid),
								stepId,
								pos,
								evtType,
								subIdx,
								subIter,
								subMid,
								null,
								null,
								"EVENT NOT FOUND",
								"setPipelineValue",
								null);
						continue;
					}
					
					Event evt = null;
					IData eventData = null;		
					try{
						// A ProcessException while decoding clears success, queues a
						// DECODING_ERROR entry and skips the row. Other exceptions are not caught
						// and abort the method.
						evt = (Event) IDataCodingUtil.wrappedBinDecode(evtBytes);
						eventData = Event.getEventData(evt);
					}catch(ProcessException e){			
						JL.logGeneral(5, 2, new Object[]{FwException.stack(e)});
						success = false;
						logStepEventBatch(stmt_log, instanceId, AuditLogging.getIteration(pid), stepId, pos, evtType,
								subIdx, subIter,subMid, null, null,DECODING_ERROR, "setPipelineValue",null);
						continue;
					}
					// Updates apply in order to one decoded event, with the same NOMATCH,
					// KEY_MISSING and auditNonSuccess rules as the process-step batch method.
					for (IData input : updateParams) {
						
						String fieldPath = ServiceUtils.getRequiredParam(input, "PipelineKey");
						Object oldValue = ServiceUtils.getRequiredParam(input, "OldValue");
						Object newValue = ServiceUtils.getRequiredParam(input, "NewValue");
						long trackId = ServiceUtils.getRequiredLong(input, "TrackId");
						// path accumulates per step across rows, as in
						// setPipelineValueInProcessStep.
						path = path + fieldPath + ",";
						Object oldValueInDB = findAndUpdateValueInPipeline(eventData, fieldPath, oldValue, newValue);
						if (oldValueInDB == null) {
							logStepEventBatch(
									stmt_log,
									instanceId,
									AuditLogging.getIteration(pid),
									stepId,
									pos,
									evtType,
									subIdx,
									subIter,
									subMid,
									fieldPath,
									null,
									KEY_MISSING,
									"setPipelineValue",
									trackId);
						} else if (oldValueInDB == NOMATCH) {
							success = false;
							if (auditNonSuccess){
							logStepEventBatch(
									stmt_log,
									instanceId,
									AuditLogging.getIteration(pid),
									stepId,
									pos,
									evtType,
									subIdx,
									subIter,
									subMid,
									fieldPath,
									null,
									MISMATCH,
									"setPipelineValue",
									trackId);
							}
						} else {
							logStepEventBatch(
									stmt_log,
									instanceId,
									AuditLogging.getIteration(pid),
									stepId,
									pos,
									evtType,
									subIdx,
									subIter,
									subMid,
									fieldPath,
									oldValueInDB,
									null,
									"setPipelineValue",
									trackId);
						}
					}
					// The rewritten event is bound by pid, the full stored INSTANCEID, not the
					// prefix. Any exception while encoding or binding is logged as ENCODING_ERROR,
					// clears success, and leaves that row out of the batch.
					try{
						evtBytes = IDataCodingUtil.wrappedBinEncode(evt);
						//update database
						stmt_update.setBytes(1, evtBytes);
						stmt_update.setString(2, pid);
						stmt_update.setString(3, stepId);
						stmt_update.setInt(4, pos.intValue());
						stmt_update.setString(5, evtType);
						stmt_update.setInt(6, subIdx.intValue());
						stmt_update.setInt(7, subIter.intValue());
						stmt_update.setString(8, subMid);
						stmt_update.addBatch();
					}catch(Exception e){
						success = false;
						logStepEventBatch(stmt_log, instanceId, AuditLogging.getIteration(pid), stepId, pos, evtType,
								subIdx, subIter,subMid, path, null,ENCODING_ERROR, "setPipelineValue",null);
						JL.logGeneral(5, 2, new Object[]{FwException.stack(e)});
					}
				}
				set.close();
			}
			// The engine and audit connections commit separately, so the two commits are not one
			// atomic unit.
			if(rowFound){
				conn.setAutoCommit(false);
				conn_log.setAutoCommit(false);
				stmt_update.executeBatch();
				stmt_log.executeBatch();
				conn.commit();
				conn_log.commit();
				conn.setAutoCommit(true);
				conn_log.setAutoCommit(true);
			}
		} finally {
			
			//clear batch in case of error
			if(stmt_log != null){
				stmt_log.clearBatch();
			}
			if(stmt_update != null){
				stmt_update.clearBatch();
			}
			StorageJDBC.disposeProcessEngineConnection(conn, set);
			StorageJDBC.disposeProcessAuditConnection(conn_log, null);
		}

		return (success && rowFound);

	}

	//get step pipelines directly from db that satisfies the given requirements
	public static ArrayList<IData> getStepPipes(String instanceId, String stepId,
			String[] fieldPath, long trackId, boolean auditSuccess)
			throws SQLException, IOException {

		// Returns one record per stored row and requested path whose value is present. With
		// auditSuccess true it logs each value found. With it false it logs decode failures and
		// missing keys instead. Each logged entry uses its own connection through logStepPipe.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		// The list is empty, never null, when no row or path matches.
		ArrayList<IData> stepPipes = new ArrayList<IData>();
		
		try {
			
			conn = StorageJDBC.connectToProcessAudit();
			stmt = StorageJDBC.getStatementFromProcessAudit(conn,
					GET_STEP_PIPES, "GET_STEP_PIPES");

			stmt.setString(1, instanceId);
			stmt.setString(2, stepId);

			set = stmt.executeQuery();
			while (set.next()) {
				byte[] pipeline = set.getBytes(1);
				Integer instanceIter = Integer.valueOf(set.getInt(2));
				Integer stepIter = Integer.valueOf(set.getInt(3));
				Integer status = Integer.valueOf(set.getInt(4));

				// Undecodable rows are skipped, and they are logged only when auditSuccess is
				// false.
				IData pipelineData = decodePipeline(pipeline);
				if (pipelineData == null) {
					if (!auditSuccess) {
						logStepPipe(
								instanceId,
								instanceIter,
								stepId,
								stepIter,
								status,
								null,
								null,
								DECODING_ERROR,
								"getPipelineObject",trackId);
					}
					continue;
				}
				
				for (String path : fieldPath) {
					Object oldValueInDB = findValueInPipeline(pipelineData, path);
					if (oldValueInDB == null) {
						if (!auditSuccess) {
							logStepPipe(
									instanceId,
									instanceIter,
									stepId,
									stepIter,
									status,
									path,
									null,
									KEY_MISSING,
									"getPipelineObject",trackId);
						}
					} else {						
						// Example record: ProcessIteration 1, StepIteration 2, Status 3,
						// PipelineKey "a", PipelineOldValue "x" for a row whose pipeline holds a =
						// "x".
						stepPipes.add(IDataFactory.create(new Object[][] {
								{ "ProcessIteration", instanceIter },
								{ "StepIteration", stepIter },
								{ "Status", status },
								{ "PipelineKey", path },
								{ "PipelineOldValue", oldValueInDB } }));
						if (auditSuccess) {
							logStepPipe(instanceId, instanceIter,
									stepId, stepIter, status, path,
									oldValueInDB, null, "getPipelineObject",trackId);
						}
					}					
				}
			}
		} finally {
			StorageJDBC.disposeProcessAuditConnection(conn, set);
		}
		return stepPipes;
	}
	
	/**
	 * Step-queue counterpart of getStepPipes. It scans event rows of every iteration of the
	 * instance for the step, decodes each event and reports every requested path whose value is
	 * present. Audit entries follow the same auditSuccess rule and are written one by one through
	 * logStepEvent on the audit connection.
	 */
	public static ArrayList<IData> getStepEvents(String instanceId, String stepId,
			String[] fieldPath, long trackId, boolean auditSuccess) throws SQLException, IOException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		ArrayList<IData> stepEvts = new ArrayList<IData>();

		try {
			conn = StorageJDBC.connectToProcessEngine();
			stmt = StorageJDBC.getStatementFromProcessEngine(conn,
					GET_STEP_EVENTS, "GET_STEP_EVENTS");

			stmt.setString(1, instanceId + "%");
			stmt.setString(2, stepId);

			set = stmt.executeQuery();
			while (set.next()) {
				byte[] evtBytes = set.getBytes(1);
				String pid = set.getString(2);
				Integer pos = Integer.valueOf(set.getInt(3));
				String evtType = set.getString(4);
				Integer subIdx = Integer.valueOf(set.getInt(5));
				Integer subIter = Integer.valueOf(set.getInt(6));
				String subMid = set.getString(7);
				
				IData eventData = null;
				try{
					Event evt = (Event) IDataCodingUtil.wrappedBinDecode(evtBytes);
					eventData = Event.getEventData(evt);
				}catch(ProcessException e){
					// A decode failure is always written to the general log, and it gets a
					// MERGEPROGRESS entry only when auditSuccess is false.
					JL.logGeneral(5, 2, new Object[]{FwException.stack(e)});
					if (!auditSuccess){
						logStepEvent(
								instanceId,
								AuditLogging.getIteration(pid),
								stepId,
								pos,
								evtType,
								subIdx,
								subIter,
								subMid,
								null,
								null,
								DECODING_ERROR,
								"getPipelineObject",
								trackId);
					}
					continue;
				}
				
				for (String path : fieldPath) {
					Object oldValueInDB = findValueInPipeline(eventData, path);
					if (oldValueInDB == null) {
						if (!auditSuccess) {
							logStepEvent(
									instanceId,
									AuditLogging.getIteration(pid),
									stepId,
									pos,
									evtType,
									subIdx,
									subIter,
									subMid,
									path,
									null,
									KEY_MISSING,
									"getPipelineObject",trackId);
						}
					} else {						
						// SubProcIndex and SubProcStepIteraion hold 0 for rows whose columns are
						// NULL, since they were read with getInt.
						stepEvts.add(IDataFactory.create(new Object[][] {
								{ "ProcessIteration", AuditLogging.getIteration(pid) },
								{ "Pos", pos },
								{ "EventType", evtType },
								{ "SubProcIndex", subIdx },
								{ "SubProcStepIteraion", subIter },
								{ "SubProcModelId", subMid },
								{ "PipelineKey", path },
								{ "PipelineOldValue", oldValueInDB } }));
						if (auditSuccess) {
							logStepEvent(
									instanceId,
									AuditLogging.getIteration(pid),
									stepId,
									pos,
									evtType,
									subIdx,
									subIter,
									subMid,
									path,
									oldValueInDB,
									null,
									"getPipelineObject",trackId);
						}
					}
				}
			}
		} finally {
			StorageJDBC.disposeProcessEngineConnection(conn, set);
		}
		return stepEvts;
	}
	
	/**
	 * Writes one audit row at once on its own audit connection, independent of any batch or
	 * transaction of the caller. The old value is Java-serialized into OLDVALUE, or set to SQL
	 * NULL when absent. instanceIter, stepIter and status are unboxed, so they must not be null.
	 */
	private static void logStepPipe(String instanceId, Integer instanceIter, String stepId,
			Integer stepIter, Integer status, String key, Object oldValue, String cause,
			String operation, long trackId) throws SQLException, IOException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;

		try {
			conn = StorageJDBC.connectToProcessAudit();
			stmt = StorageJDBC.getStatementFromProcessAudit(conn,
					INS_STEPPIPE_LOG, "INS_STEPPIPE_LOG");

			stmt.setString(1, instanceId);
			stmt.setInt(2, instanceIter.intValue());
			stmt.setString(3, stepId);
			stmt.setInt(4, stepIter.intValue());
			stmt.setInt(5, status.intValue());
			stmt.setString(6, key);
			if(oldValue != null){
				stmt.setBinaryStream(7, getBinaryStreamFromObject(oldValue));
			}else{
				stmt.setNull(7, java.sql.Types.LONGVARBINARY);
			}
			stmt.setString(8, cause);
			stmt.setString(9, "PRA_PROCESS_STEP");
			stmt.setString(10, operation);
			// Example: cause null gives OPERATIONSTATUS 0, and cause KEY_MISSING gives 1.
			stmt.setInt(11, (cause == null) ? 0 : 1);
			stmt.setTimestamp(12, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(13, trackId);
			stmt.executeUpdate();

		} finally {

			StorageJDBC.disposeProcessAuditConnection(conn, set);
		}
	}

	/**
	 * Step-queue variant of logStepPipe, with its own audit connection per call. Sub-process index
	 * and iteration are bound with setObject, so null becomes SQL NULL, while instanceIter and pos
	 * are unboxed and must not be null.
	 */
	private static void logStepEvent(String instanceId, Integer instanceIter,
			String stepId, Integer pos, String evtType, Integer subIdx, Integer subIter, String subMid,
			String key, Object oldValue, String cause, String operation, long trackId) throws SQLException,
			IOException {
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = StorageJDBC.connectToProcessAudit();
			stmt = StorageJDBC.getStatementFromProcessAudit(conn,
					INS_STEPEVENT_LOG, "INS_STEPEVENT_LOG");

			stmt.setString(1, instanceId);
			stmt.setInt(2, instanceIter.intValue());
			stmt.setString(3, stepId);
			stmt.setInt(4, pos.intValue());
			stmt.setString(5, evtType);
			stmt.setObject(6, subIdx, java.sql.Types.INTEGER);
			stmt.setObject(7, subIter, java.sql.Types.INTEGER);
			stmt.setString(8, subMid);
			stmt.setString(9, key);
			if(oldValue != null){
				stmt.setBinaryStream(10, getBinaryStreamFromObject(oldValue));
			}else{
				stmt.setNull(10, java.sql.Types.LONGVARBINARY);
			}
			stmt.setString(11, cause);
			stmt.setString(12, "PRTSTEPQUEUE");
			stmt.setString(13, operation);
			stmt.setInt(14, (cause == null) ? 0 : 1);
			stmt.setTimestamp(15, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(16, trackId);
			stmt.executeUpdate();

		} finally {

			StorageJDBC.disposeProcessAuditConnection(conn, null);
		}
	}
	
	/**
	 * Binds an audit row to the caller's prepared statement and adds it to the batch, so nothing
	 * is written until the caller runs executeBatch. trackId is a boxed Long, so entries without a
	 * track id store SQL NULL in TRACKID.
	 */
	private static void logStepPipeBatch(PreparedStatement stmt, String instanceId,
			Integer instanceIter, String stepId, Integer stepIter, Integer status,
			String key, Object oldValue, String cause, String operation, Long trackId) throws SQLException,
			IOException {

			stmt.setString(1, instanceId);
			stmt.setInt(2, instanceIter.intValue());
			stmt.setString(3, stepId);
			stmt.setInt(4, stepIter.intValue());
			stmt.setInt(5, status.intValue());
			stmt.setString(6, key);
			stmt.setBinaryStream(7, getBinaryStreamFromObject(oldValue));
			stmt.setString(8, cause);
			stmt.setString(9, "PRA_PROCESS_STEP");
			stmt.setString(10, operation);
			stmt.setInt(11, (cause == null) ? 0 : 1);
			stmt.setTimestamp(12, new Timestamp(System.currentTimeMillis()));
			if(trackId == null){
				stmt.setNull(13, java.sql.Types.BIGINT);
			}else{
				stmt.setLong(13, trackId);
			}
			stmt.addBatch();
	}
	
	/**
	 * Batch variant of logStepEvent. Unlike logStepEvent, it unboxes subIdx and subIter, so they
	 * must not be null; the batch callers pass values read with getInt.
	 */
	private static void logStepEventBatch(PreparedStatement stmt, String instanceId,
			Integer instanceIter, String stepId, Integer pos, String evtType,
			Integer subIdx, Integer subIter,String subMid, String key, Object oldValue, String cause, String operation,Long trackId) throws SQLException,
			IOException {

		
			stmt.setString(1, instanceId);
			stmt.setInt(2, instanceIter.intValue());
			stmt.setString(3, stepId);
			stmt.setInt(4, pos.intValue());
			stmt.setString(5, evtType);
			stmt.setInt(6, subIdx.intValue());
			stmt.setInt(7, subIter.intValue());
			stmt.setString(8, subMid);
			stmt.setString(9, key);
			if(oldValue != null){
				stmt.setBinaryStream(10, getBinaryStreamFromObject(oldValue));
			}else{
				stmt.setNull(10, java.sql.Types.LONGVARBINARY);
			}
			stmt.setString(11, cause);
			stmt.setString(12, "PRTSTEPQUEUE");
			stmt.setString(13, operation);
			stmt.setInt(14, (cause == null) ? 0 : 1);
			stmt.setTimestamp(15, new Timestamp(System.currentTimeMillis()));
			if(trackId == null){
				stmt.setNull(16, java.sql.Types.BIGINT);
			}else{
				stmt.setLong(16, trackId);
			}
			
			stmt.addBatch();
	}

	/**
	 * Sentinel returned by findAndUpdateValueInPipeline for an old-value mismatch. Being a fresh
	 * private object, it can only be detected by identity and never equals a real pipeline value.
	 */
	public final static Object NOMATCH = new Object();

	//return value: the old value, NULL(path not found), NOMATCH(pipeline oldvalue does not match with input oldvalue)
	public static Object findAndUpdateValueInPipeline(IData pipe, String fieldPath,
			Object oldValue, Object newValue) {
		// A path without ':' is a top-level key handled through a cursor, and a path with ':' is
		// passed to IsUtils.modifyVariableInQName. Example: with pipe {a="1"} and path "a", old
		// value "2" returns NOMATCH and leaves the pipe unchanged. Old value "1" returns "1" and
		// sets a to the new value.
		if (pipe == null) {
			return null;
		}

		if (fieldPath.indexOf(':') == -1) {
			IDataCursor cursor = pipe.getCursor();
			Object oldValueInDB = IDataUtil.get(cursor, fieldPath);
			try {
				// A key holding null is treated as missing, so its value is never replaced here.
				if (oldValueInDB == null){
					return null;
				}
				
				// A null oldValue skips the comparison and always writes newValue.
				if (!(oldValue == null  || compareValues(oldValueInDB, oldValue))) {
					return NOMATCH;
				}
				IDataUtil.put(cursor, fieldPath, newValue);			
			} finally {
				// The cursor is destroyed on every exit, including the early null and NOMATCH
				// returns.
				cursor.destroy();
			}
			return oldValueInDB;
		} else {
			return IsUtils.modifyVariableInQName(pipe, fieldPath, oldValue, newValue);
		}
	}

	/**
	 * Read-only lookup using the same path rule as findAndUpdateValueInPipeline. It returns null
	 * for a null pipe, an absent key or a null value, and callers log that as KEY_MISSING.
	 */
	public static Object findValueInPipeline(IData pipe, String fieldPath) {
		if (pipe == null) {
			return null;
		}
		if (fieldPath.indexOf(':') == -1) {
			IDataCursor cursor = pipe.getCursor();
			Object value = IDataUtil.get(cursor, fieldPath);
			cursor.destroy();
			return value;
		} else {
			return IsUtils.accessVariableInQName(pipe, fieldPath);
		}
	}

	/**
	 * Requires the same runtime class name, then uses equals for String and the listed wrapper
	 * types. Any other matching class counts as equal without comparing content. Example: Integer
	 * 5 against Long 5 is false, while two IData values of the same class are true. Both arguments
	 * must be non-null; both callers check this first.
	 */
	public static boolean compareValues(Object oldValueInDB, Object oldValue) {
		if (!oldValueInDB.getClass().getName().equals(oldValue.getClass().getName())) {
			return false;
		}
		//String, Integer, Boolean, Character, Float, Double, Short, Byte
		if ((oldValueInDB instanceof String) || (oldValueInDB instanceof Integer)
				|| (oldValueInDB instanceof Boolean)
				|| (oldValueInDB instanceof Character)
				|| (oldValueInDB instanceof Float)
				|| (oldValueInDB instanceof Double)
				|| (oldValueInDB instanceof Short)
				|| (oldValueInDB instanceof Byte)
				) {
			return oldValueInDB.equals(oldValue);
		}
		return true;
	}

	/**
	 * Returns null for null bytes or when IDataBinCoder throws IOException, after logging the
	 * stack. Callers treat null as a decoding error.
	 */
	public static IData decodePipeline(byte[] pipeline) {
		IData pipelineData = null;
		if(pipeline != null){
			try {				
				IDataBinCoder coder = new IDataBinCoder();				
				pipelineData = coder.decodeFromBytes(pipeline);
			} catch (IOException e) {
				JL.logGeneral(5, 2, 
							new Object[]{FwException.stack(e)});
			}
		}
		return pipelineData;
	}

	/**
	 * Returns null for a null pipeline or when encoding throws IOException, after logging the
	 * stack. Callers treat null as an encoding error.
	 */
	public static byte[] encodePipeline(IData pipeData) {
		byte[] pipeline = null;
		if (pipeData != null) {
			try {
				IDataBinCoder coder = new IDataBinCoder();
				pipeline = coder.encodeToBytes(pipeData);
			} catch (IOException e) {
				JL.logGeneral(5, 2, 
						new Object[]{FwException.stack(e)});
			}
		}
		return pipeline;
	}
	
	/**
	 * Uses Java serialization, so value and everything it references must be Serializable or
	 * writeObject throws. Returns null for null input.
	 */
	public static ByteArrayInputStream getBinaryStreamFromObject(Object value) throws IOException{

		if(value == null){
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	ObjectOutputStream oos = new ObjectOutputStream(baos);
    	oos.writeObject(value);
    		
    	byte[] objBytes = baos.toByteArray();    			
    	oos.close();
    	
    	return new ByteArrayInputStream(objBytes);
	}	
}
