package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.util.ArrayUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;

/**
 * This is the base lock class for the database locks. It also provides of a number
 * of static methods for setting various lock types on the database as well
 * as private functions for generating the right lock names.
 */
public abstract class StorageLock {

    // name of the lock table
    private static final String PRT_PROC_STEP_LOCK = "PRTProcStepLock";

    // retry settings used when acquiring a lock
    private static int maxDBRetries = Integer.parseInt("360");
    /**
     * These defaults apply until init runs: 360 attempts 1 s apart, about six minutes of waiting.
     */
    private static int sleepInterval = Integer.parseInt("1");
    /**
     * isLockExpired treats a row older than now - 3600000 ms as expired.
     */
    private static final long lockExpiry = 3600000; // 1 hour in ms

    // identifier of the lock in the database
    protected final String lockId;

    /**
     * Initializes the storage lock class. It reads the watt.prt.maxdbretries
     * property, which specifies the max number of times we will retry a failed
     * database lock before throwing an exception, and the watt.prt.sleepInterval
     * property, which specifies the seconds to wait between retries.
     *
     */
    public static void init(Properties props) {
        String propName;
        String propDefault;

        propDefault = "360";
        propName = "watt.prt.maxdbretries";
        String sMax = props.getProperty(propName, propDefault);
        try {
            // No range check. A maxDBRetries of 0 or less makes acquire retry without limit.
            // sleepInterval is in seconds.
            maxDBRetries = Integer.parseInt(sMax);
        } catch (NumberFormatException e) {
            maxDBRetries = Integer.parseInt(propDefault);
        }

        propDefault = "1";
        propName = "watt.prt.sleepInterval";
        String interval = props.getProperty(propName, propDefault);
        try {
            sleepInterval = Integer.parseInt(interval);
        } catch (NumberFormatException e) {
            sleepInterval = Integer.parseInt(propDefault);
        }

    }

    /**
     * Constructor
     *
     * @param lockId - What the lock is being acquired for
     */
    public StorageLock(String lockId) {
        this.lockId = lockId;
    }

    /**
     * Acquires a lock in the process engine database.
     *
     * @param stmtString The string version of the statement we will use for
     * 				 acquire. Passed so we can use it with different
     *				 types of locks.
     * @param stmtHandle The handle to use for the statement. Needed so we can cache
 	 * @param lockid The name of lock to be used in the database
     * @param conn The database connection to use, if null a new connection is opened
     *
     */
    protected static void acquire(String stmtString, String stmtHandle, String lockid, Connection conn) throws ProcessException, ISRuntimeException {
        boolean connOK;
        // Counts attempts starting at 1. With maxDBRetries 360, the exception follows the 360th
        // failed attempt, after 359 sleeps.
        int retries = 1;
        // Get the lock, retry if it was not acquired. Fails if an
        // InterruptedException is thrown while waiting

        boolean acquired = false;

        while (!acquired) {
            connOK = false;
            PreparedStatement stmt = null;

            try {
                // With no caller connection, each attempt opens one and finally disposes it. A
                // caller's connection is reused and never disposed here.
                if (conn == null) {
                    conn = StorageJDBC.connectToProcessEngine();
                    connOK = true;
                }

                try {
                    // Try to insert the lock
                    // Fails due to the fact the lock id is the primary key
                    boolean commit = !conn.getAutoCommit();
                    stmt = StorageJDBC.getStatementFromProcessEngine(conn, stmtString, stmtHandle);
                    stmt.setString(1, lockid);
                    stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                    stmt.setString(3, StorageJDBC.getServerId());
                    // While another row holds this lock id the insert fails. That SQLException is
                    // the normal busy path: it is logged and retried. Only a failed database
                    // status check drops the connection from the pool and ends without retry.
                    StorageJDBC.executeUpdate(conn, stmt, commit, PRT_PROC_STEP_LOCK, 0);

                    acquired = true;
                } catch (SQLException sae) {
                    if (!StorageJDBC.checkProcessEngineDBStatus(conn)) {
                        StorageJDBC.removeConnectionFromPool(conn, "ProcessEngine");
                        throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                    }
                    JL.logGeneral(8, 527, new Object[] { lockid, Integer.valueOf(retries), Integer.valueOf(maxDBRetries)});
                }
            } finally {
                if (connOK) {
                    StorageJDBC.disposeProcessEngineConnection(conn, null);
                    conn = null;
                }
            }

            if (!acquired) {
                // Check to see if we have tried the max number of times
                // infinite number of times if maxDBRetries is 0
                if (maxDBRetries > 0 && retries++ == maxDBRetries) {
                    throw new ProcessException(PRTExceptionConstants.EXC_STORE_ERROR_LOCK_ACQUIRE, ArrayUtils.ary(lockid));
                }
                try {
                    // For example, the default of 1 gives a 1000 ms pause.
                    Thread.sleep(sleepInterval * 1000); // convert seconds to ms
                } catch (InterruptedException e) {
                    throw new ProcessException(e, PRTExceptionConstants.EXC_TO_SLEEPFAIL, e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Determines if the provided lock is in the appropriate table
     * @param stmtString, the statement string
     * @param stmtHandle the handle to use for the statement
     * @param lockid, the lock we are checking for
     * @return true if lock is in table, false otherwise
     */
    protected static boolean isLocked(String stmtString, String stmtHandle, String lockid) throws ISRuntimeException {

        int retries = 0;
        // At most two attempts. If both end in an SQLException without leaving the method, false
        // is returned, so "not locked" and "unknown" look the same.
        while (retries < 2) {

            Connection conn = null;
            ResultSet lockSet = null;
            PreparedStatement stmt = null;
            try {
                conn = StorageJDBC.connectToProcessEngine();

                stmt = StorageJDBC.getStatementFromProcessEngine(conn, stmtString, stmtHandle);
                stmt.setString(1, lockid);
                lockSet = StorageJDBC.executeQuery(stmt, PRT_PROC_STEP_LOCK);
                // Any row for the id counts as locked, whatever its age.
                if (!lockSet.next()) {
                    return false;
                } else {
                    return true;
                }
            } catch (SQLException sae) {
                if (!StorageJDBC.checkProcessEngineDBStatus(conn)) {
                    StorageJDBC.removeConnectionFromPool(conn, "ProcessEngine");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
               retries++;
               StorageJDBC.wrapDBException(sae);
            } finally {
                StorageJDBC.disposeProcessEngineConnection(conn, lockSet);
            }
        }

        // locking failure. We are not sure if the lock is in table or not
        return false;
    }

    /**
     * This checks for expired locks. A lock is considered expired if
     * more then one hour has passed.
     * @param stmtString The string version of the statement we will use for
     * 				 acquire. Passed so we can use it with different
     *				 types of locks.
     * @param stmtHandle The handle to use for the statement. Needed so we can cache
     * @param lockid, the lock we are checking for
     */
    protected static boolean isLockExpired(String stmtString, String stmtHandle, String lockid) throws ISRuntimeException {

        int retries = 0;
        while (retries < 2) {
            Connection conn = null;
            ResultSet lockSet = null;
            PreparedStatement stmt = null;
            try {
                conn = StorageJDBC.connectToProcessEngine();

                stmt = StorageJDBC.getStatementFromProcessEngine(conn, stmtString,stmtHandle);
                stmt.setString(1, lockid);
                // The statement's second parameter is now minus one hour. At 12:00 the cutoff
                // passed is 11:00.
                long expiredTime = System.currentTimeMillis() - lockExpiry;
                stmt.setTimestamp(2, new Timestamp(expiredTime));
                lockSet = StorageJDBC.executeQuery(stmt, PRT_PROC_STEP_LOCK);
                if (!lockSet.next()) {
                    return false;
                } else {
                    return true;
                }
            } catch (SQLException sae) {
                if (!StorageJDBC.checkProcessEngineDBStatus(conn)) {
                    StorageJDBC.removeConnectionFromPool(conn, "ProcessEngine");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                retries++;
                StorageJDBC.wrapDBException(sae);
            } finally {
                StorageJDBC.disposeProcessEngineConnection(conn, lockSet);
            }
        }

        // could not complete isLockExpired, assume it is not expired
        return false;
    }
    /**
     * Release the lock given the appropriate lock name
     *
     * @param stmtString The string version of the statement we will use for
     * 				 acquire. Passed so we can use it with different
     *				 types of locks.
     * @param stmtHandle The handle to use for the statement. Needed so we can cache
     * @param lockid The name of the lock to be used in the database
     */
     protected static void release(String stmtString, String stmtHandle, String lockid) throws ISRuntimeException {

         int retries = 0;
         // At most two attempts. If both fail without leaving the method, it returns normally and
         // the row may remain.
         while (retries < 2) {

            Connection conn = null;
            PreparedStatement stmt = null;

            try {
                 conn = StorageJDBC.connectToProcessEngine();
                 conn.setAutoCommit(false);
                 stmt = StorageJDBC.getStatementFromProcessEngine(conn, stmtString, stmtHandle);
                 stmt.setString(1, lockid);
                 StorageJDBC.executeUpdate(conn, stmt, true, PRT_PROC_STEP_LOCK, 3);
                 return;
             } catch (SQLException sae) {
                 if (!StorageJDBC.checkProcessEngineDBStatus(conn)) {
                     StorageJDBC.removeConnectionFromPool(conn, "ProcessEngine");
                     throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                 }
                 retries++;

                 StorageJDBC.wrapDBException(sae);
             } finally {
                 StorageJDBC.disposeProcessEngineConnection(conn, null);
             }
         }
     }

     /**
      * Release any locks on this method
      * @throws ISRuntimeException
      */
     public abstract void release() throws ISRuntimeException;


    /**
     * Releases all locks belonging to server
     *
     * @param stmtString The string version of the statement we will use for
     * 				 acquire. Passed so we can use it with different
     *				 types of locks.
     * @param stmtHandle The handle to use for the statement. Needed so we can cache
     * @throws ISRuntimeException
     */
    protected static void releaseAll(String stmtString, String stmtHandle) throws ISRuntimeException {
        int retries = 0;
        while (retries < 2) {
            Connection conn = null;
            PreparedStatement stmt = null;
            try {
                conn = StorageJDBC.connectToProcessEngine();
                // Without a connection nothing is released and no error is raised.
                if (conn == null) return;
                conn.setAutoCommit(false);

                stmt = StorageJDBC.getStatementFromProcessEngine(conn, stmtString, stmtHandle);
                // Matches rows by this server's id, which acquire writes as its third parameter.
                stmt.setString(1, StorageJDBC.getServerId());
                StorageJDBC.executeUpdate(conn, stmt, true, PRT_PROC_STEP_LOCK, 3);
                return;
            } catch (SQLException sae) {
                if (!StorageJDBC.checkProcessEngineDBStatus(conn)) {
                    StorageJDBC.removeConnectionFromPool(conn, "ProcessEngine");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                retries++;
                StorageJDBC.wrapDBException(sae);
            } finally {
                StorageJDBC.disposeProcessEngineConnection(conn, null);
            }
        }
    }

	/**
	 * Creates the appropriate lock id for a step.
	 *
	 * @param procid The pid
	 * @param stepid The step id
	 * @return String The lock id for the step
	 */
	protected static String createLockId(String procid, String stepid) {
		// For example, procid "P1" with stepid null gives "P1||(nostep)", and with stepid "S2"
		// gives "P1||S2".
		return procid + "||" + (stepid == null ? "(nostep)" : stepid);
	}
}
