package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryTimerEvent;
import com.wm.app.prt.model.ISplitStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.PRTExceptionConstants;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorageJDBC {

	private static String SERVER_ID;
	
	public static Map syncvars;


	/**
	 * Stores one timer row tagged with this server's id, so later lookups by SERVERID find it.
	 */
	public static void setTimerEntry(TimerEntry timer) throws ProcessException, ISRuntimeException
	{
		Connection con = null;
		PreparedStatement pstmt = null;
		// At most two attempts are made. On a SQLException the database status is checked first.
		// If the database is down, the connection leaves the pool and ISRuntimeException is thrown
		// with no retry. Otherwise the first failure goes to wrapDBException, and if that returns,
		// the loop tries again with a new connection. A second failure is thrown as
		// ProcessException.
		for (int currIter = 0; currIter < 2; currIter++)
		{
			try
			{
				con = connectToProcessEngine();
				con.setAutoCommit(false);
				
				pstmt = getStatementFromProcessEngine(con,
					"insert into PRTTIMERENTRY (INSTANCEID,STEPID,STEPITERATION,EXPIRES,TIMERTYPE,SERVERID,PIPELINE) values(?,?,?,?,?,?,?)",
					"TIMERENTRY_ADD");
				pstmt.setString(1, timer.getProcessId());
				pstmt.setString(2, timer.getStepId());
				pstmt.setInt(3, timer.getStepIter());
				pstmt.setTimestamp(4, new Timestamp(timer.getExpires().getTime()));
				pstmt.setInt(5, timer.getTimeoutType());
				pstmt.setString(6, SERVER_ID);

				IData pipe = timer.getPipe();
				byte[] binPipe = null;		// tolerate null
				if (pipe != null) {
					binPipe = IDataCodingUtil.binEncode(pipe);
				}
				pstmt.setBytes(7, binPipe);
				
				executeUpdate(con, pstmt, true, "PRTTimerEntry", 0);
				return;
			}
			catch (SQLException se)
			{
				if(!checkProcessEngineDBStatus(con))
				{
					removeConnectionFromPool(con, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				}
				if ((currIter + 1) == 2) {
					throw new ProcessException(se, PRTExceptionConstants.EXC_STORAGE);
				}
				else {
					wrapDBException(se);
				}
			}
			finally {
				disposeProcessEngineConnection(con, null);
			}
		}
	}
	
	public static void removeTimerEntry(String processId, String stepId, Integer stepIter, int timeoutType)
		throws ProcessException, ISRuntimeException 
	{
		Connection con = null;
		PreparedStatement pstmt = null;
		for (int currIter = 0; currIter < 2; currIter++)
		{
			try
			{
				con = connectToProcessEngine();
				con.setAutoCommit(false);

				// A null stepId selects process-level timers. Every entry of the instance with no
				// STEPID is deleted, whatever stepIter and timeoutType are. With a non-null
				// stepId, stepIter is unboxed, so it must not be null.
				if (stepId != null) {
					pstmt = getStatementFromProcessEngine(con,
						"delete from PRTTIMERENTRY where INSTANCEID = ? and STEPID = ? and STEPITERATION = ? and TIMERTYPE = ?",
						"TIMERENTRY_DEL");
					pstmt.setString(1, processId);
					pstmt.setString(2, stepId);
					pstmt.setInt(3, stepIter);
					pstmt.setInt(4, timeoutType);
				}
				else {
					pstmt = getStatementFromProcessEngine(con,
							"delete from PRTTIMERENTRY where INSTANCEID = ? and STEPID IS NULL",
							"TIMERENTRY_DEL_PROC");
						pstmt.setString(1, processId);
				}
				executeUpdate(con, pstmt, true, "PRTTimerEntry", 3);				
				return;
			}
			catch (SQLException se)
			{
				if(!checkProcessEngineDBStatus(con))
				{
					removeConnectionFromPool(con, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				}
				if ((currIter + 1) == 2) {
					throw new ProcessException(se, PRTExceptionConstants.EXC_STORAGE);
				}
				else {
					wrapDBException(se);
				}
			}
			finally {
				disposeProcessEngineConnection(con, null);
			}
		}
	} 
	
	
	/**
	 * Its query is bound with one parameter, this server's id. Columns 1 to 3 of its result are
	 * read as instance id, step id and step iteration.
	 */
	private static final String TIMERENTRY_GET_STEP;

		/*
		 * Looks up the step timer entries recorded for this server and removes those
		 * whose step still has a fragment, except boundary timers attached to split steps.
		  */	
	public static void removeStepTimerEntries()
	{
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		for (int currIter = 0; currIter < 2; currIter++)
		{
			try
			{				
				con = connectToProcessEngine();
				con	.setAutoCommit(false);
								
				pstmt = getStatementFromProcessEngine(con,	TIMERENTRY_GET_STEP, "TIMERENTRY_GET_STEP");
				pstmt.setString(1, SERVER_ID);
				rs = executeQuery(pstmt, "PRTTimerEntry");
				
				while (rs.next()) {
					String instanceId = rs.getString(1);
					instanceId = instanceId.trim();
					String stepId = rs.getString(2);
					stepId = stepId.trim();
					// getInt reads a NULL STEPITERATION as 0.
					Integer stepIter = rs.getInt(3);
					
						ModelIdentifier mid = null;
						// A failed model id lookup is ignored, and the timer entry is kept.
						try {
							mid = Storage.getModelId(instanceId);
						} catch (ProcessException pe) {

						}
						if (mid != null) {
							if (stepId != null) {
								PRTFragmentDef frag = ModelIndexer.getFragmentForStep(mid, stepId);
								
								if (frag != null) {
									//make sure step is not an SplitBoundaryTimerEvent. If it is do not remove its timer entry.
									if (!isSplitStepBoundaryTimerEvent(frag, stepId)) {
										// The delete always uses STEP_TIMEOUT_TYPE, so only the
										// step timer for this exact instance, step and iteration
										// is removed.
										pstmt = getStatementFromProcessEngine(
												con,
												"delete from PRTTIMERENTRY where INSTANCEID = ? and STEPID = ? and STEPITERATION = ? and TIMERTYPE = ?",
												"TIMERENTRY_DEL");
									}
									else {
										continue;
									}
								}
								//No fragment for the step, keep the timer
								else {
									continue;
								}
								pstmt.setString(1, instanceId);
								pstmt.setString(2, stepId);
								pstmt.setInt(3, stepIter);
								pstmt.setInt(4, Timeout.STEP_TIMEOUT_TYPE);
								executeUpdate(con, pstmt, true, "PRTTimerEntry", 3);
							}
						}
					}		
				return;
			}
			catch (SQLException se)
			{
				if(!checkProcessEngineDBStatus(con))
				{
					removeConnectionFromPool(con, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				}
				// Unlike the methods above, a second failure raises no ProcessException here; the
				// method just returns when the loop ends.
				wrapDBException(se);
			}
			finally {
				disposeProcessEngineConnection(con, null);
			}
		}
	}
	
	/**
	 * Checks if the step is a Split Step's BoundaryTimerEvent
	 */
	private static boolean isSplitStepBoundaryTimerEvent(PRTFragmentDef frag, String stepId) {
		
		BaseStep step = frag.getStep(stepId);
		if (step instanceof BoundaryTimerEvent) {
			
			BaseStep attachedToStep = frag.getStep(((BoundaryTimerEvent)step).getAttachedToStepId());
			if (attachedToStep instanceof ISplitStep) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Sets this server's id on process timer entries without a server id, and on
	 * step timer entries without a server id whose step fragment is known.
	 */
	public static void updateServerIdForTimers()
	{
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		for (int currIter = 0; currIter < 2; currIter++)
		{
			try
			{
				con = connectToProcessEngine();
				
					//process timers entries update		
					pstmt = getStatementFromProcessEngine(con,
						"update PRTTIMERENTRY set SERVERID = ? where SERVERID is null and TIMERTYPE = 1",
						"TIMERENTRY_UPD_SERVERID_PROC");				
					pstmt.setString(1, SERVER_ID);
					// Runs before setAutoCommit(false), so it is not part of the batch committed
					// below.
					pstmt.executeUpdate();
					
					//get all entries without server id
					pstmt = getStatementFromProcessEngine(con, "select * from PRTTIMERENTRY where SERVERID is null",
						"TIMERENTRY_GET_NULL_SERVERID");
					// Relies on INSTANCEID and STEPID being the first two columns of the table.
					// Process timers were already given a server id above, so rows still lacking
					// one with a null STEPID are skipped.
					rs = executeQuery(pstmt, "PRTTimerEntry");
					boolean update = false;
					
					//step timers update
					pstmt = null;
					con.setAutoCommit(false);
					while (rs.next()) {

						String instanceId = rs.getString(1);
						instanceId = instanceId.trim();
						String stepId = rs.getString(2);
						
						if(stepId != null){
							stepId = stepId.trim();
						}
						
						ModelIdentifier mid = null;
						try {
							mid = Storage.getModelId(instanceId);
						} catch (ProcessException pe) {

						}
						if (mid != null) {
							if (stepId != null) {
								PRTFragmentDef frag = ModelIndexer.getFragmentForStep(mid, stepId);
								if (frag != null) {
									// The statement is fetched again for each matching row and the
									// row is added to its batch. Two rows with the same instance
									// and step add the same update twice. The second changes
									// nothing, because SERVERID is no longer null.
									pstmt = getStatementFromProcessEngine(con,
										"update PRTTIMERENTRY set SERVERID = ? where SERVERID is null and INSTANCEID = ? and STEPID = ?",
										"TIMERENTRY_UPD_SERVERID_JOIN");
									update = true;
									pstmt.setString(1, SERVER_ID);
									pstmt.setString(2, instanceId);
									pstmt.setString(3, stepId);
									pstmt.addBatch();
								}
							}
						}		
					}
					
					// With no matching row, nothing is executed or committed.
					if ((pstmt != null) && update) {
						pstmt.executeBatch();
						con.commit();	
					}			
					return;
				}
		
			catch (SQLException se)
			{
				if(!checkProcessEngineDBStatus(con))
				{
					removeConnectionFromPool(con, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				}
				wrapDBException(se);
			}
			finally {
				disposeProcessEngineConnection(con, rs);
			}
		}
	}

	public static List getPIDsByMidForStat(String mid, int act)
		throws ProcessException, ISRuntimeException
	{
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List returnList = new ArrayList();
		
		for (int currIter = 0; currIter < 2; currIter++)
		{
			try
			{
				con = connectToProcessEngine();
				// Only act 10 and 11 are handled. Any other value leaves rs null, so an empty list
				// is returned.
				switch (act)
				{
					case 10 :
						pstmt = getStatementFromProcessEngine(con,
							"select instanceid from PRTPROCESS where (STATUS = ? or STATUS = ?) and modelid = ?",
							"PID_GET_RUNNING");
						pstmt.setInt(1, 1);
						pstmt.setInt(2, 6);
						pstmt.setString(3, mid);
						rs = executeQuery(pstmt, "PRTProcess");
						break;
					case 11:
						// The UNION adds instances in the statuses bound at 4 and 5 that also have
						// a row in PRTSTEPSUSPENSION. UNION drops duplicate ids.
						pstmt = getStatementFromProcessEngine(con,
							"select instanceid from PRTPROCESS where status = ? and modelid = ? UNION (select distinct(instanceid) from PRTPROCESS where modelid = ? and (status = ? or status = ?) and exists (select * from PRTSTEPSUSPENSION S2 where s2.instanceid = PRTPROCESS.instanceid))",
							"PID_GET_SUSPENDED");
						pstmt.setInt(1, 2);
						pstmt.setString(2, mid);
						pstmt.setString(3, mid);
						pstmt.setInt(4, 1);
						pstmt.setInt(5, 6);
						rs = executeQuery(pstmt, "PRTProcess");
						break;
				}
				while (rs != null && rs.next())
				{
					String pid = rs.getString(1);
					returnList.add(pid.trim());
				}

				return returnList;
			}
			catch (SQLException se)
			{
				if(!checkProcessEngineDBStatus(con))
				{
					removeConnectionFromPool(con, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				}
				if ((currIter + 1) == 2) {
					throw new ProcessException(se, PRTExceptionConstants.EXC_STORAGE);
				}
				else {
					wrapDBException(se);
				}
			}
			finally {
				disposeProcessEngineConnection(con, rs);
			}
		}
		
		return returnList;
	}


	public static List getPIDsForStat(int act)
		throws ProcessException, ISRuntimeException
	{
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List returnList = new ArrayList();
		
		for (int currIter = 0; currIter < 2; currIter++)
		{
			try
			{
				con = connectToProcessEngine();
				switch (act)
				{
					case 10 :
						pstmt = getStatementFromProcessEngine(con,
							"select instanceid from PRTPROCESS where (STATUS = ? or STATUS = ?)",
							"PID_GET_RUNNING");
						pstmt.setInt(1, 1);
						pstmt.setInt(2, 6);
						rs = executeQuery(pstmt, "PRTProcess");
						break;
					case 11:
						pstmt = getStatementFromProcessEngine(con,
							"select instanceid from PRTPROCESS where status = ? UNION (select distinct(instanceid) from PRTPROCESS where (status = ? or status = ?) and exists (select * from PRTSTEPSUSPENSION S2 where s2.instanceid = PRTPROCESS.instanceid))",
							"PID_GET_SUSPENDED");
						pstmt.setInt(1, 2);
						pstmt.setInt(2, 1);
						pstmt.setInt(3, 6);
						rs = executeQuery(pstmt, "PRTProcess");
						break;
					}
				while (rs != null && rs.next())
				{
					String pid = rs.getString(1);
					returnList.add(pid.trim());
				}

				return returnList;
			}
			catch (SQLException se)
			{
				if(!checkProcessEngineDBStatus(con))
				{
					removeConnectionFromPool(con, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				}
				if ((currIter + 1) == 2) {
					throw new ProcessException(se, PRTExceptionConstants.EXC_STORAGE);
				}
				else {
					wrapDBException(se);
				}
			}
			finally {
				disposeProcessEngineConnection(con, rs);
			}
		}
		
		return returnList;
	}

	
	/**
	 * Maps instance id to stored model version for instances of this model in the four bound
	 * statuses whose version differs from mid's. For example, with mid at version "3" and rows
	 * holding "3" and "2 ", only the second instance is returned, mapped to "2".
	 */
	public static Map<String, String> getPidsForModelVersionChange(ModelIdentifier mid)
		throws ProcessException
	{
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Map<String, String> returnMap = new HashMap<String, String>();
		
		for (int currIter = 0; currIter < 2; currIter++)
		{
			try
			{
				con = connectToProcessEngine();
			
				pstmt = getStatementFromProcessEngine(con,
					"select INSTANCEID, MODELVERSION from PRTPROCESS where (STATUS = ? or STATUS = ? or STATUS = ? or STATUS = ?) and MODELID = ?",
					"PID_GET_RUNNING2");
				pstmt.setInt(1, 1);
				pstmt.setInt(2, 2);
				pstmt.setInt(3, 8);
				pstmt.setInt(4, 6);
				pstmt.setString(5, mid.getModelId());
				rs = executeQuery(pstmt, "PRTProcess");
			
				while (rs != null && rs.next())
				{
					String pid = rs.getString(1);
					String version = rs.getString(2);
					version = version.trim();
					if( !version.equals(mid.getModelVersion())){
						returnMap.put(pid.trim(), version.trim());
					}	
				}
				return returnMap;
			}
			catch (SQLException se)
			{
				if(!checkProcessEngineDBStatus(con))
				{
					removeConnectionFromPool(con, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				}
				if ((currIter + 1) == 2) {
					throw new ProcessException(se, PRTExceptionConstants.EXC_STORAGE);
				}
				else {
					wrapDBException(se);
				}
			}
			finally {
				disposeProcessEngineConnection(con, rs);
			}
		}
		
		return returnMap;
	}
	
	
	
	/**
	 * Each element holds the subprocess instance id and step id as read, without the trimming the
	 * id lists above apply.
	 */
	public static List<StepSuspension> getSuspensionList(String pid) throws ProcessException, ISRuntimeException
	{
		ArrayList<StepSuspension> sids = new ArrayList<StepSuspension>();
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		for (int currIter = 0; currIter < 2; currIter++)
		{
			try
			{
				con = connectToProcessEngine();
			
				pstmt = getStatementFromProcessEngine(con, "select SUBPROCESSINSTANCEID, STEPID from PRTSTEPSUSPENSION where INSTANCEID = ?", "SU_GET_PID");
				pstmt.setString(1, pid);			
				rs = executeQuery(pstmt, "PRTStepSuspension");
			
				while (rs.next())
				{
					StepSuspension ss = new StepSuspension(rs.getString(1), rs.getString(2));
					sids.add(ss);
				}
				return sids;
			}
			catch(SQLException se)
			{
				if(!checkProcessEngineDBStatus(con))
				{
					removeConnectionFromPool(con, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				}
				if ((currIter + 1) == 2) {
					throw new ProcessException(se, PRTExceptionConstants.EXC_STORAGE);
				}
				else {
					wrapDBException(se);
				}
			}
			finally {
				disposeProcessEngineConnection(con, rs);
			}
		}
		
		return sids;
	}

	public static void removeSuspendedSid(String pid, String spid, String sid)
			throws ProcessException, ISRuntimeException {
		
		Connection con = null;
		PreparedStatement pstmt = null;
		for (int currIter = 0; currIter < 2; currIter++) {
			try {
				con = connectToProcessEngine();
				con.setAutoCommit(false);
				// A null sid deletes nothing and returns. A null spid needs its own IS NULL
				// statement, because "= ?" bound to null matches no row in SQL.
				if (sid != null) {
					if (spid != null) {
						pstmt = getStatementFromProcessEngine(
							con,
							"delete from PRTSTEPSUSPENSION where INSTANCEID = ? and SUBPROCESSINSTANCEID = ? and STEPID = ?",
							"SU_DEL");
						pstmt.setString(1, pid);
						pstmt.setString(2, spid);
						pstmt.setString(3, sid);
					}
					else {
						pstmt = getStatementFromProcessEngine(
							con,
							"delete from PRTSTEPSUSPENSION where INSTANCEID = ? and SUBPROCESSINSTANCEID IS NULL and STEPID = ?",
							"SU_DEL_NULL");
						pstmt.setString(1, pid);
						pstmt.setString(2, sid);
					}
					executeUpdate(con, pstmt, true, "PRTStepSuspension", 3);
				}
				return;
			}
			catch (SQLException se)
			{
				if(!checkProcessEngineDBStatus(con))
				{
					removeConnectionFromPool(con, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				}
				if ((currIter + 1) == 2) {
					throw new ProcessException(se, PRTExceptionConstants.EXC_STORAGE);
				}
				else {
					wrapDBException(se);
				}
			}
			finally {
				disposeProcessEngineConnection(con, null);
			}
		}
	}
	
	
	/**
	 * Serialises suspension inserts per pid. In standalone mode, syncvars must be set before this
	 * is called. The first caller for a pid puts a marker in it, and later callers wait on that
	 * marker. In cluster mode a StorageStepLock named "suspend" is held instead, and it is
	 * released after the insert.
	 */
	public static void pushSuspensionList(String pid, String spid, String sid)
			throws ProcessException, ISRuntimeException {
		
		Object obj = null;
		if (!Storage.isInCluster) {
			obj = syncvars.get(pid);
			if (obj != null) {
				synchronized(obj) {
					try {
						// A waiter wakes on the owner's notifyAll after its insert, or on an
						// interrupt, which is swallowed. It then does its own insert while holding
						// the same monitor.
						obj.wait();
					}
					catch (InterruptedException e) {
					}
				}
			} else {
				// The marker is the shared Boolean.TRUE instance, so every pid in this map uses
				// the same monitor below.
				obj = Boolean.TRUE;
				syncvars.put(pid, obj);
			}
		}
		else {
			//clustered mode
			try {
				obj = new StorageStepLock(pid, "suspend");
				((StorageStepLock)obj).acquire();
			} catch (Exception e) {
				throw new ProcessException(e, PRTExceptionConstants.NO_MSG);
			}	
		}
		
		synchronized(obj) {
			Connection con = null;
			PreparedStatement pstmt = null;
			for (int currIter = 0; currIter < 2; currIter++) {
				try {
					con = connectToProcessEngine();
					con.setAutoCommit(false);
					
					pstmt = getStatementFromProcessEngine(
						con, "insert into PRTSTEPSUSPENSION (INSTANCEID,SUBPROCESSINSTANCEID,STEPID,SERVERID) values (?,?,?,?)",
						"SU_ADD");
					pstmt.setString(1, pid);
					pstmt.setString(2, spid);
					pstmt.setString(3, sid);
					pstmt.setString(4, SERVER_ID);
					executeUpdate(con, pstmt, true, "PRTStepSuspension", 0);
					// A break rather than a return, so that the notify or lock release below still
					// runs after a successful insert.
					break;
				}
				catch (SQLException se) {
					if(!checkProcessEngineDBStatus(con))
					{
						removeConnectionFromPool(con, "ProcessEngine");
						throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
					}
					if ((currIter + 1) == 2) {
						throw new ProcessException(se, PRTExceptionConstants.EXC_STORAGE);
					}
					else {
						wrapDBException(se);
					}
				}
				finally {
					disposeProcessEngineConnection(con, null);
				}
			}
			
			if (!Storage.isInCluster) {
				// Wakes every caller waiting on the marker, then drops the marker so the next
				// caller for this pid becomes the owner.
				obj.notifyAll();
				syncvars.remove(pid);
			}
			else {
				try {
					((StorageLock)obj).release();
				} catch(ISRuntimeException re) {
					throw new ProcessException(re, PRTExceptionConstants.NO_MSG);
				}
			}
		}
	}
}
