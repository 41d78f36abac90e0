/*
 * Periodically deletes expired process-engine rows from the database and then drops the matching
 * in-memory entries. init reads the interval and expiry ages from properties, in seconds, and
 * schedules one instance as a CronJob; stop cancels that job. Each run makes a single cutoff time,
 * clears a stale StorageCleaner lock, takes the lock, and reads the instance and external ids
 * about to go. It then deletes in one transaction, through a stored procedure if the database has
 * one or else through the SQL arrays below. In-memory cleanup happens only if that transaction
 * commits. All settings live in static fields that init writes and run reads.
 */
package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.prt.PRTProperties;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.resources.logging.JL;
import com.wm.util.CronJob;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * Cleans the Process Engine data from the tables on a regular interval.
 */
public class StorageCleaner implements Runnable {

    /**
     * The one scheduled instance; init creates it and stop clears it.
     */
    private static StorageCleaner cleaner = null;
    /**
     * A non-null value means a job is scheduled; stop cancels the job through this reference.
     */
    private static CronJob cleanerTask;

    /**
     * Age in milliseconds after which completed processes (status 4 or 5) are removed; always
     * positive once init has passed the interval check.
     */
    private static long processExpire;
    /**
     * Age in milliseconds for failed processes (status 3); 0 turns off every failed-process select
     * and delete.
     */
    private static long failedProcessExpire;
    /**
     * Read only on the stored-procedure path, where a value of 0 or less is passed as SQL NULL.
     */
    private static long failedNotEscalatedProcessExpire;

    private static final String STORED_PROC_NAME = "PESTORAGECLEANER";
    /**
     * Set after the first run's lookup whether or not the procedure was found, so the lookup never
     * runs again, even across stop and init.
     */
    private static boolean checkedStoredProcedure = false;
    private static boolean useStoredProcedure = false;

    // SQL for deleting completed processes.
    private static final String[] DEL_COMPLETED_SQL = {
            "delete from PRTINSTANCEITER where (INSTANCEID, LASTITERATION) "+
                    "in (select SUBSTR(INSTANCEID,1,36), SUBSTR(INSTANCEID,38) "+
                    "from PRTPROCESS where CURRENTTIME < ? "+
                    "and (STATUS = 4 OR STATUS = 5))",
            "delete from WMPRTXREF where INSTANCEID "+
                    "in (select INSTANCEID from PRTPROCESS "+
                    "where CURRENTTIME < ? and (STATUS = 4 OR STATUS = 5))",
            "delete from PRTSTEPSTATE where INSTANCEID "+
                    "in (select INSTANCEID from PRTPROCESS "+
                    "where CURRENTTIME < ? and (STATUS = 4 OR STATUS = 5))",
            "delete from PRTSTEPSUSPENSION where INSTANCEID "+
                    "in (select INSTANCEID from PRTPROCESS "+
                    "where CURRENTTIME < ? and (STATUS = 4 OR STATUS = 5))",
            "delete from PRTSTEPQUEUE where INSTANCEID "+
                    "in (select INSTANCEID from PRTPROCESS "+
                    "where CURRENTTIME < ? and (STATUS = 4 OR STATUS = 5))",
            "delete from WMPRTSTORE where INSTANCEID "+
                    "in (select INSTANCEID from PRTPROCESS "+
                    "where CURRENTTIME < ? and (STATUS = 4 OR STATUS = 5))",
            "delete from PRTTIMERENTRY where INSTANCEID "+
                    "in (select INSTANCEID from PRTPROCESS "+
                    "where CURRENTTIME < ? and (STATUS = 4 OR STATUS = 5))",
            "delete from PRTUUIDPIDXREF where INSTANCEID "+
                    "in (select INSTANCEID from PRTPROCESS "+
                    "where CURRENTTIME < ? and (STATUS = 4 OR STATUS = 5))",
            "delete from PRTPROCESS where CURRENTTIME < ? "+
                    "and (STATUS = 4 OR STATUS = 5)"
    };

    // SQL for deleting failed processes.
    private static final String[] DEL_FAILED_SQL = {
            "delete from PRTINSTANCEITER where (INSTANCEID, LASTITERATION) "+
                    "in (select SUBSTR(INSTANCEID,1,36), SUBSTR(INSTANCEID,38) "+
                    "from PRTPROCESS where CURRENTTIME < ? and STATUS = 3)",
            "delete from WMPRTXREF where INSTANCEID "+
                    "in (select INSTANCEID from PRTPROCESS "+
                    "where CURRENTTIME < ? and STATUS = 3)",
            "delete from PRTSTEPSTATE where INSTANCEID "+
                    "in (select INSTANCEID from PRTPROCESS "+
                    "where CURRENTTIME < ? and STATUS = 3)",
            "delete from PRTSTEPSUSPENSION where INSTANCEID "+
                    "in (select INSTANCEID from PRTPROCESS "+
                    "where CURRENTTIME < ? and STATUS = 3)",
            "delete from PRTSTEPQUEUE where INSTANCEID "+
                    "in (select INSTANCEID from PRTPROCESS "+
                    "where CURRENTTIME < ? and STATUS = 3)",
            "delete from WMPRTSTORE where INSTANCEID "+
                    "in (select INSTANCEID from PRTPROCESS "+
                    "where CURRENTTIME < ? and STATUS = 3)",
            "delete from PRTTIMERENTRY where INSTANCEID "+
                    "in (select INSTANCEID from PRTPROCESS "+
                    "where CURRENTTIME < ? and STATUS = 3)",
            "delete from PRTUUIDPIDXREF where INSTANCEID "+
                    "in (select INSTANCEID from PRTPROCESS "+
                    "where CURRENTTIME < ? and STATUS = 3)",
            "delete from PRTPROCESS where CURRENTTIME < ? "+
                    "and STATUS = 3"
    };

    // SQL for deleting orphans.
    private static final String[] DEL_ORPHAN_SQL = {
            "delete from PRTINSTANCEITER where (INSTANCEID, LASTITERATION) "+
                    "not in (select SUBSTR(INSTANCEID,1,36), SUBSTR(INSTANCEID,38) "+
                    "from PRTPROCESS)",
            "delete from WMPRTXREF where INSTANCEID "+
                    "not in (select INSTANCEID from PRTPROCESS)",
            "delete from PRTSTEPSTATE where INSTANCEID "+
                    "not in (select INSTANCEID from PRTPROCESS)",
            "delete from PRTSTEPSUSPENSION where INSTANCEID "+
                    "not in (select INSTANCEID from PRTPROCESS)",
            "delete from PRTSTEPQUEUE where INSTANCEID "+
                    "not in (select INSTANCEID from PRTPROCESS)",
            "delete from WMPRTSTORE where INSTANCEID "+
                    "not in (select INSTANCEID from PRTPROCESS)",
            "delete from PRTTIMERENTRY where INSTANCEID "+
                    "not in (select INSTANCEID from PRTPROCESS)",
            "delete from PRTUUIDPIDXREF where INSTANCEID "+
                    "not in (select INSTANCEID from PRTPROCESS)",
    };

    /**
     * Uses the same filter as the last statement of DEL_COMPLETED_SQL, so the ids read match the
     * process rows that are about to be deleted.
     */
    private static final String SEL_COMPLETED_PID = "select INSTANCEID "+
            "from PRTPROCESS where CURRENTTIME < ? "+
            "and (STATUS = 4 OR STATUS = 5)";

    private static final String SEL_FAILED_PID = "select INSTANCEID "+
            "from PRTPROCESS where CURRENTTIME < ? "+
            "and STATUS = 3";

    /**
     * Reaches external ids through WMPRTXREF, so it has to run before the delete arrays remove
     * those cross-reference rows.
     */
    private static final String SEL_COMPLETED_CID = "select EXTERNALID "+
            "from WMPRTXREF where INSTANCEID in "+
            "(select INSTANCEID from PRTPROCESS "+
            "where CURRENTTIME < ? "+
            "and (STATUS = 4 OR STATUS = 5))";

    private static final String SEL_FAILED_CID = "select EXTERNALID "+
            "from WMPRTXREF where INSTANCEID in "+
            "(select INSTANCEID from PRTPROCESS "+
            "where CURRENTTIME < ? "+
            "and STATUS = 3)";

    /**
     * Name of the StorageProcLock that run checks for expiry, acquires and releases.
     */
    public static final String LOCK_ID = "StorageCleaner";

    /**
     * Initializes regularly scheduled task to clean the process engine tables
     */
    public static void init(Properties props) {
        String propName;
        String propDefault;

        long interval = 0;
        propDefault = "600";
        propName = "watt.prt.cleanInterval";
        String propValue = props.getProperty(propName, propDefault);
        try {
            // The property is in seconds, so the default "600" gives 600000 ms; a value that is
            // not a number falls back to the default.
            interval = Long.parseLong(propValue) * 1000;
        } catch (NumberFormatException e) {
            interval = Long.parseLong(propDefault) * 1000;
        }

        // An interval of 0 or less disables the cleaner: nothing is scheduled, and the expiry
        // fields below are not read.
        if (interval <= 0) {
            JL.logGeneral(5, 520);
            return;
        } else {
            JL.logGeneral(5, 513, new Object[] { Long.valueOf(interval / 1000) });
        }

        propDefault = "60";
        propName = "watt.prt.processExpire";
        propValue = props.getProperty(propName, propDefault);
        try {
            processExpire = Long.parseLong(propValue) * 1000;
        } catch (NumberFormatException e) {
            processExpire = Long.parseLong(propDefault) * 1000;
        }

        // Unlike the interval, a non-positive expiry does not disable anything; it is reset to the
        // 60-second default.
        if (processExpire <= 0) {
            // invalid process expire value interval - use default
            processExpire = Long.parseLong(propDefault) * 1000;
        }
        JL.logGeneral(5, 519, new Object[] { Long.valueOf(processExpire / 1000) });

        propDefault = "3600";
        propName = "watt.prt.failedProcessExpire";
        propValue = props.getProperty(propName, propDefault);
        try {
            failedProcessExpire = Long.parseLong(propValue) * 1000;
        } catch (NumberFormatException e) {
            failedProcessExpire = Long.parseLong(propDefault) * 1000;
        }
        // A negative value is clamped to 0 so that the later "> 0" checks treat it as disabled.
        if (failedProcessExpire <= 0) {
            failedProcessExpire = 0;
            JL.logGeneral(5, 523);
        } else {
            JL.logGeneral(5, 522, new Object[] { Long.valueOf(failedProcessExpire / 1000) });
        }

        propDefault = "0";
        propName = "watt.prt.failedNotEscalatedProcessExpire";
        propValue = props.getProperty(propName, propDefault);
        try {
            failedNotEscalatedProcessExpire = Long.parseLong(propValue) * 1000;
        } catch (NumberFormatException e) {
            // A bad value becomes 0 (disabled) rather than the default, and a negative value is
            // kept, which the stored-procedure path also treats as disabled.
            failedNotEscalatedProcessExpire = 0;
        }

        cleaner = new StorageCleaner();
        // The interval passed here is in milliseconds, as converted above.
        cleanerTask = new CronJob("PE Storage Cleaner", cleaner, 0, interval, Scheduler.getCron(), true);
        Scheduler.scheduleTask(cleanerTask);
    }
    /**
     * Stop the scheduled task which removes completed processes from the engine.
     */
    public static void stop() {
        // Does nothing if init returned early or stop was already called.
        if (cleanerTask != null) {
            Scheduler.cancelTask(cleanerTask);
            cleanerTask = null;
            cleaner = null;
        }
    }

    /**
     * Cleans the Process Engine data from tables.
     */
    @Override
    public void run() {
        // One timestamp for the whole run keeps the id queries and the deletes on the same cutoff.
        // For example, now = 1,000,000,000 and processExpire = 60000 give a completed cutoff of
        // 999,940,000.
        long now = System.currentTimeMillis();
        StorageProcLock lock = new StorageProcLock(LOCK_ID);
        // Taken before the lock because acquire inserts the lock row through this same connection.
        Connection conn = StorageJDBC.connectToProcessEngine();

        if (!checkedStoredProcedure) {
            // storedProcedureExists opens its own connection, separate from conn.
            if (storedProcedureExists(STORED_PROC_NAME)) {
                useStoredProcedure = true;
            }
            checkedStoredProcedure = true;
        }

        // release an expired lock left over by a previous run
        try {
            // Errors here are ignored on purpose; a database problem will surface from acquire
            // below.
            if (StorageProcLock.isLockExpired(LOCK_ID)) {
                lock.release();
            }
        } catch (Exception e) {
            // Database error, exception will be thrown below
        }

        try {
            // If acquiring fails, this block returns before the try/finally below, so the
            // connection is disposed here and no release is attempted.
            lock.acquire(conn);
        } catch (Exception e) {
            StorageJDBC.disposeProcessEngineConnection(conn, null);
            JL.logGeneral(2, 521, new Object[] { e.getLocalizedMessage() });
            return;
        }

        try {
            // Ids are read before cleanupTables because once the rows are deleted they can no
            // longer be found.
            Set<String> donePid = getCleanupPids(conn, now);
            Set<String> doneCid = getCleanupCids(conn, now);
            // Memory is cleaned only after a commit. After a rollback the rows still exist, so
            // their sync variables and correlation ids are kept.
            boolean cleanupSuccess = cleanupTables(conn, now);
            if (cleanupSuccess) {
                Iterator<String> iter = doneCid.iterator();
                while (iter.hasNext()) {
                    CrossRef.removeSyncVar(iter.next());
                }
                StorageMemory.cleanupCorrIDs(donePid);

                // Now clean up any in memory data in case process was de-cached and not referenced
                StorageMemory.cleanupExpiredDecachedPids(processExpire);
            }

            long end = System.currentTimeMillis();
            // The duration is logged at level 3 normally, and at level 5 when the suppress
            // property is set.
            if (!PRTProperties.isSuppressStorageCleanerLog()) {
                JL.logGeneral(3, 517, new Object[] { Long.valueOf(end - now) });
            } else {
                JL.logGeneral(5, 517, new Object[] { Long.valueOf(end - now) });
            }
        } catch (SQLException e) {
            // Covers the id queries; finally still disposes the connection and releases the lock.
            MessageLogger.exceptionGeneral(512, e);
            return;
        } finally {
            // Runs on every path after acquire succeeded, including the SQLException return; a
            // release failure is only logged so it cannot hide the run's outcome.
            StorageJDBC.disposeProcessEngineConnection(conn, null);
            // go release lock anyway
            try {
                lock.release();
            } catch (ISRuntimeException e) {
                MessageLogger.exceptionGeneral(512, e);
            }
        }
    }

    /**
     * Do the query to get the PIDs of all the instances the
     * cleaner is about to delete.
     * @param conn, the jdbc connection we are using
     * @param now, the current time; it shouldn't go back in time
     * @throws SQLException
     */
    private Set<String> getCleanupPids(Connection conn, long now) throws SQLException {
        // Merges the completed ids (cutoff now - processExpire) with the failed ids (cutoff now -
        // failedProcessExpire, only if that is positive); the HashSet drops duplicates.
        Set<String> returnSet = new HashSet<String>();
        PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, SEL_COMPLETED_PID, "SEL_COMPLETED_PID");
        stmt.setTimestamp(1, new Timestamp(now - processExpire));
        ResultSet set = StorageJDBC.executeQuery(stmt, "PRTProcess");
        while (set.next()) {
            returnSet.add(set.getString(1));
        }
        set.close();
        if (failedProcessExpire > 0) {
            stmt = StorageJDBC.getStatementFromProcessEngine(conn, SEL_FAILED_PID, "SEL_FAILED_PID");
            stmt.setTimestamp(1, new Timestamp(now - failedProcessExpire));
            set = StorageJDBC.executeQuery(stmt, "PRTProcess");
            while (set.next()) {
                returnSet.add(set.getString(1));
            }
            set.close();
        }
        return returnSet;
    }

    /**
     * Do the query to get the CIDs of all the instances the
     * cleaner is about to delete.
     * @param conn, the jdbc connection we are using
     * @param now, the current time; it shouldn't go back in time
     * @throws SQLException
     */
    private Set<String> getCleanupCids(Connection conn, long now) throws SQLException {
        // Same structure as getCleanupPids, but returns EXTERNALID values from WMPRTXREF for the
        // same two sets of processes.
        Set<String> returnSet = new HashSet<String>();
        PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, SEL_COMPLETED_CID, "SEL_COMPLETED_CID");
        stmt.setTimestamp(1, new Timestamp(now - processExpire));
        ResultSet set = StorageJDBC.executeQuery(stmt, "WmPRTXref");
        while (set.next()) {
            returnSet.add(set.getString(1));
        }
        set.close();
        if (failedProcessExpire > 0) {
            stmt = StorageJDBC.getStatementFromProcessEngine(conn, SEL_FAILED_CID, "SEL_FAILED_CID");
            stmt.setTimestamp(1, new Timestamp(now - failedProcessExpire));
            set = StorageJDBC.executeQuery(stmt, "WmPRTXref");
            while (set.next()) {
                returnSet.add(set.getString(1));
            }
            set.close();
        }
        return returnSet;
    }

    /**
     * Cleans the Process Engine data from the process engine datasource tables
     * @param conn, the jdbc connection we are using
     * @param now, the current time; it shouldn't go back in time
     */
    private boolean cleanupTables(Connection conn, long now) {
        try {
             // Delete in a transaction
            conn.setAutoCommit(false);
            if (useStoredProcedure) {
                if (!PRTProperties.isSuppressStorageCleanerLog()) {
                    JL.logGeneral(3, 514);
                } else {
                    JL.logGeneral(5, 514);
                }
                // Parameters are the completed cutoff, the failed cutoff or NULL, the
                // not-escalated cutoff or NULL, and an integer status out parameter.
                CallableStatement proc = conn.prepareCall("{ call "+STORED_PROC_NAME+"(?,?,?,?) }");
                try {
                    proc.setTimestamp(1, new Timestamp(now - processExpire));
                    if (failedProcessExpire > 0) {
                        proc.setTimestamp(2, new Timestamp(now - failedProcessExpire));
                    } else {
                        proc.setNull(2, Types.TIMESTAMP);
                    }
                    if (failedNotEscalatedProcessExpire > 0) {
                        proc.setTimestamp(3, new Timestamp(now - failedNotEscalatedProcessExpire));
                    } else {
                        proc.setNull(3, Types.TIMESTAMP);
                    }
                    proc.registerOutParameter(4, Types.INTEGER);
                    proc.execute();
                    int status = proc.getInt(4);
                    // A nonzero status is only logged; the transaction is still committed and true
                    // is returned.
                    if (status != 0) {
                        MessageLogger.exceptionGeneral(514, new Exception(" status "+status));
                    }
                } finally {
                    proc.close();
                }
            } else {
                JL.logGeneral(5, 515);
                // Each array deletes child tables first and PRTPROCESS last, because the child
                // subqueries select from PRTPROCESS; removing it earlier would leave those
                // subqueries with nothing to match. PRTINSTANCEITER is matched on the first 36
                // characters of INSTANCEID and the part from character 38 onward.
                for (int i = 0; i < DEL_COMPLETED_SQL.length; i++) {
                    // The handle name carries the index, so index 3 gives "DEL_COMPLETED_SQL3" and
                    // each statement gets its own handle.
                    PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, DEL_COMPLETED_SQL[i], "DEL_COMPLETED_SQL"+Integer.toString(i));
                    stmt.setTimestamp(1, new Timestamp(now - processExpire));
                    stmt.executeUpdate();
                }
                if (failedProcessExpire > 0) {
                    for (int i = 0; i < DEL_FAILED_SQL.length; i++) {
                        PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, DEL_FAILED_SQL[i], "DEL_FAILED_SQL"+Integer.toString(i));
                        stmt.setTimestamp(1, new Timestamp(now - failedProcessExpire));
                        stmt.executeUpdate();
                    }
                }

                // clean orphan entries
                for (int i = 0; i < DEL_ORPHAN_SQL.length; i++) {
                    // Takes no timestamp; it removes any child row whose INSTANCEID has no
                    // PRTPROCESS row, including rows left behind by earlier runs.
                    PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, DEL_ORPHAN_SQL[i], "DEL_ORPHAN_SQL"+Integer.toString(i));
                    stmt.executeUpdate();
                }
           }
            conn.commit();
        } catch (SQLException e) {
            MessageLogger.exceptionGeneral(512, e);
            try {
                conn.rollback();
            } catch (SQLException e1) {
                MessageLogger.exceptionGeneral(512, e1);
            }
            return false;
        }
        return true;
    }

    /**
     * Determine if the specified stored procedure exists in the database.
     * @param storedProcName
     */
    private static boolean storedProcedureExists(String storedProcName) {
        // Tries four lookups in order: procedures with the name as given, procedures in lowercase,
        // then functions in both cases. The first match returns true. The case variants cover
        // databases that store the name in different case.
        Connection conn = null;
        ResultSet set = null;
        try {
            conn = StorageJDBC.connectToProcessEngine();
            // With no connection the answer is false, and runs use the SQL arrays.
            if (conn == null) {
                return false;
            }
            DatabaseMetaData metaData = conn.getMetaData();

            set = metaData.getProcedures(null, null, storedProcName);
            if (set.next()) {
                return true;
            }
            set.close();

            // Try again with lowercase.
            set = metaData.getProcedures(null, null, storedProcName.toLowerCase());
            if (set.next()) {
                return true;
            }
            set.close();

            // Try again with functions.
            set = metaData.getFunctions(null, null, storedProcName);
            if (set.next()) {
                return true;
            }
            set.close();

            set = metaData.getFunctions(null, null, storedProcName.toLowerCase());
            if (set.next()) {
                return true;
            }
        } catch (SQLException e) {
            // An error also counts as not found; because run marks the check done anyway, the
            // stored procedure is never looked up again.
            MessageLogger.exceptionGeneral(512, e);
            return false;
        } finally {
            // Disposes the connection and only the last result set; earlier result sets are closed
            // before they are replaced.
            StorageJDBC.disposeProcessEngineConnection(conn, set);
        }
        return false;
    }
}
