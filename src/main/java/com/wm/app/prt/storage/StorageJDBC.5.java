package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.event.DynamicCallActivityTransitionEvent;
import com.wm.app.prt.event.DynamicSubprocessTransitionEvent;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.event.EventMetaData;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.util.IDataCodingUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static JDBC access to the per-step event queue in PRTSTEPQUEUE. Position 0 of a step's queue
 * holds the events currently ready for that step.
 */
public class StorageJDBC {

	/**
	 * Put a step event in a step's event queue.
	 *
	 * @param pid The process instance id
	 * @param sid The step id
	 * @param evt The event of the step
	 * @exception com.wm.app.prt.ProcessException
	 * @exception com.wm.app.b2b.server.ISRuntimeException
	 */
	public static void enqueueStepEvent(String pid, String sid, Event evt)
		throws ProcessException, ISRuntimeException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		// At most two attempts. The first SQLException on a healthy database retries with a new
		// connection, and the second is rethrown as a ProcessException.
		final int EXC_MAX = 2; // exception limit before iteration survivability ends
		int exc = 0; // number of caught exceptions
		int maxPos = -1;
		// The identifier supplies the type and subprocess keys that scope both the max lookup and
		// the inserted row.
		EventIdentifier evtId = EventIdentifier.createEventIdentifier(evt);// step event identifier
		while (exc < EXC_MAX) {
			try {
				conn = connectToProcessEngine();
				conn.setAutoCommit(false);
				// get the current max position in the queue for the step event type
				stmt = getStatementFromProcessEngine(conn,
		    "select max(POS) from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and EVENTTYPE = ? and SUBPROCESSINDEX = ? and SUBPROCESSSTEPITER = ? and (SUBPROCESSMODELID = ? or SUBPROCESSMODELID is null)",
		    "SQ_GET_MAX_POS");
				stmt.setString(1, pid);
				stmt.setString(2, sid);
				stmt.setString(3, evtId.getEventType());
				stmt.setInt(4, evtId.getSubprocessIndex());
				stmt.setInt(5, evtId.getSubprocessStepIter());
				// A row with a NULL SUBPROCESSMODELID matches any model id given here. A null
				// model id here matches only NULL rows, since "= NULL" is never true.
				stmt.setString(6, evtId.getSubprocessModelId());
				set = executeQuery(stmt, "PRTStepQueue");
				if (set.next()) {
					maxPos = set.getInt(1);
					// max() over no rows still returns one row, holding SQL NULL, which getInt
					// reads as 0. Resetting to -1 keeps a queue's first event at position 0 rather
					// than 1.
					if (set.wasNull())
						maxPos = -1;
				}
				// insert a new event in the step's event queue
				byte[] evtBytes = IDataCodingUtil.wrappedBinEncode(evt);
				stmt = getStatementFromProcessEngine(conn,
		    "insert into PRTSTEPQUEUE (INSTANCEID,STEPID,POS,EVENTTYPE,SUBPROCESSINDEX,SUBPROCESSSTEPITER,SUBPROCESSMODELID,EVENTDATA,EVENTMETADATA) values (?,?,?,?,?,?,?,?,?)",
		    "SQ_INS");
				stmt.setString(1, pid);
				stmt.setString(2, sid);
				// Positions count up from 0 within one step, event type and subprocess key set.
				// With rows at 0 and 1 the new event goes to 2, and in an empty queue it goes to
				// 0.
				stmt.setInt(3, maxPos + 1);
				stmt.setString(4, evtId.getEventType());
				stmt.setInt(5, evtId.getSubprocessIndex());
				stmt.setInt(6, evtId.getSubprocessStepIter());
				stmt.setString(7, evtId.getSubprocessModelId());
				stmt.setBytes(8, evtBytes);
				stmt.setNull(9, Types.VARCHAR);
				// Metadata is stored as XML only for dynamic subprocess and call activity
				// transition events. For every other event the column stays NULL.
				if ((evt instanceof DynamicSubprocessTransitionEvent) || (evt instanceof DynamicCallActivityTransitionEvent)) {
					String evtMetaData = IDataCodingUtil.wrappedXmlEncode(evt.getMetaData());
					stmt.setString(9, evtMetaData);
				}
				// No commit follows in this method, unlike the dequeue methods, which pass false
				// here and commit themselves.
				executeUpdate(conn, stmt, true, "PRTStepQueue", 0);
				break;
			} catch (SQLException e) {
				// If the status check fails, the connection is dropped from the pool and the call
				// fails at once with no retry.
				if (!checkProcessEngineDBStatus(conn)) {
					// connection should not be returned to the pool
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				} else if (exc + 1 == EXC_MAX) {
					// reached exception limit
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				}
				wrapDBException(e);
				exc++;
			} finally {
				// Runs after every attempt, including on break or throw, so each retry works on a
				// connection it got itself.
				disposeProcessEngineConnection(conn, set);
			}
		}
	}

	/**
	 * Remove the step events at position 0 of step's event queue and move the
	 * remaining events up one position.
	 *
	 * @param pid The process instance id
	 * @param sid The step id
	 * @exception com.wm.app.prt.ProcessException
	 * @exception com.wm.app.b2b.server.ISRuntimeException
	 */
	public static void dequeueStepEvents(String pid, String sid)
		throws ProcessException, ISRuntimeException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		final int EXC_MAX = 2; // exception limit before iteration survivability ends
		int exc = 0; // number of caught exceptions
		while (exc < EXC_MAX) {
			try {
				conn = connectToProcessEngine();
				conn.setAutoCommit(false);
				// remove the events at position 0 of the step's event queue
				stmt = getStatementFromProcessEngine(conn,
		    "delete from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and POS = 0",
		    "SQ_DEL_ALL");
				stmt.setString(1, pid);
				stmt.setString(2, sid);
				// The delete must run before the shift below. Shifting first would move the
				// position 1 rows to 0, and those would be deleted instead of the head.
				executeUpdate(conn, stmt, false, "PRTStepQueue", 3);
				// update event queue positions so that the next step-level event can be derived
				stmt = getStatementFromProcessEngine(conn,
		    "update PRTSTEPQUEUE set POS = POS - 1 where INSTANCEID = ? and STEPID = ?",
		    "SQ_UPD_POS");
				stmt.setString(1, pid);
				stmt.setString(2, sid);
				// Every remaining row of the step moves up, whatever its event type. Positions are
				// counted per type, so each type's next event becomes its head.
				executeUpdate(conn, stmt, false, "PRTStepQueue", 1);
				// Auto-commit is off, so the delete and the shift are committed together here.
				conn.commit();
				break;
			} catch (SQLException e) {
				if (!checkProcessEngineDBStatus(conn)) {
					// connection should not be returned to the pool
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				} else if (exc + 1 == EXC_MAX) {
					// reached exception limit
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				}
				wrapDBException(e);
				exc++;
			} finally {
				disposeProcessEngineConnection(conn, set);
			}
		}
	}

	/**
	 * Remove the step events at position 0 of step's event queue for the specified
	 * subprocess step iteration and move that iteration's remaining events up one position.
	 *
	 * @param pid The process instance id
	 * @param sid The step id
	 * @param stepIter The subprocess's step iteration index
	 * @exception com.wm.app.prt.ProcessException
	 * @exception com.wm.app.b2b.server.ISRuntimeException
	 */
	public static void dequeueStepEvents(String pid, String sid, int stepIter)
		throws ProcessException, ISRuntimeException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		final int EXC_MAX = 2; // exception limit before iteration survivability ends
		int exc = 0; // number of caught exceptions
		while (exc < EXC_MAX) {
			try {
				conn = connectToProcessEngine();
				conn.setAutoCommit(false);
				// remove the events at position 0 of the step's event queue
				stmt = getStatementFromProcessEngine(conn,
		    "delete from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and SUBPROCESSSTEPITER = ? and POS = 0",
		    "SQ_DEL_STEP_ITER");
				stmt.setString(1, pid);
				stmt.setString(2, sid);
				stmt.setInt(3, stepIter);
				// Delete before shift, as in the two-argument overload, and limited to this
				// subprocess step iteration.
				executeUpdate(conn, stmt, false, "PRTStepQueue", 3);
				// update event queue positions so that the next step-level event can be derived
				stmt = getStatementFromProcessEngine(conn,
		    "update PRTSTEPQUEUE set POS = POS - 1 where INSTANCEID = ? and STEPID = ? and SUBPROCESSSTEPITER = ?",
		    "SQ_UPD_POS_STEP_ITER");
				stmt.setString(1, pid);
				stmt.setString(2, sid);
				stmt.setInt(3, stepIter);
				// Only this iteration's rows shift, so other step iterations of the same step keep
				// their positions.
				executeUpdate(conn, stmt, false, "PRTStepQueue", 1);
				conn.commit();
				break;
			} catch (SQLException e) {
				if (!checkProcessEngineDBStatus(conn)) {
					// connection should not be returned to the pool
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				} else if (exc + 1 == EXC_MAX) {
					// reached exception limit
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				}
				wrapDBException(e);
				exc++;
			} finally {
				disposeProcessEngineConnection(conn, set);
			}
		}
	}

	/**
	 * Remove step events for given event identifiers from position 0 of step's event queue.
	 *
	 * @param pid The process instance id
	 * @param sid The step id
	 * @param eventSet The set of event identifiers that uniquely identifies a
   *   step event
	 * @exception com.wm.app.prt.ProcessException
   * @exception com.wm.app.b2b.server.ISRuntimeException
	 */
	public static void dequeueStepEvents(String pid, String sid, Set eventSet)
		throws ProcessException, ISRuntimeException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		final int EXC_MAX = 2; // exception limit before iteration survivability ends
		int exc = 0; // number of caught exceptions
		while (exc < EXC_MAX) {
			try {
				// Declared inside the try so that each retry starts again from true.
				boolean updatePosition = true;
				conn = connectToProcessEngine();
				conn.setAutoCommit(false);
				// remove the events at position 0 of the step's event queue
				if (eventSet == null) {
					stmt = getStatementFromProcessEngine(conn,
		    "delete from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and POS = 0",
		    "SQ_DEL_ALL");
					stmt.setString(1, pid);
					stmt.setString(2, sid);
					executeUpdate(conn, stmt, false, "PRTStepQueue", 3);
				} else {
					stmt = getStatementFromProcessEngine(conn,
		    "delete from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and EVENTTYPE = ? and SUBPROCESSINDEX = ? and SUBPROCESSSTEPITER = ? and (SUBPROCESSMODELID = ? or SUBPROCESSMODELID is null) and POS = 0",
		    "SQ_DEL");
					stmt.setString(1, pid);
					stmt.setString(2, sid);
					Iterator iter = eventSet.iterator();
					while (iter.hasNext()) {
						EventIdentifier eventId = (EventIdentifier)iter.next();
						stmt.setString(3, eventId.getEventType());
						stmt.setInt(4, eventId.getSubprocessIndex());
						stmt.setInt(5, eventId.getSubprocessStepIter());
						stmt.setString(6, eventId.getSubprocessModelId());
						// The statement is reused for each identifier, with only parameters 3 to 6
						// rebound. An identifier with no head row deletes nothing.
						executeUpdate(conn, stmt, false, "PRTStepQueue", 3);
					}
					// check if any events remain at position 0 of the step's event queue
					stmt = getStatementFromProcessEngine(conn,
		    "select count(*) from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and POS = 0",
		    "SQ_COUNT");
					stmt.setString(1, pid);
					stmt.setString(2, sid);
					set = executeQuery(stmt, "PRTStepQueue");
					// count(*) always returns one row, so a positive count is the only case that
					// blocks the shift.
					if (set.next())
						if (set.getInt(1) > 0)
							updatePosition = false;
				}
				// Positions shift only once every head row is gone. Shifting while another type
				// still sits at 0 would move it to -1, where no query here reads. An empty set
				// deletes nothing, yet it still shifts when position 0 is already empty.
				if (updatePosition) {
					// update event queue positions so that the next step-level
					// event can be derived
					stmt = getStatementFromProcessEngine(conn,
		    "update PRTSTEPQUEUE set POS = POS - 1 where INSTANCEID = ? and STEPID = ?",
		    "SQ_UPD_POS");
					stmt.setString(1, pid);
					stmt.setString(2, sid);
					executeUpdate(conn, stmt, false, "PRTStepQueue", 1);
				}
				conn.commit();
				break;
			} catch (SQLException e) {
				if (!checkProcessEngineDBStatus(conn)) {
					// connection should not be returned to the pool
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				} else if (exc + 1 == EXC_MAX) {
					// reached exception limit
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				}
				wrapDBException(e);
				exc++;
			} finally {
				disposeProcessEngineConnection(conn, set);
			}
		}
	}

	/**
	 * Remove all events from step's event queue.
	 *
	 * @param pid The process instance id
	 * @param sid The step id
	 * @exception com.wm.app.prt.ProcessException
	 * @exception com.wm.app.b2b.server.ISRuntimeException
	 */
	public static void dequeueAllStepEvents(String pid, String sid)
		throws ProcessException, ISRuntimeException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		final int EXC_MAX = 2; // exception limit before iteration survivability ends
		int exc = 0; // number of caught exceptions
		while (exc < EXC_MAX) {
			try {
				conn = connectToProcessEngine();
				// count the events queued beyond position 0 whose event type
				// does not start with '!'
				stmt = getStatementFromProcessEngine(conn,
		    "select count(*) from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and POS <> 0 and EVENTTYPE not like '!%'",
		    "SQ_DEL_QUEUE_COUNT");
				stmt.setString(1, pid);
				stmt.setString(2, sid);
				set = executeQuery(stmt, "PRTStepQueue");
				// Stays -1 only when no row comes back. Any value not above 0 skips updateTrack.
				int liveCount = -1;
				if (set.next())
					liveCount = set.getInt(1);
				// Auto-commit is turned off after the count, so the track update and the delete
				// share the commit below.
				conn.setAutoCommit(false);
				// Only rows past the head whose type does not begin with '!' are counted. For
				// example, three such rows pass -3. Head rows and '!' types are still deleted
				// below, uncounted.
				if (liveCount > 0)
					updateTrack(conn, pid, -liveCount, false);
				// remove all event data from the step's event queue
				stmt = getStatementFromProcessEngine(conn,
		    "delete from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ?",
		    "SQ_DEL_QUEUE");
				stmt.setString(1, pid);
				stmt.setString(2, sid);
				// Removes every position, including the head, for this step across all event types
				// and subprocess iterations.
				executeUpdate(conn, stmt, false, "PRTStepQueue", 3);
				conn.commit();
				break;
			} catch (SQLException e) {
				if (!checkProcessEngineDBStatus(conn)) {
					// connection should not be returned to the pool
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				} else if (exc + 1 == EXC_MAX) {
					// reached exception limit
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				}
				wrapDBException(e);
				exc++;
			} finally {
				disposeProcessEngineConnection(conn, set);
			}
		}
	}

	/**
	 * Get step event types that are in position 0 of the specified step's event queue.
	 *
	 * @param pid The process instance id
	 * @param sid The step id
	 * @return A map between step event identifiers and their associated meta data
	 * @exception com.wm.app.prt.ProcessException
	 * @exception com.wm.app.b2b.server.ISRuntimeException
	 */
	public static Map getStepEventTypes(String pid, String sid)
		throws ProcessException, ISRuntimeException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		final int EXC_MAX = 2; // exception limit before iteration survivability ends
		int exc = 0; // number of caught exceptions
		Map returnMap = new HashMap();
		while (exc < EXC_MAX) {
			try {
				// Read-only, so auto-commit is not changed and nothing is committed.
				conn = connectToProcessEngine();
				// get the step event types
				stmt = getStatementFromProcessEngine(conn,
		    "select EVENTTYPE,SUBPROCESSINDEX,SUBPROCESSSTEPITER,SUBPROCESSMODELID,EVENTMETADATA from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and POS = 0",
		    "SQ_GET_EVT_TYPES");
				stmt.setString(1, pid);
				stmt.setString(2, sid);
				set = executeQuery(stmt, "PRTStepQueue");
				while (set.next()) {
					String eventType = set.getString(1);
					// subprocess index
					int subprocessIndex = set.getInt(2);
					// getInt reads SQL NULL as 0. wasNull maps a missing subprocess index to -1
					// instead.
					if (set.wasNull())
						subprocessIndex = -1;
					// subprocess step iteration
					int subprocessStepIter = set.getInt(3);
					// Same NULL to -1 mapping for the subprocess step iteration.
					if (set.wasNull())
						subprocessStepIter = -1;
					String subprocessModelId = set.getString(4);
					String eventMetaDataStr = set.getString(5);
					EventMetaData eventMetaData = null;
					// enqueueStepEvent writes metadata only for dynamic subprocess and call
					// activity transition events, so other events map to null.
					if (eventMetaDataStr != null)
						eventMetaData = (EventMetaData)IDataCodingUtil.wrappedXmlDecode(eventMetaDataStr);
					EventIdentifier eventId =
						new EventIdentifier(eventType,
							subprocessIndex, subprocessStepIter, subprocessModelId);
					returnMap.put(eventId, eventMetaData);
				}
				break;
			} catch (SQLException e) {
				if (!checkProcessEngineDBStatus(conn)) {
					// connection should not be returned to the pool
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				} else if (exc + 1 == EXC_MAX) {
					// reached exception limit
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				}
				wrapDBException(e);
				exc++;
			} finally {
				disposeProcessEngineConnection(conn, set);
			}
		}
		return returnMap;
	}

	/**
	 * Get step event types that are in position 0 of the specified step's event queue for
	 * a specific subprocess step iteration instance.
	 *
	 * @param pid The process instance id
	 * @param sid The step id
	 * @param stepIter The subprocess's step iteration index
	 * @return A map between step event identifiers and their associated meta data in
   *   the event queue of the specified step
	 * @exception com.wm.app.prt.ProcessException
	 * @exception com.wm.app.b2b.server.ISRuntimeException
	 */
	public static Map getStepEventTypes(String pid, String sid, int stepIter)
		throws ProcessException, ISRuntimeException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		final int EXC_MAX = 2; // exception limit before iteration survivability ends
		int exc = 0; // number of caught exceptions
		Map returnMap = new HashMap();
		while (exc < EXC_MAX) {
			try {
				conn = connectToProcessEngine();
				// get the step event types
				stmt = getStatementFromProcessEngine(conn,
		    "select EVENTTYPE,SUBPROCESSINDEX,SUBPROCESSSTEPITER,SUBPROCESSMODELID,EVENTMETADATA from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and SUBPROCESSSTEPITER = ? and POS = 0",
		    "SQ_GET_EVT_TYPES_STEP_ITER");
				stmt.setString(1, pid);
				stmt.setString(2, sid);
				stmt.setInt(3, stepIter);
				set = executeQuery(stmt, "PRTStepQueue");
				while (set.next()) {
					String eventType = set.getString(1);
					// subprocess index
					int subprocessIndex = set.getInt(2);
					if (set.wasNull())
						subprocessIndex = -1;
					// subprocess step iteration
					int subprocessStepIter = set.getInt(3);
					// Same NULL to -1 mapping as in the two-argument overload. The filter on
					// SUBPROCESSSTEPITER means rows here are never NULL in that column.
					if (set.wasNull())
						subprocessStepIter = -1;
					String subprocessModelId = set.getString(4);
					String eventMetaDataStr = set.getString(5);
					EventMetaData eventMetaData = null;
					// A NULL metadata column gives a null map value, not a missing key.
					if (eventMetaDataStr != null)
						eventMetaData = (EventMetaData)IDataCodingUtil.wrappedXmlDecode(eventMetaDataStr);
					EventIdentifier eventId =
						new EventIdentifier(eventType,
							subprocessIndex, subprocessStepIter, subprocessModelId);
					returnMap.put(eventId, eventMetaData);
				}
				break;
			} catch (SQLException e) {
				if (!checkProcessEngineDBStatus(conn)) {
					// connection should not be returned to the pool
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				} else if (exc + 1 == EXC_MAX) {
					// reached exception limit
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				}
				wrapDBException(e);
				exc++;
			} finally {
				disposeProcessEngineConnection(conn, set);
			}
		}
		return returnMap;
	}

	/**
	 * Get step event data that are in zero position of the specified step's
	 * event queue.
	 *
	 * @param pid The process instance id
	 * @param sid The step id
	 * @param eventSet The set of event identifiers that uniquely identifies a
   *   step event
	 * @return The list of events in the event queue of the specified step
	 * @exception com.wm.app.prt.ProcessException
	 * @exception com.wm.app.b2b.server.ISRuntimeException
	 */
	public static List<Event> getStepEventData(String pid, String sid, Set eventSet)
		throws ProcessException, ISRuntimeException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		final int EXC_MAX = 2; // exception limit before iteration survivability ends
		int exc = 0; // number of caught exceptions
		List<Event> returnList = new ArrayList<Event>();
		while (exc < EXC_MAX) {
			try {
				conn = connectToProcessEngine();
				// get event data associated with the step event types
				if (eventSet == null) {
					stmt = getStatementFromProcessEngine(conn,
		    "select EVENTDATA from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and POS = 0",
		    "SQ_GET_ALL_EVT_DATA");
					stmt.setString(1, pid);
					stmt.setString(2, sid);
					set = executeQuery(stmt, "PRTStepQueue");
					while (set.next()) {
						byte[] bytes = set.getBytes(1);
						// Rows with NULL EVENTDATA are skipped, so the list can be shorter than
						// the number of head rows.
						if (bytes != null) {
							Event evt = (Event)IDataCodingUtil.wrappedBinDecode(bytes);
							returnList.add(evt);
						}
					}
				} else {
					stmt = getStatementFromProcessEngine(conn,
		    "select EVENTDATA from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and EVENTTYPE = ? and SUBPROCESSINDEX = ? and SUBPROCESSSTEPITER = ? and (SUBPROCESSMODELID = ? or SUBPROCESSMODELID is null) and POS = 0",
		    "SQ_GET_EVT_DATA");
					stmt.setString(1, pid);
					stmt.setString(2, sid);
					Iterator iter = eventSet.iterator();
					while (iter.hasNext()) {
						EventIdentifier eventId = (EventIdentifier)iter.next();
						stmt.setString(3, eventId.getEventType());
						stmt.setInt(4, eventId.getSubprocessIndex());
						stmt.setInt(5, eventId.getSubprocessStepIter());
						stmt.setString(6, eventId.getSubprocessModelId());
						set = executeQuery(stmt, "PRTStepQueue");
						// Only the first matching row per identifier is read. Identifiers with no
						// head row, or with NULL data, add nothing, so the list can hold fewer
						// events than the set.
						if (set.next()) {
							byte[] bytes = set.getBytes(1);
							if (bytes != null) {
								Event evt = (Event)IDataCodingUtil.wrappedBinDecode(bytes);
								returnList.add(evt);
							}
						}
					}
				}
				break;
			} catch (SQLException e) {
				if (!checkProcessEngineDBStatus(conn)) {
					// connection should not be returned to the pool
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				} else if (exc + 1 == EXC_MAX) {
					// reached exception limit
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				}
				wrapDBException(e);
				exc++;
			} finally {
				disposeProcessEngineConnection(conn, set);
			}
		}
		return returnList;
	}

	/**
	 * Get step event data that are in zero position of the specified step's
	 * event queue for a specified subprocess step iteration instance.
	 *
	 * @param pid The process instance id
	 * @param sid The step id
	 * @param stepIter The subprocess's step iteration index
	 * @return The list of the events in the event queue of the specified step for
   *   a specific subprocess step iteration instance
	 * @exception com.wm.app.prt.ProcessException
	 * @exception com.wm.app.b2b.server.ISRuntimeException
	 */
	public static List<Event> getStepEventData(String pid, String sid, int stepIter)
		throws ProcessException, ISRuntimeException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		final int EXC_MAX = 2; // exception limit before iteration survivability ends
		int exc = 0; // number of caught exceptions
		List<Event> returnList = new ArrayList<Event>();
		while (exc < EXC_MAX) {
			try {
				conn = connectToProcessEngine();
				// Filters on the step iteration alone, so events of every type and subprocess
				// index in that iteration's head are returned.
				stmt = getStatementFromProcessEngine(conn,
		  "select EVENTDATA from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and SUBPROCESSSTEPITER = ? and POS = 0",
		  "SQ_GET_EVT_DATA_STEP_ITER");
				stmt.setString(1, pid);
				stmt.setString(2, sid);
				stmt.setInt(3, stepIter);
				set = executeQuery(stmt, "PRTStepQueue");
				while (set.next()) {
					byte[] bytes = set.getBytes(1);
					if (bytes != null) {
						Event evt = (Event)IDataCodingUtil.wrappedBinDecode(bytes);
						returnList.add(evt);
					}
				}
				break;
			} catch (SQLException e) {
				if (!checkProcessEngineDBStatus(conn)) {
					// connection should not be returned to the pool
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				} else if (exc + 1 == EXC_MAX) {
					// reached exception limit
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				}
				wrapDBException(e);
				exc++;
			} finally {
				disposeProcessEngineConnection(conn, set);
			}
		}
		return returnList;
	}

}
