package com.wm.app.prt.util;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * What the ProcessEngine database holds for one iteration of a process instance, for
 * wm.prt.debug:inspectDB and the diagnostic archive (inspectDB.xml).
 * <p>
 * The result has one entry per engine table, named after the table as the storage code names it
 * (PRTProcess, PRTStepState, ...), holding the instance's rows as an IData[] (empty when it has
 * none), and the entry PRA_Process with the iteration's process audit records, oldest first, whose
 * last one holds the instance's latest status. A row holds its columns under their names as the
 * database gives them (lower case), as text.
 * Binary columns are decoded where their encoding is known: PRTSTEPSTATE.JOINSTATE (the join
 * state, as a document), PRTSTEPQUEUE.EVENTDATA (the queued event) and PRTTIMERENTRY.PIPELINE
 * (the saved pipeline); a value that does not decode stays as bytes. Instances tracked in memory
 * only (volatile tracking) have no rows.
 */
public class InspectDB {

	/** Tables keyed by the combined instance id, with the order of their rows. */
	private static final String[][] TABLES = {
		{ "PRTProcess", "" },
		{ "PRTStepState", " order by STEPID" },
		{ "PRTStepQueue", " order by STEPID, POS" },
		{ "PRTTimerEntry", " order by EXPIRES" },
		{ "PRTStepSuspension", " order by STEPID" },
		{ "WmPRTStore", "" },
		{ "WmPRTXref", "" },
		{ "PRTUUIDPIDXref", " order by STEPID, STEPITER" },
	};

	/** Keyed by the process id alone; one row per iteration. */
	private static final String ITER_TABLE = "PRTInstanceIter";

	private static final String AUDIT_TABLE = "PRA_Process";

	private InspectDB() {
	}

	/**
	 * The stored rows of iteration instanceIter of process instanceId (the id without its
	 * iteration; PRTINSTANCEITER is read for every iteration of it).
	 *
	 * @throws ProcessException if the database cannot be read
	 */
	public static IData inspectDB(String instanceId, int instanceIter) throws ProcessException {
		String pid = AuditLogging.combineIds(instanceId, instanceIter);
		IData result = IDataFactory.create();
		IDataCursor resultCursor = result.getCursor();
		Connection conn = null;
		try {
			conn = StorageJDBC.connectToProcessEngine();
			if (conn == null) {
				throw new ProcessException(PRTExceptionConstants.EXC_IM_NOCONN, pid, "ProcessEngine");
			}
			for (int i = 0; i < TABLES.length; i++) {
				IDataUtil.put(resultCursor, TABLES[i][0], readRows(conn, TABLES[i][0], TABLES[i][1], pid));
			}
			IDataUtil.put(resultCursor, ITER_TABLE, readRows(conn, ITER_TABLE, " order by LASTITERATION", instanceId));
			IDataUtil.put(resultCursor, AUDIT_TABLE, readAudit(instanceId, instanceIter));
		}
		catch (SQLException e) {
			throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
		}
		finally {
			resultCursor.destroy();
			StorageJDBC.disposeProcessEngineConnection(conn, null);
		}
		return result;
	}

	private static IData[] readAudit(String instanceId, int instanceIter) throws SQLException {
		Connection conn = StorageJDBC.connectToProcessAudit();
		try {
			PreparedStatement stmt = StorageJDBC.getStatementFromProcessAudit(conn, "select * from PRA_PROCESS"
				+ " where INSTANCEID = ? and INSTANCEITERATION = ? order by AUDITTIMESTAMP", "IDB_PRA_PROCESS");
			stmt.setString(1, instanceId);
			stmt.setInt(2, instanceIter);
			return rows(StorageJDBC.executeQuery(stmt, AUDIT_TABLE), AUDIT_TABLE);
		}
		finally {
			StorageJDBC.disposeProcessAuditConnection(conn, null);
		}
	}

	private static IData[] readRows(Connection conn, String table, String orderBy, String id) throws SQLException {
		PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn,
			"select * from " + table + " where INSTANCEID = ?" + orderBy, "IDB_" + table);
		stmt.setString(1, id);
		return rows(StorageJDBC.executeQuery(stmt, table), table);
	}

	private static IData[] rows(ResultSet rs, String table) throws SQLException {
		List<IData> rows = new ArrayList<IData>();
		try {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				IData row = IDataFactory.create();
				IDataCursor rowCursor = row.getCursor();
				for (int col = 1; col <= meta.getColumnCount(); col++) {
					String column = meta.getColumnName(col);
					Object value = rs.getObject(col);
					IDataUtil.put(rowCursor, column, value instanceof byte[] ? decode(table, column, (byte[]) value)
						: value == null ? null : rs.getString(col));
				}
				rowCursor.destroy();
				rows.add(row);
			}
		}
		finally {
			rs.close();
		}
		return rows.toArray(new IData[rows.size()]);
	}

	/**
	 * Decodes the binary columns whose encoding the engine fixes; other bytes are returned as they
	 * are.
	 */
	private static Object decode(String table, String column, byte[] bytes) {
		try {
			if (table.equals("PRTTimerEntry") && column.equals("pipeline")) {
				return IDataCodingUtil.binDecode(bytes);
			}
			if (table.equals("PRTStepQueue") && column.equals("eventdata")) {
				return IDataCodingUtil.wrappedBinDecode(bytes);
			}
			if (table.equals("PRTStepState") && column.equals("joinstate")) {
				Object state = IDataCodingUtil.wrappedBinDecode(bytes);
				return (state instanceof Map) ? toIData((Map) state) : state;
			}
		}
		catch (Exception e) {
			// not in the expected encoding: shown as bytes
		}
		return bytes;
	}

	private static IData toIData(Map map) {
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			IDataUtil.put(cursor, String.valueOf(entry.getKey()), entry.getValue());
		}
		cursor.destroy();
		return data;
	}
}
