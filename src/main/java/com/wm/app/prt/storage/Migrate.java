package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Migrate the old Process Engine queue tables
 * to the step queue table.
 */
public final class Migrate
{
	// A query to select the records of the
	// old queue table.
	private static final String QM_MIGRATE_GET =
		"select " + 
			"INSTANCEID,STEPID,QUEUE " + 
			"from PRTQUEUE";

	// A statement to delete all the records in the
	// old queue table after the migration.
	private static final String QM_MIGRATE_DEL =
		"delete from PRTQUEUE";

	// A query to select the serialized event of a
	// queue entry.
	private static final String QC_MIGRATE_GET =
		"select " +
			"EVENT " +
			"from PRTQUEUECONTENT " +
			"where INSTANCEID = ? " +
			"and EVENTID = ?";

	// A statement to delete all the records in the
	// old queue content table after the migration.
	private static final String QC_MIGRATE_DEL =
		"delete from PRTQUEUECONTENT";

	// A statement to insert a migrated event into
	// the step queue table.
	private static final String SQ_MIGRATE_INS =
		"insert into PRTSTEPQUEUE ("  +
			"INSTANCEID," +
			"STEPID," +
			"POS," +
			"EVENTTYPE," +
			"SUBPROCESSINDEX," +
			"SUBPROCESSSTEPITER," +
			"SUBPROCESSMODELID," +
			"EVENTDATA," +
			"EVENTMETADATA" +
		") values (?,?,?,?,?,?,?,?,?)";

	private Migrate()
	{
	}

	/**
	 * Migrate the database owned by Process Engine.
	 */
	public static void migrateDatabase()
	{
		Connection conn = null;
		ResultSet rs = null;
		// Set only when a table named PRTQUEUE is found; any failure while checking leaves it
		// false and the migration is skipped.
		boolean oldQueueExists = false;

		try {
			conn = StorageJDBC.connectToProcessEngine();

			if (conn == null)
				return;

			DatabaseMetaData dmd = conn.getMetaData();
			// A database that folds unquoted names to lower case keeps the table as prtqueue.
			rs = dmd.getTables(null, null, dmd.storesLowerCaseIdentifiers() ? "prtqueue" : "PRTQUEUE", new String[] { "TABLE" });

			if (rs.next())
				oldQueueExists = true;

		} catch (Exception ex) {
			// Treated as if the old queue table does not exist.
		} finally {
			// Only the metadata result set is released here; the connection stays open for the
			// migration below.
			StorageJDBC.disposeProcessEngineConnection(null, rs);
		}

		// If the old queue table does not exist, then
		// there is no work to do.
		if (!oldQueueExists)
		{
			// Nothing to migrate, so the connection is released before returning.
			StorageJDBC.disposeProcessEngineConnection(conn, null);
			return;
		}

		try {
			// With auto-commit off, inserts and deletes become durable only at the explicit commit
			// calls in enqueueEvent and deleteQueue.
			conn.setAutoCommit(false);

			// Process the queue table and migrate each record
			// into the new table.
			processQueue(conn);

			// Delete all the records in the old queue
			// tables.
			deleteQueue(conn);

		} catch (Exception e) {
			// A database that fails the status check drops the connection from the pool and raises
			// a runtime error. Any other failure is only logged, and the method returns normally.
			if (!StorageJDBC.checkProcessEngineDBStatus(conn))
			{
				// Remove the connection from the connection pool. The RDBMS is most likely down
				StorageJDBC.removeConnectionFromPool(conn, "ProcessEngine");
				throw new ISRuntimeException(JL.general(518), "com.wm.app.prt.resources.PRTMessageBundle");
			}

			// All other unexpected conditions are logged.
			MessageLogger.exceptionGeneral(512, e);
		} finally {
			StorageJDBC.disposeProcessEngineConnection(conn, null);
		}

		return;
	}

	/**
	 * Iterate through the old queue table
	 * in order to elicit the instanceid, stepid
	 * and queue definition, and migrate the
	 * contents of each queue.
	 */
	private static void processQueue(Connection conn)
	throws SQLException, ProcessException
	{	
		ResultSet rs = null;
        PreparedStatement stmt = conn.prepareStatement(QM_MIGRATE_GET);
     
        // A failing select is treated as a missing table, so the statement is closed and nothing
        // is migrated.
        try {
        	rs = stmt.executeQuery();
        } catch (SQLException e) {
        	// If there is no table, then there is
        	// no work to do.
        	stmt.close();
        	return;
        }
    
        try {
            while (rs.next())
            {
				String pid = rs.getString(1);
				String sid = rs.getString(2);
				// The QUEUE column holds a binary-encoded StepQueue. A null column leaves
				// stepQueue null, and the row has no events to migrate.
				byte[] stepQueueBytes = rs.getBytes(3);

				com.wm.app.prt.StepQueue stepQueue = null;

				if (stepQueueBytes != null )
					stepQueue = (com.wm.app.prt.StepQueue) IDataCodingUtil.wrappedBinDecode(stepQueueBytes);

				// Iterate through the queuedefn and fetch
				// the appropriate contents.
				if (stepQueue != null)
					processQueueContent(conn, pid, sid, stepQueue);
			}

		} finally {
			rs.close();
			stmt.close();
		}

		return;
	}

	/**
	 * Iterate through the queue definition content
	 * in order to elicit the serialized event. If the event
	 * is an Event, then enqueue it in the new database table.
	 *
	 * NOTE:
	 *
	 * Errors while enqueuing an event are ignored.
	 */
	private static void processQueueContent(Connection conn, String pid, String sid, com.wm.app.prt.StepQueue stepQueue)
	throws SQLException, ProcessException
	{
		PreparedStatement cstmt = StorageJDBC.getStatementFromProcessEngine(
			conn,
			QC_MIGRATE_GET,
			"QC_MIGRATE_GET"
		);

        ResultSet rs = null;

        // For each queue
        IData[] queues = stepQueue.getQueues();

        // The index of each queue becomes the POS column of every event migrated from it.
        for (int i = 0; i < queues.length; i++)
       	{
       		IData queue = queues[i];
        	IDataCursor queueCur = queue.getCursor();

			// For each event
			while (queueCur.next())
			{
				// Each key of a queue is an event id, which is looked up in the content table
				// together with the instance id.
				String evtId = queueCur.getKey();

	        	// Elicit the event content
        		cstmt.setString(1, pid);
        		cstmt.setString(2, evtId);

        		rs = cstmt.executeQuery();
        		
  				// An event id with no content row is skipped.
  				if (rs.next())
   				{
					// Elicit the serialized event
					Blob eventBlob = rs.getBlob(1);
     				// Blob positions start at 1. The length is cast to int, so the whole blob is
     				// read into one array. A null EVENT column gives no bytes.
     				byte[] eventBytes = (eventBlob == null) ? null : eventBlob.getBytes(1, (int) eventBlob.length());

					Object event = null;

					if (eventBytes != null) {
						event = IDataCodingUtil.wrappedBinDecode(eventBytes);

						// Decoded objects that are not an Event are not migrated.
						if (event instanceof Event) {
							try {
								// The original encoded bytes are stored unchanged as EVENTDATA.
								enqueueEvent(conn, pid, sid, i, eventBytes, (Event) event);
							} catch (SQLException ex) {
								// Events that fail to enqueue are skipped.
							}
						} 
					}
				}

				rs.close();
			}

			queueCur.destroy();
		}

		return;
	}

	private static void enqueueEvent(Connection conn, String pid, String sid, int pos, byte[] eventBytes, Event event)
	throws SQLException 
	{
            PreparedStatement stmt = null;
            EventIdentifier eventId = EventIdentifier.createEventIdentifier(event);

            stmt = StorageJDBC.getStatementFromProcessEngine(
                conn,
                SQ_MIGRATE_INS,
                "SQ_MIGRATE_INS"
            );

            stmt.setString(1, pid);
            stmt.setString(2, sid);
            stmt.setInt(3, pos);
            stmt.setString(4, eventId.getEventType());
            stmt.setInt(5, eventId.getSubprocessIndex());
            stmt.setInt(6, eventId.getSubprocessStepIter());
            stmt.setString(7, eventId.getSubprocessModelId());
            stmt.setBytes(8, eventBytes);

            // Migrated rows always carry a null EVENTMETADATA.
            stmt.setNull(9, Types.VARCHAR);
            stmt.executeUpdate();

            // Each row is committed on its own, so events already inserted stay even if a later
            // one fails.
            conn.commit();
	}

	/**
	 * Delete all the records in the old queue and queue content tables.
	 */
	private static void deleteQueue(Connection conn)
	{
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(QM_MIGRATE_DEL);

			stmt.executeUpdate();
			// The PRTQUEUE delete is committed before the content delete runs. If the second
			// delete fails, the first is not undone.
			conn.commit();

			stmt.close();

			stmt = conn.prepareStatement(QC_MIGRATE_DEL);

			stmt.executeUpdate();
			conn.commit();

			stmt.close();
		} catch (SQLException ex) {
			// Failures while deleting the old records are ignored; the failed statement is closed.
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}

		return;
	}
}
