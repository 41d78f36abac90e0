package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

// Static database helpers for process engine storage: subprocess lookups, iteration and
// step state handling, track counts, and deletion.
public class StorageJDBC  {

    /** Server Identification */
    private static String SERVER_ID;

    /**
     * Delete statements that deleteProcess runs in array order. The first is keyed by process id
     * and iteration, the rest by the full instance id.
     */
    private static final String[] DEL_SQL;

	/**
	 * Returns the trimmed ids of subprocesses started from parentStepId of parentInstanceId. The
	 * list is empty when there are none.
	 */
	public static List<String> getSubprocesses (String parentInstanceId, String parentStepId) throws ProcessException, ISRuntimeException {
		final String sqlpsql = "select INSTANCEID from PRTPROCESS where PARENTINSTANCEID = ? and  PARENTSTEPID = ?";
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		List<String> subprocessIds = new ArrayList<String>();
		
		int exc = 0;
        while(exc < 2)
        {	
    		try {
    			conn = StorageJDBC.connectToProcessEngine();
    			stmt = StorageJDBC.getStatementFromProcessEngine(conn, sqlpsql, "PS_GET_SUBPROCESSES");
    			stmt.setString(1, parentInstanceId);
    			stmt.setString(2, parentStepId);			
    			set = StorageJDBC.executeQuery(stmt, "PRTProcess");			
    			while(set.next()) {
    				subprocessIds.add(StringUtils.trim(set.getString(1)));
    			}
    		} catch (SQLException e) {
                // This retry policy is shared by every method here. If the database is no longer
                // reachable, the connection is dropped from the pool and the call fails at once.
                // Otherwise the error is logged, the thread sleeps one second and one more attempt
                // is made. A second failure is thrown as ProcessException.
                if(!checkProcessEngineDBStatus(conn)){
                	removeConnectionFromPool(conn, "ProcessEngine");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                else if (exc + 1 == 2){
                    //we've gone through all retries, give up
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                }
                else{
                    StorageJDBC.wrapDBException(e);
                    exc++;
                    // continue skips the break below, so the query runs again on a fresh
                    // connection.
                    continue;
                }
    		}
    		finally {
    			disposeProcessEngineConnection(conn, set);
    		}
			break;
        }
		return subprocessIds;
	}
	
    /**
     * Get all sub processes under the given root instance
     * @param parentInstanceId String pid of the parent
     * @return List<String> all the sub process ids for parent
     */
    public static List<String> getAllSubprocesses(String parentInstanceId) throws ProcessException, ISRuntimeException {
    	final String sqlpid = "select * from PRTPROCESS where ROOTINSTANCEID like ? and PARENTSTEPTYPE = 3";
    	
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        List<String> subprocessIds = new ArrayList<String>();
        
        int exc = 0;
        while(exc < 2)
        {
	        try {
	            conn = StorageJDBC.connectToProcessEngine();
	            stmt = StorageJDBC.getStatementFromProcessEngine(conn, sqlpid, "PS_GET_ALL_SUBPROCESSES");
	            // The trailing wildcard makes this a prefix match on ROOTINSTANCEID. Every
	            // instance whose root id begins with parentInstanceId is included.
	            stmt.setString(1, parentInstanceId+"%");
	            set = StorageJDBC.executeQuery(stmt,"PRTProcess");
	            while (set.next()){
	            	// select * returns all columns, so this takes the first column in PRTPROCESS
	            	// table order.
	            	subprocessIds.add(StringUtils.trim(set.getString(1)));
	            }
	        }
	        catch (SQLException e) {
                if(!checkProcessEngineDBStatus(conn)){
                	removeConnectionFromPool(conn, "ProcessEngine");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                else if (exc + 1 == 2){
                    //we've gone through all retries, give up
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                }
                else{
                    StorageJDBC.wrapDBException(e);
                    exc++;
                    continue;
                }
	        }
	        finally {
	            disposeProcessEngineConnection(conn, set);
	        }
	        break;
        }
        return subprocessIds;
    }
    
	
    /**
     * Stores the last iteration for this instance.
     * @param pid
     * @param iter
     */
    public static void addNewIter(Connection conn, String pid, int iter) throws ProcessException, ISRuntimeException{
        int exc = 0;
        // commit is true only when no connection is passed in. In that case this method opens the
        // connection, drives the transaction and closes it.
        boolean commit = !(conn != null);
        boolean looping = false;
        while(exc < 2){
        	
        	looping = false;
        	
            try{
                if(conn == null){
                    //no connection passed in, so get one ourselves
                    conn = StorageJDBC.connectToProcessEngine();

                    //manage the transaction ourselves when no connection was passed in
                    if(commit)
                        conn.setAutoCommit(false);
                }

                StorageJDBC.insertNewIter(conn, pid,iter,commit);
                
                //if we get here we're successful so break
                break;

            }
            catch(SQLException e){
                if(!StorageJDBC.checkProcessEngineDBStatus(conn)){
                	removeConnectionFromPool(conn, "ProcessEngine");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                else if (exc + 1 == 2){
                    //we've gone through all retries, give up
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                }
                else{
                    StorageJDBC.wrapDBException(e);
                    exc++;
                    looping = true;
                }
            }
            finally{
                // A connection obtained here stays open while a retry is pending, so the next
                // attempt reuses it. It is closed after success or after the final failure. A
                // connection passed in by the caller is never closed here, because the caller owns
                // it and its transaction.
                if(commit && !looping){
                    //the connection was obtained here, so close it
                    StorageJDBC.disposeProcessEngineConnection(conn, null);
                }
            }
        }
    }

    private static void insertNewIter(Connection conn, String pid, int iter, boolean commit) throws SQLException{

        // The commit flag is passed through to executeUpdate. When it is false, the caller is
        // responsible for committing.
        PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, "insert into PRTINSTANCEITER (INSTANCEID,LASTITERATION,SERVERID) values (?,?,?)", "IT_ADD");

        //bind variables
        stmt.setString(1,pid);
        stmt.setInt(2,iter);
        // Each inserted iteration row records the server that wrote it.
        stmt.setString(3,StorageJDBC.SERVER_ID);

        StorageJDBC.executeUpdate(conn, stmt, commit, "PRTInstanceIter", 0);
    }

    /**
     * Gets the last iteration of the process.
     * @param pid
     * @return int   The last iteration
     */
    public static int getLastIter(String pid) throws ProcessException, ISRuntimeException {

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        // 1 is returned when the instance has no iteration row.
        int iter = 1;

        int exc = 0;
        while(exc < 2){

            try{
                conn = StorageJDBC.connectToProcessEngine();

                // only the highest iteration is needed
                stmt = StorageJDBC.getStatementFromProcessEngine(conn, "select LASTITERATION from PRTINSTANCEITER where INSTANCEID = ? order by LASTITERATION DESC", "IT_GET");
                // Because of the descending order, one row is enough to get the highest
                // LASTITERATION.
                stmt.setMaxRows(1);
                stmt.setString(1,pid);

                set = StorageJDBC.executeQuery(stmt, "PRTInstanceIter");

                while(set.next()){
                    iter = set.getInt(1);
                    break;
                }
                break;
            }
            catch(SQLException e){
                if(!checkProcessEngineDBStatus(conn)){
                	removeConnectionFromPool(conn, "ProcessEngine");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                else if (exc + 1 == 2){
                    //we've gone through all retries, give up
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                }
                else{
                    StorageJDBC.wrapDBException(e);
                    exc++;
                }
            }
            finally{
                //close all objects
                StorageJDBC.disposeProcessEngineConnection(conn, set);
            }
        }

        return iter;
    }

    /**
     * Moves the correlation entries of oldpid to the combined id of pid and iter.
     * @param pid
     * @param oldpid
     * @param iter
     */
    public static void updateCorrelation(String pid, String oldpid, int iter) throws ProcessException, ISRuntimeException {

        Connection conn = null;
        PreparedStatement stmt = null;

        int exc = 0;
        while(exc < 2){
            
            try{
                conn = StorageJDBC.connectToProcessEngine();
                // Auto-commit is turned off first, and executeUpdate is asked to commit.
                conn.setAutoCommit(false);
                
                stmt = StorageJDBC.getStatementFromProcessEngine(conn, "update WMPRTXREF set INSTANCEID = ? where INSTANCEID = ?", "XREF_UPD");
                // Correlation rows are re-keyed from oldpid to the id combined from pid and iter.
                // This is done in one committed update.
                stmt.setString(1,AuditLogging.combineIds(pid,iter));
                stmt.setString(2,oldpid);
                StorageJDBC.executeUpdate(conn, stmt, true, "WmPRTXref", 1);

                //if we got this far we were successful and can break out of the retry loop
                break;
            }
            catch(SQLException e){
                if(!checkProcessEngineDBStatus(conn)){
                	removeConnectionFromPool(conn, "ProcessEngine");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                else if (exc + 1 == 2){
                    //we've gone through all retries, give up
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                }
                else{
                    StorageJDBC.wrapDBException(e);
                    exc++;
                }
            }
            finally{
                //close all objects
                StorageJDBC.disposeProcessEngineConnection(conn, null);
            }
        }
    }


    /**
     * get the step state
     * note that this should always return a valid StepState object,
     * if not found in db a new empty StepState is returned.
     * @return StepState
     */
    public static StepState getStepState(String pid, String sid) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        int exc = 0;
        // The object is created before the query, so a missing row still yields a StepState for
        // pid and sid with its default values.
        StepState state= new StepState(pid,sid);

        while(exc < 2){
            try {
                conn = StorageJDBC.connectToProcessEngine();
                stmt = StorageJDBC.getStatementFromProcessEngine(conn, "select NEXTSTEPITERATION,LOOPCOUNTER,JOINSTATE from PRTSTEPSTATE where INSTANCEID = ? and STEPID = ?", "SS_SEL");
                //bind variables

                stmt.setString(1,pid);
                stmt.setString(2,sid);

                set = StorageJDBC.executeQuery(stmt, "PRTStepState");

                //we expect a single record
                while(set.next()){
                    // NEXTSTEPITERATION
                    state.setTryCount(set.getInt(1));
                    // LOOPCOUNTER
                    state.setLoopCounter(set.getInt(2));
                    // JOINSTATE
                    byte[] joinStateBytes = set.getBytes(3);
                    // A NULL JOINSTATE leaves the default join state untouched. saveStepState
                    // writes NULL whenever the join state is empty.
                    if (joinStateBytes != null){
                        HashMap joinStateMap = (HashMap) IDataCodingUtil.wrappedBinDecode(joinStateBytes);
                        state.setJoinState(joinStateMap);
                    }
                    break;
                }

                //if we get here we're successful so break
                break;

            }
            catch(SQLException e){
                if(!checkProcessEngineDBStatus(conn)){
                	removeConnectionFromPool(conn, "ProcessEngine");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                else if (exc + 1 == 2){
                    //we've gone through all retries, give up
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                }
                else{
                    StorageJDBC.wrapDBException(e);
                    exc++;
                }
            }
            finally {
                StorageJDBC.disposeProcessEngineConnection(conn, set);
            }
        }
        return state;
    }


    /**
     * This reads only NEXTSTEPITERATION, the same column getStepState loads as the try count.
     */
    public static int getStepStateTryCount(String pid, String sid) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        int exc = 0;
        // -1 is returned when no step state row exists.
        int tryCount = -1;

        while(exc < 2){
            try {
                conn = StorageJDBC.connectToProcessEngine();
                stmt = StorageJDBC.getStatementFromProcessEngine(conn, "select NEXTSTEPITERATION from PRTSTEPSTATE where INSTANCEID = ? and STEPID = ?", "SS_ITER_SEL");
                //bind variables

                stmt.setString(1,pid);
                stmt.setString(2,sid);

                set = StorageJDBC.executeQuery(stmt, "PRTStepState");

                //we expect a single record
                while(set.next()){
                    tryCount = set.getInt(1);
                    break;
                }

                //if we get here we're successful so break
                break;

            }
            catch(SQLException e){
                if(!checkProcessEngineDBStatus(conn)){
                	removeConnectionFromPool(conn, "ProcessEngine");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                else if (exc + 1 == 2){
                    //we've gone through all retries, give up
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                }
                else{
                    StorageJDBC.wrapDBException(e);
                    exc++;
                }
            }
            finally {
                StorageJDBC.disposeProcessEngineConnection(conn, set);
            }
        }
        return tryCount;
    }

    // Updates the step state, inserting a new row if none exists yet.
    public static void saveStepState(StepState state) throws ProcessException, ISRuntimeException {

        Connection conn = null;
        PreparedStatement stmt = null;
        int exc = 0;
        byte[] encodedJoinState = null;
        // The join state is encoded once, before the retry loop, so every attempt writes the same
        // bytes. An empty map is stored as SQL NULL. getJoinState() must not return null here.
        if(!state.getJoinState().isEmpty()){
            //only serialize non-empty join states
            encodedJoinState = IDataCodingUtil.wrappedBinEncode(state.getJoinState());
        }


        while(exc < 2){
            try{
                conn = StorageJDBC.connectToProcessEngine();

                //we are doing multiple statements so set autocommit to false
                conn.setAutoCommit(false);
                stmt = StorageJDBC.getStatementFromProcessEngine(conn, "update PRTSTEPSTATE set NEXTSTEPITERATION = ?, LOOPCOUNTER = ?, JOINSTATE = ? where INSTANCEID = ? and STEPID = ?", "SS_UPD");
                //bind variables
                stmt.setInt(1,state.getTryCount());
                stmt.setInt(2,state.getLoopCounter());
                if (encodedJoinState != null)
                    stmt.setBytes(3, encodedJoinState);
                else
                    stmt.setNull(3, java.sql.Types.LONGVARBINARY);
                stmt.setString(4,state.getInstanceId());
                stmt.setString(5,state.getStepId());

                int res = StorageJDBC.executeUpdate(conn, stmt, true, "PRTStepState", 1);

                //if we don't have a record updated then create one
                if (res == 0) {
                    stmt = StorageJDBC.getStatementFromProcessEngine(conn, "insert into PRTSTEPSTATE (INSTANCEID,STEPID,NEXTSTEPITERATION,LOOPCOUNTER,JOINSTATE,SERVERID) values (?,?,?,?,?,?)", "SS_INS");
                    //bind variables
                    stmt.setString(1,state.getInstanceId());
                    stmt.setString(2,state.getStepId());
                    stmt.setInt(3,state.getTryCount());
                    stmt.setInt(4,state.getLoopCounter());
                    if (encodedJoinState != null)
                        stmt.setBytes(5, encodedJoinState);
                    else
                        stmt.setNull(5, java.sql.Types.LONGVARBINARY);
                    // Each inserted step state row records the server that wrote it.
                    stmt.setString(6,StorageJDBC.SERVER_ID);

                    StorageJDBC.executeUpdate(conn, stmt, true, "PRTStepState", 0);
                }

                //if we got this far we were successful and can break out of the retry loop
                break;
            }
            catch(SQLException e){
                if(!checkProcessEngineDBStatus(conn)){
                	removeConnectionFromPool(conn, "ProcessEngine");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                else if (exc + 1 == 2){
                    //we've gone through all retries, give up
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                }
                else{
                    StorageJDBC.wrapDBException(e);
                    exc++;
                }
            }
            finally{
                //close all objects
                StorageJDBC.disposeProcessEngineConnection(conn, null);
            }
        }
    }

    /**
     * Get the track count for the process id passed in
     */
    public static int getProcessThreadCount(String pid) throws ProcessException, ISRuntimeException {
        // -1 is returned when the instance has no WMPRTSTORE row.
        int count = -1;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        int exc = 0;

        while(exc < 2){
            try {
                conn = StorageJDBC.connectToProcessEngine();
                stmt = StorageJDBC.getStatementFromProcessEngine(conn, "select TRACKCOUNT from WMPRTSTORE where INSTANCEID = ?", "STORE_SEL");
                stmt.setString(1,pid);
                set = StorageJDBC.executeQuery(stmt, "WmPRTStore");

                while(set.next()){
                    count = set.getInt(1);
                    break;
                }
                break;     
            } catch (SQLException ex) {
                if(!checkProcessEngineDBStatus(conn)){
                	removeConnectionFromPool(conn, "ProcessEngine");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                else if (exc + 1 == 2){
                    // The final failure here is reported with EXC_IM_NOCONN rather than the
                    // EXC_STORAGE used by the other lookups.
                    throw new ProcessException(ex, PRTExceptionConstants.EXC_IM_NOCONN);
                }
                else{
                    StorageJDBC.wrapDBException(ex);
                    exc++;
                }
            }
            finally {
                //close all objects
                StorageJDBC.disposeProcessEngineConnection(conn, set);
            }
        }
        return count;
    }

    /**
     * Update track count
     */
    public static int updateTrack(Connection conn, String pid, int delta, boolean force) throws ProcessException, ISRuntimeException {
    	
        int exc = 0;
        int count = -1;
        // commit is true only when no connection is passed in. In that case this method owns the
        // connection, its transaction and its closing.
        boolean commit = !(conn != null);
        boolean looping = false;

        while(exc < 2){
        	
        	looping = false;

            try{
            	
                if(conn == null){
                    //we haven't been passed in a connection so we're ok to get one ourselves
                    //and manage the transaction ourselves
                	conn = StorageJDBC.connectToProcessEngine();
                	if(commit)
                		conn.setAutoCommit(false);
                }

                // With force, a new row is inserted with delta as its count, and -1 is returned.
                // Otherwise the existing count is adjusted and the new total is returned.
                if(force)
                	insertTrackCount(conn, pid, delta,commit);
                else 
                    count = updateTrackCount(conn,pid,delta, commit);

                //if we got this far we were successful, break out of the retry loop
                break;
            }
            catch(SQLException e){
                if(!checkProcessEngineDBStatus(conn)){
                	removeConnectionFromPool(conn, "ProcessEngine");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                else if (exc + 1 == 2){
                    //we've gone through all retries, give up
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                }
                else{
                    // The SQLException is wrapped with EXC_IM_UPD and the pid for the log entry.
                    // It is not thrown, and the retry goes ahead.
                    StorageJDBC.wrapDBException(new ProcessException(e, PRTExceptionConstants.EXC_IM_UPD, pid));
                    exc++;
                    looping = true;
                }
            }
            finally{
                // Same ownership rule as in addNewIter: a connection kept for a pending retry is
                // reused, and a caller's connection is left open.
                if(commit && !looping){
                    //we were not passed in a connection from outside this method so we're ok to close.
                    //we are all done
                    StorageJDBC.disposeProcessEngineConnection(conn, null);
                }
            }
        }
        
        return count;
    }

    private static int updateTrackCount(Connection conn, String pid,int delta, boolean commit) throws SQLException{

    		if(commit)
    			conn.setAutoCommit(false);
    		try{
    			PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, "update WMPRTSTORE set TRACKCOUNT = TRACKCOUNT + ? where INSTANCEID = ?", "STORE_UPD");
    			stmt.setInt(1,delta);
    			stmt.setString(2,pid);

    			// The update is not committed by this call. The commit happens in the finally
    			// block below, and only when this method owns the transaction.
    			int res = StorageJDBC.executeUpdate(conn, stmt, false, "WmPRTStore", 1);
    			//if there isn't a record yet we need to add one
    			if (res == 0){
    				insertTrackCount(conn, pid, delta,commit);
    				// A missing row is created with delta as its count, so delta is also the new
    				// total.
    				return delta;
    			}
    			else{
    				// The read-back runs on the same connection and so sees the update just made.
    				// For example, a stored 2 with delta -1 returns 1.
    				stmt = StorageJDBC.getStatementFromProcessEngine(conn, "select TRACKCOUNT from WMPRTSTORE where INSTANCEID = ?", "STORE_SEL");
    				stmt.setString(1,pid);
    				ResultSet set = StorageJDBC.executeQuery(stmt, "WmPRTStore");
    				int count = -1;
    				while(set.next()){
    					count = set.getInt(1);
    					break;
    				}
    				return count;
    			}
    		}
    		finally{
    			// This runs whether the statements succeeded or threw. It then restores
    			// auto-commit on the connection.
    			if(commit){
    				conn.commit();
    				conn.setAutoCommit(true);
    			}
    		}
    }

    private static void insertTrackCount (Connection conn, String pid, int delta, boolean commit) throws SQLException {

     PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, "insert into WMPRTSTORE (INSTANCEID,TRACKCOUNT) values (?,?)", "STORE_INS");

     stmt.setString(1,pid);
     stmt.setInt(2,delta);

     StorageJDBC.executeUpdate(conn, stmt, commit, "WmPRTStore", 0);
  }

	/**
	 * Returns every instance id recorded under this external id. The list is empty when there are
	 * none.
	 */
	public static List<String> getPidsForExternalId(String externalId) throws ProcessException, ISRuntimeException{
		
		final String sql = "select INSTANCEID from PRTPROCESS where EXTERNALID = ?";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet res = null;
		int exc = 0;
		List<String> pids = new ArrayList<String>();
		
		while(exc < 2){
			try{
				conn = connectToProcessEngine();
				
				stmt = getStatementFromProcessEngine(conn, sql, "PS_GETEXTID");
				stmt.setString(1, externalId);
				res = stmt.executeQuery();
				
				while(res.next())
					pids.add(res.getString(1));
				
				
				break;
			}catch(SQLException e){
				if(!checkProcessEngineDBStatus(conn)){
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				}
				else if(exc + 1 == 2){
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				}
				else{
					wrapDBException(new ProcessException(e, PRTExceptionConstants.EXC_STORAGE));
					exc++;
				}
            }finally {
                disposeProcessEngineConnection(conn, res);
            }
		}
		return pids;
	}
	
	public static boolean deleteProcess(String pid) throws ProcessException, ISRuntimeException{
        Connection conn = null;
        PreparedStatement stmt = null;
        int exc = 0;
        boolean result = false;
        
        while(exc < 2){
            try {
                //get a connection so we can set autocommit to false
                conn = StorageJDBC.connectToProcessEngine();
                conn.setAutoCommit(false);

            	// Deletion waits while the "StorageCleaner" lock is held, polling once per second.
            	// An interrupt during the sleep is ignored and polling goes on, so this call
            	// blocks for as long as that lock stays held.
            	while(StorageProcLock.isLocked("StorageCleaner")) {
    				try {
    					Thread.sleep(1*1000);
    				}catch(InterruptedException e){}
            	}
            	
                for (int i = 0; i < DEL_SQL.length; i++){
                	String sql = DEL_SQL[i];

                	stmt = StorageJDBC.getStatementFromProcessEngine(conn, sql, "DEL_SQL" + Integer.toString(i));
                	
                	// The first DEL_SQL statement is keyed by the process id and the iteration
                	// split out of pid. Every other statement is keyed by the full pid.
                	if (i == 0) {
                		//parameter 1 is the process id
                        stmt.setString(1, AuditLogging.getProcessID(pid));
                        //parameter 2 is the iteration
                        Integer iter = AuditLogging.getIteration(pid);
                        stmt.setInt(2,iter);
                	} else {
                        stmt.setString(1, pid);
                	}

                	int count = stmt.executeUpdate();
                	// The result becomes true once any statement removes at least one row.
                	if (count > 0)
                		result = true;
                	// Each delete statement is committed on its own. If a later statement throws,
                	// the rows removed by the earlier statements stay deleted.
                	conn.commit();
                } 

                // clear Value Collections cache
                StorageMemory.cacheCleanup(pid);
            }
            catch(SQLException e){
                if(!checkProcessEngineDBStatus(conn)){
                	removeConnectionFromPool(conn, "ProcessEngine");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                else if (exc + 1 == 2){
                    //we've gone through all retries, give up
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                }
                else{
                    StorageJDBC.wrapDBException(new ProcessException(e, PRTExceptionConstants.EXC_STORAGE));
                    exc++;
                    return false;
                }
            }
            finally{
                disposeProcessEngineConnection(conn, null);
            }
            break;
        }
        return result;
	}


    /**
     * Get the connection from the database pool so we can do
     * something with it.
     *
     * @return Connection from the pool
     * @throws ISRuntimeException Unable to get a connection
     */
    public static Connection connectToProcessAudit() throws ISRuntimeException {
    	return getConnectionFromPool("ProcessAudit");
    }
    
    
    /**
     * Get the connection from the database pool so we can do
     * something with it.
     *
     * @return Connection from the pool
     * @throws ISRuntimeException Unable to get a connection
     */
    public static Connection connectToProcessEngine() throws ISRuntimeException {
    	return getConnectionFromPool("ProcessEngine");
    }

    public static Connection connectToISCoreAudit() throws ISRuntimeException {
    	return getConnectionFromPool("ISCoreAudit");
    }

    protected static Connection getConnectionFromPool(String poolName) throws ISRuntimeException {
    	Date startDB = null;
        Connection conn = null;
        try {
        	// Connection time is measured only when performance collection is enabled. It is
        	// reported once the pool hands back a connection.
        	if (PerformanceCollector.isPerfCollectionEnabled()) {
        		startDB = new Date();
        	}
            conn = JDBCConnectionManager.getConnection(poolName);
            if (PerformanceCollector.isPerfCollectionEnabled()) {
            	PerformanceCollector.addDatabaseConnectionTime(startDB, new Date());
            }
            if (conn != null){
            	// Every borrowed connection starts in auto-commit mode, whatever a previous user
            	// left set. Methods here that need a transaction turn it off afterwards.
            	conn.setAutoCommit(true);
            }
            // The pool's result is returned as is, null included.
            return conn;
        } catch (SQLException e) {
            throw new ISRuntimeException(e);
        }
    }

    /**
     * This method is called when a checked DB exception is caught.
     * We're simply going to log the exception, sleep, then retry to
     * execute the operation.
     */
    public static void wrapDBException(Exception exc){

        // Logs the failure under message 512, then waits one second before the caller's next
        // attempt. An interrupt cuts the wait short and is not propagated.
        MessageLogger.exceptionGeneral(512,exc);


        //sleep for 1000ms
        try{Thread.sleep(1000);}catch(InterruptedException e){}
    }
}
