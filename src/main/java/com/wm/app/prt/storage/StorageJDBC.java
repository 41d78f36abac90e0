/*
 * Stores the process runtime's persistent state through static JDBC methods: model definition
 * settings in the ProcessAudit pool, and instance rows, timers, step event queues, suspensions,
 * step state, track counts, iterations and cross-references in the ProcessEngine pool. A typical
 * method borrows a pooled connection, takes a prepared statement cached under a handle, and runs
 * it through executeQuery or executeUpdate, which time the call. On SQLException many methods
 * probe the database: a failed probe drops the connection and throws ISRuntimeException, otherwise
 * wrapDBException logs, sleeps a second and one more attempt is made. Shared state is the server
 * id tagging rows, the PostgreSQL flag and syncvars.
 */
package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.prt.HealthCheck;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.DynamicCallActivityTransitionEvent;
import com.wm.app.prt.event.DynamicSubprocessTransitionEvent;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.event.EventMetaData;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryTimerEvent;
import com.wm.app.prt.model.ISplitStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.Config;
import com.wm.util.FwException;
import com.wm.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StorageJDBC {

    /**
     * Table labels. Each equals a string passed as the table argument of executeQuery or
     * executeUpdate, which forward it to the performance collector so that timings are grouped per
     * table.
     */
    private static final String WM_PRT_STORE = "WmPRTStore";
    private static final String PRT_STEP_STATE = "PRTStepState";
    private static final String PRT_PROCESS = "PRTProcess";
    private static final String PRT_STEP_QUEUE = "PRTStepQueue";
    private static final String PRT_TIMER_ENTRY = "PRTTimerEntry";
    private static final String WM_PROCESS_DEFINITION = "WmProcessDefinition";

    /**
     * Identifies this server in the rows it inserts (process, timer, suspension, step state and
     * iteration rows) and restricts the expiry and step-timer scans to this server's timers. It is
     * assigned once, in the static block below.
     */
    private static String SERVER_ID = null;

    /**
     * Pool aliases handed to JDBCConnectionManager. The methods below pass the same names as
     * literals when they borrow, release, remove or cache statements per pool.
     */
    public static final String PROCESS_AUDIT_POOL = "ProcessAudit";
    public static final String PROCESS_ENGINE_POOL = "ProcessEngine";
    public static final String IS_CORE_AUDIT_POOL = "ISCoreAudit";
    /**
     * Attempt count. The retry loops below allow the same two attempts but write the number as a
     * literal.
     */
    public static final int MAX_DB_RETRIES = 2;

    /**
     * Table label for the component version queries in getProcessEngineDBVersion and
     * getProcessAuditDBVersion.
     */
    public static final String INSTALLED_COMPONENT = "Installed_Component";

    /**
     * Maps an instance id to the marker of a suspension insert in progress for it on this server.
     * pushSuspensionList puts the entry before inserting and removes it afterwards, so concurrent
     * pushes for one pid run one after another. pushSuspensionList uses it only when the server is
     * not clustered.
     */
    public static Map syncvars = Collections.synchronizedMap(new HashMap());
    /**
     * Set to true by checkPostgresDB when the ProcessAudit pool's driver is the PostgreSQL driver.
     * When it is true, ENABLERESUBMISSION is read and written as bytes instead of as a string.
     */
    public static boolean isPostgres=false;

    static {
      // server id is "<server name>:<port>"
      String lport = Config.getProperty("5555","watt.server.port");
      // For example, a server named host1 on port 5555 gets the id host1:5555. If the name or port
      // changes, timers saved under the old id no longer match the expiry and step-timer scans.
      SERVER_ID = ServerAPI.getServerName()+":"+lport;
      // Runs at class load so that isPostgresqlDB already holds its answer before any QoS read or
      // write. A failure is only logged and leaves the flag false.
      checkPostgresDB();
    }

    /**
     * Newest deployment first. Grouping by every selected column, DEPLOYMENTVERSION included,
     * gives one row per deployment, and the descending order puts the latest one first; that is
     * the only row isModelEnabled reads. ENABLED is column 1, so the other columns sit one index
     * higher than in MDL_QOS_PID.
     */
    private static final String MDLE_QOS_PID =
        "select ENABLED, LOGTRANSITIONS, LOGGINGLEVEL, VOLATILETRACKING, " +
        "VOLATILETRANSITIONS, OPTIMIZELOCALLY, ENABLERESUBMISSION, " +
        "max(DEPLOYMENTVERSION), TOOLVERSION, EVENTLOGGINGLEVEL from WMPROCESSDEFINITION " +
        "where PROCESSKEY = ? and MODELVERSION = ? GROUP BY ENABLED, " +
        "LOGTRANSITIONS, LOGGINGLEVEL, EVENTLOGGINGLEVEL, VOLATILETRACKING, VOLATILETRANSITIONS, OPTIMIZELOCALLY, " +
        "ENABLERESUBMISSION, DEPLOYMENTVERSION, TOOLVERSION ORDER BY DEPLOYMENTVERSION DESC";
    
    /**
     * Used together with MDLUPD_PID2 to enable one model version: first ENABLED is set on the
     * chosen version, then it is cleared on every other version of the same process key.
     */
    private static final String MDLUPD_PID =
        "update WMPROCESSDEFINITION set ENABLED = ? where PROCESSKEY = ? and MODELVERSION = ?";

    private static final String MDLUPD_PID2 =
        "update WMPROCESSDEFINITION set ENABLED = ? where PROCESSKEY = ? and MODELVERSION <> ?";

    /**
     * Returns one row even when nothing matches, holding a null maximum, because max() is an
     * aggregate without GROUP BY.
     */
    private static final String MDLE_EXISTS_PID =
        "select max(DEPLOYMENTVERSION) from WMPROCESSDEFINITION where PROCESSKEY = ? and " + 
        "MODELVERSION = ?";
        
    /**
     * One row per enabled model version of the key. whichModelEnabled reads only the first row,
     * and the query has no ORDER BY.
     */
    private static final String MDLE_PID2 =
        "select PROCESSKEY,MODELVERSION,max(DEPLOYMENTVERSION) from " +
        "WMPROCESSDEFINITION where PROCESSKEY = ? and ENABLED = 1 group by " +
        "PROCESSKEY,MODELVERSION";
    /**
     * Only the logging and resubmission settings are written. The volatile and optimization
     * columns keep their deployed values.
     */
    private static final String MDLUPD_QOS_PID =
        "update WMPROCESSDEFINITION set LOGTRANSITIONS = ?, " +
        "LOGGINGLEVEL = ?, ENABLERESUBMISSION = ?, EVENTLOGGINGLEVEL = ? " +
        "where PROCESSKEY = ? and MODELVERSION = ?";

    /**
     * Same grouping and newest-first order as MDLE_QOS_PID but without ENABLED, so the indices are
     * one lower: TOOLVERSION is column 8 and EVENTLOGGINGLEVEL column 9.
     */
    private static final String MDL_QOS_PID =
        "select LOGTRANSITIONS, LOGGINGLEVEL, " +
        "VOLATILETRACKING, VOLATILETRANSITIONS, OPTIMIZELOCALLY, ENABLERESUBMISSION, " +
        "max(DEPLOYMENTVERSION), TOOLVERSION, EVENTLOGGINGLEVEL " +
        "FROM WMPROCESSDEFINITION where PROCESSKEY = ? and MODELVERSION = ? " +
        "group by LOGTRANSITIONS, LOGGINGLEVEL, EVENTLOGGINGLEVEL, " +
        "VOLATILETRACKING, VOLATILETRANSITIONS, OPTIMIZELOCALLY, " +
        "ENABLERESUBMISSION, DEPLOYMENTVERSION, TOOLVERSION ORDER BY DEPLOYMENTVERSION DESC";

    private static final String MDL_TRACK_PID = 
        "update WMPROCESSDEFINITION set TRACKINGENABLED = ? where PROCESSKEY = ? and MODELVERSION = ?";
    
    /**
     * Grouped by the tracking flag, with the highest deployment per flag, newest first. The first
     * row therefore carries the flag of the latest deployment.
     */
    private static final String MDLE_TRACK_PID = 
        "select TRACKINGENABLED,max(DEPLOYMENTVERSION) as DEPLOYMENTVERSION from WMPROCESSDEFINITION where " + 
        "PROCESSKEY = ? and MODELVERSION = ? group by TRACKINGENABLED ORDER BY DEPLOYMENTVERSION DESC";   
    
    /**
     * Applies to every model version and deployment of the process key, because there is no
     * MODELVERSION filter.
     */
    private static final String MDL_UPD_LOGGING = "update WMPROCESSDEFINITION set INSTANCELOGGING = ? " +
    "where PROCESSKEY = ?";
    
    /**
     * Grouping collapses equal flags. The first row returned decides the result in
     * isModelInstanceLoggingEnabled.
     */
    private static final String MDL_GET_LOGGING = "select INSTANCELOGGING " +
    "from WMPROCESSDEFINITION where PROCESSKEY = ? group by INSTANCELOGGING";
    
    private static final String MDL_TOOL_VERSION = "select TOOLVERSION, max(DEPLOYMENTVERSION) as DEPLOYMENTVERSION from WMPROCESSDEFINITION where " + 
    "PROCESSKEY = ? and MODELVERSION = ? group by TOOLVERSION ORDER BY DEPLOYMENTVERSION DESC";
    
    /**
     * Step ids of the latest deployment of one model version. The model id and version are bound
     * twice, once for the outer query and once for the subquery.
     */
    private static final String MDL_STEPS = "select STEPID from WMSTEPDEFINITION where PROCESSKEY = ? and MODELVERSION = ? and DEPLOYMENTVERSION = " +
    "(select max(DEPLOYMENTVERSION) from WMSTEPDEFINITION WHERE PROCESSKEY = ? and MODELVERSION = ?) GROUP BY STEPID";

    /**
     * Empties the whole table in one statement. truncateProcessAtRest runs it on the ProcessAudit
     * pool and commits.
     */
    private static final String TRUNC_ATREST = "truncate table WMPROCESSATREST";
    
    /**
     * Step timers are keyed by instance, step, step iteration and timer type. The _PROC variants
     * match process-level timers, which are stored with a null STEPID; they use IS NULL because
     * comparing with = NULL matches nothing in SQL.
     */
    private static final String TIMERENTRY_DEL = "delete from PRTTIMERENTRY where INSTANCEID = ? and STEPID = ? and STEPITERATION = ? and TIMERTYPE = ?";
    private static final String TIMERENTRY_DEL_PROC = "delete from PRTTIMERENTRY where INSTANCEID = ? and STEPID IS NULL";
    private static final String TIMERENTRY_GET = "select EXPIRES, PIPELINE from PRTTIMERENTRY where INSTANCEID=? and STEPID=? and STEPITERATION=? and TIMERTYPE=?";
    private static final String TIMERENTRY_GET_PROC = "select EXPIRES, PIPELINE from PRTTIMERENTRY where INSTANCEID=? and STEPID IS NULL";
    /**
     * Joins each timer with its process row so that callers get the model id and version.
     * getRunningTimerEntries binds the three status parameters. DISTINCT removes duplicate
     * combinations of instance, step, iteration, expiry and model.
     */
    private static final String TIMERENTRY_GET_RUNNING = "select distinct PRTTIMERENTRY.INSTANCEID, PRTTIMERENTRY.STEPID, PRTTIMERENTRY.STEPITERATION, PRTTIMERENTRY.EXPIRES, PRTPROCESS.MODELID, PRTPROCESS.MODELVERSION " +
                 "from PRTTIMERENTRY, PRTPROCESS " +
                 "where PRTTIMERENTRY.INSTANCEID = PRTPROCESS.INSTANCEID and " +
                 "(PRTPROCESS.STATUS = ? or PRTPROCESS.STATUS = ? or PRTPROCESS.STATUS = ?)";
    
    private static String TIMERENTRY_GET_STEPITR = "select STEPITERATION from PRTTIMERENTRY where INSTANCEID=? and STEPID=? and TIMERTYPE=?";
    /**
     * SERVERID is bound from SERVER_ID, so only this server's expiry scans pick the timer up
     * later.
     */
    private static final String TIMERENTRY_ADD = "insert into PRTTIMERENTRY" +
                " (INSTANCEID,STEPID,STEPITERATION,EXPIRES,TIMERTYPE,SERVERID,PIPELINE)" +
                " values(?,?,?,?,?,?,?)";

    /**
     * This server's due timers, earliest first. getExpiredTimerEntries returns the open result set
     * and getNextEntry walks it row by row.
     */
    private static final String TIMERENTRY_GET_ASC = "select INSTANCEID, STEPID, STEPITERATION, EXPIRES, TIMERTYPE, PIPELINE from PRTTIMERENTRY " +
            "where EXPIRES <= ? AND SERVERID = ? " +
            "order by EXPIRES asc";

    /**
     * Timers of every server with no time filter, earliest first, used by getAllTimerEntries.
     */
    private static final String TIMERENTRY_GET_ALL = "select INSTANCEID, STEPID, STEPITERATION, EXPIRES, TIMERTYPE, PIPELINE from PRTTIMERENTRY " + "order by EXPIRES asc";

    /**
     * getNextExpiry limits this query to one row, so only the earliest expiry at or after the
     * given time is read.
     */
    private static final String TIMERENTRY_GET_EXPIRES = "select EXPIRES from PRTTIMERENTRY " +
            "where EXPIRES >= ? AND SERVERID = ? " +
            "order by EXPIRES asc";

    private static final String TIMERENTRY_GET_STEP;
    static {
        // Built in a static block because it concatenates Timeout.STEP_TIMEOUT_TYPE into the SQL
        // text at class initialization instead of binding it as a parameter.
        TIMERENTRY_GET_STEP = "select INSTANCEID, STEPID, STEPITERATION from PRTTIMERENTRY" +
                              " where TIMERTYPE=" + Timeout.STEP_TIMEOUT_TYPE + " AND SERVERID = ?";
    }

    /**
     * The update variants claim orphaned timers for this server. _PROC claims all process timers,
     * TIMERTYPE 1, in one statement; _JOIN claims one instance and step at a time.
     */
    private static final String TIMERENTRY_GET_NULL_SERVERID = "select * from PRTTIMERENTRY where SERVERID is null";
    private static final String TIMERENTRY_UPD_SERVERID_JOIN = "update PRTTIMERENTRY set SERVERID = ?" +
                " where SERVERID is null and INSTANCEID = ? and STEPID = ?";
    private static final String TIMERENTRY_UPD_SERVERID_PROC = "update PRTTIMERENTRY set SERVERID = ?" +
                " where SERVERID is null and TIMERTYPE = 1";

    /**
     * Instances of one model in either of two bound status codes, used by getPIDsByMidForStat with
     * act 10.
     */
    private static final String PID_GET_RUNNING_BYMID = "select instanceid from PRTPROCESS where " +
                                           "(STATUS = ? or " +
                                           "STATUS = ?)" +
                                           " and modelid = ?";

    /**
     * Instances of a model that either have the first bound status, or have one of the other two
     * statuses and at least one PRTSTEPSUSPENSION row. UNION also removes duplicate ids.
     */
    private static final String PID_GET_SUSPENDED_BYMID = "select instanceid from PRTPROCESS " +
            "where status = ? and modelid = ? " +
            "UNION " +
            "(select distinct(instanceid) from PRTPROCESS where modelid = ? and " +
            "(status = ? or status = ?) and " +
            "exists " +
            "(select * from PRTSTEPSUSPENSION S2 " +
            "where s2.instanceid = PRTPROCESS.instanceid))";

    private static final String PID_GET_RUNNING = "select instanceid from PRTPROCESS where " +
                                           "(STATUS = ? or " +
                                           "STATUS = ?)";

    private static final String PID_GET_SUSPENDED = "select instanceid from PRTPROCESS " +
            "where status = ? " +
            "UNION " +
            "(select distinct(instanceid) from PRTPROCESS where " +
            "(status = ? or status = ?) and " +
            "exists " +
            "(select * from PRTSTEPSUSPENSION S2 " +
            "where s2.instanceid = PRTPROCESS.instanceid))";

    /**
     * Candidates for a model version change: four status codes plus the model id. The caller then
     * drops the instances already at the target version.
     */
    private static final String PID_GET_RUNNING2 = "select INSTANCEID, MODELVERSION from PRTPROCESS" +
                  " where" +
                  " (STATUS = ? or " +
                  "STATUS = ? or " +
                  "STATUS = ? or " +
                  "STATUS = ?)" +
                  " and MODELID = ?";
    
    /**
     * Suspension rows link an instance and a step to an optional subprocess instance. SU_DEL_NULL
     * deletes rows with a null subprocess id, because = NULL never matches.
     */
    private static final String SU_ADD = "insert into PRTSTEPSUSPENSION" +
        " (INSTANCEID,SUBPROCESSINSTANCEID,STEPID,SERVERID) values (?,?,?,?)";
    private static final String SU_GET = "select SUBPROCESSINSTANCEID, STEPID from PRTSTEPSUSPENSION" +
        " where INSTANCEID = ?";
    private static final String SU_DEL = "delete from PRTSTEPSUSPENSION" +
        " where INSTANCEID = ? and SUBPROCESSINSTANCEID = ? and STEPID = ?";
    private static final String SU_DEL_NULL = "delete from PRTSTEPSUSPENSION" +
        " where INSTANCEID = ? and SUBPROCESSINSTANCEID IS NULL and STEPID = ?";
    /**
     * The step queue keeps a sequence per event identifier (type, subprocess index, step
     * iteration, subprocess model). POS 0 is the head, and a new event gets the position after its
     * identifier's current maximum. A row with a null SUBPROCESSMODELID matches any bound model
     * id.
     */
    private static final String SQ_GET_MAX_POS = "select max(POS) from PRTSTEPQUEUE" +
        " where INSTANCEID = ? and STEPID = ? and EVENTTYPE = ?" +
        " and SUBPROCESSINDEX = ? and SUBPROCESSSTEPITER = ?" +
        " and (SUBPROCESSMODELID = ? or SUBPROCESSMODELID is null)";
    /**
     * Reads only the head, POS 0, of the queue. The _STEP_ITER variant narrows the head to one
     * subprocess step iteration.
     */
    private static final String SQ_GET_EVT_TYPES = "select EVENTTYPE,SUBPROCESSINDEX,SUBPROCESSSTEPITER,"+
        "SUBPROCESSMODELID,EVENTMETADATA from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ?" +
        " and POS = 0";
    private static final String SQ_GET_EVT_TYPES_STEP_ITER = "select EVENTTYPE,SUBPROCESSINDEX,SUBPROCESSSTEPITER,"+
    "SUBPROCESSMODELID,EVENTMETADATA from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and SUBPROCESSSTEPITER = ?" +
    " and POS = 0";
    private static final String SQ_GET_ALL_EVT_DATA = "select EVENTDATA from PRTSTEPQUEUE where" +
        " INSTANCEID = ? and STEPID = ? and POS = 0";
    private static final String SQ_GET_EVT_DATA_STEP_ITER = "select EVENTDATA from PRTSTEPQUEUE where" +
    " INSTANCEID = ? and STEPID = ? and SUBPROCESSSTEPITER = ? and POS = 0";
    private static final String SQ_GET_EVT_DATA = "select EVENTDATA from PRTSTEPQUEUE where" +
        " INSTANCEID = ? and STEPID = ? and EVENTTYPE = ?" +
        " and SUBPROCESSINDEX = ? and SUBPROCESSSTEPITER = ?" +
        " and (SUBPROCESSMODELID = ? or SUBPROCESSMODELID is null) and POS = 0";
    private static final String SQ_INS = "insert into PRTSTEPQUEUE (INSTANCEID,STEPID,POS,"+
        "EVENTTYPE,SUBPROCESSINDEX,SUBPROCESSSTEPITER,SUBPROCESSMODELID,EVENTDATA,EVENTMETADATA)"+
        " values (?,?,?,?,?,?,?,?,?)";
    private static final String SQ_DEL_ALL = "delete from PRTSTEPQUEUE where INSTANCEID = ?" +
        " and STEPID = ? and POS = 0";
    private static final String SQ_DEL_STEP_ITER = "delete from PRTSTEPQUEUE where INSTANCEID = ?" +
    " and STEPID = ? and SUBPROCESSSTEPITER = ? and POS = 0";
    private static final String SQ_DEL = "delete from PRTSTEPQUEUE where" +
        " INSTANCEID = ? and STEPID = ? and EVENTTYPE = ?" +
        " and SUBPROCESSINDEX = ? and SUBPROCESSSTEPITER = ?" +
        " and (SUBPROCESSMODELID = ? or SUBPROCESSMODELID is null) and POS = 0";
    /**
     * Counts the events behind the head whose type does not start with '!'. dequeueAllStepEvents
     * subtracts this count from the instance's track count before it deletes the queue.
     */
    private static final String SQ_DEL_QUEUE_COUNT = "select count(*) from PRTSTEPQUEUE where INSTANCEID = ?" +
        " and STEPID = ? and POS <> 0 and EVENTTYPE not like '!%'";
    private static final String SQ_DEL_QUEUE = "delete from PRTSTEPQUEUE where INSTANCEID = ?" +
        " and STEPID = ?";
    /**
     * Shifts the whole queue of the step one place toward the head after the head rows were
     * deleted. The _STEP_ITER variant shifts only one subprocess step iteration.
     */
    private static final String SQ_UPD_POS = "update PRTSTEPQUEUE set POS = POS - 1" +
        " where INSTANCEID = ? and STEPID = ?";
    private static final String SQ_UPD_POS_STEP_ITER = "update PRTSTEPQUEUE set POS = POS - 1" +
    " where INSTANCEID = ? and STEPID = ? and SUBPROCESSSTEPITER = ?";
    private static final String SQ_COUNT = "select count(*) from PRTSTEPQUEUE where INSTANCEID = ?" +
        " and STEPID = ? and POS = 0";
    private static final String PS_GETSTAT = "select STATUS from PRTPROCESS" +
        " where INSTANCEID = ?";
    private static final String PS_SETSTAT = "update PRTPROCESS set STATUS = ?," +
        " CURRENTTIME = ? where INSTANCEID = ?";
    private static final String PS_SETSTAT_AND_VERSION = "update PRTPROCESS set STATUS = ?," +
    " MODELVERSION = ?, CURRENTTIME = ? where INSTANCEID = ?";
    /**
     * Twenty-four parameters in this column order. insertProcessContext binds them by index, so a
     * new column here also needs its index bound there, in both the null-stack branch and the
     * stack branch.
     */
    private static final String PS_ADD = "insert into PRTPROCESS (INSTANCEID," +
        "STATUS,MODELID,MODELVERSION,PARENTINSTANCEIDSTACK,PARENTMODELID," +
        "PARENTMODELVERSION,PARENTSTEPIDSTACK,PARENTSTEPTYPE,REQUIREDDOCS," +
        "SERVERID,CURRENTTIME,CREATETIME,SUBPROCESSINDEX,SUBPROCESSSTEPITERSTACK," +
        "SUBPROCESSLOOPITERSTACK,NEEDSREPLY,RETRYCOUNT,ROOTINSTANCEID,PARENTINSTANCEID,PARENTSTEPID,ISDEBUG,INSTANCETYPE,EXTERNALID)" +
        " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final String PS_GETMID = "select MODELID,MODELVERSION from PRTPROCESS" +
        " where INSTANCEID = ?";
    /**
     * The columns are read by index in getProcessStack, from 1, the parent instance stack, to 17,
     * CUSTOMID.
     */
    private static final String PS_GETSTACK = "select PARENTINSTANCEIDSTACK,PARENTMODELID," +
        "PARENTMODELVERSION,PARENTSTEPIDSTACK,PARENTSTEPTYPE,REQUIREDDOCS," +
        "CREATETIME,SUBPROCESSINDEX,SUBPROCESSSTEPITERSTACK," +
        "SUBPROCESSLOOPITERSTACK,NEEDSREPLY,RETRYCOUNT,ROOTINSTANCEID,ISDEBUG,INSTANCETYPE,EXTERNALID,CUSTOMID from PRTPROCESS where INSTANCEID = ?";
    /**
     * Sixteen parameters. setProcessStack binds 1 to 15 from the process data and 16 with the
     * instance id. RETRYCOUNT, ISDEBUG, CREATETIME and CUSTOMID are left untouched.
     */
    private static final String PS_SETSTACK = "update PRTPROCESS set PARENTINSTANCEIDSTACK =?,"+
        " PARENTMODELID =?, PARENTMODELVERSION =?, PARENTSTEPIDSTACK =?, PARENTSTEPTYPE =?,"+
        " REQUIREDDOCS =?, SUBPROCESSINDEX =?, SUBPROCESSSTEPITERSTACK =?,"+
        " SUBPROCESSLOOPITERSTACK =?, NEEDSREPLY =?, ROOTINSTANCEID =?, PARENTINSTANCEID =?, PARENTSTEPID =?,"+
        " INSTANCETYPE =?, EXTERNALID =?"+
        " where INSTANCEID =?";
    private static final String PS_GET_SUBPROCESSES = "select INSTANCEID from PRTPROCESS" +
        " where PARENTINSTANCEID = ? and  PARENTSTEPID = ?";
    /**
     * LIKE with the prefix pattern that getAllSubprocesses builds; PARENTSTEPTYPE must also equal
     * 3.
     */
    private static final String PS_GET_ALL_SUBPROCESSES = "select * from PRTPROCESS where ROOTINSTANCEID like ?" +
        " and PARENTSTEPTYPE = 3";
    private static final String IT_ADD = "insert into PRTINSTANCEITER (INSTANCEID," +
                 "LASTITERATION,SERVERID) values (?,?,?)";
    /**
     * Highest iteration first. getLastIter limits the result to one row.
     */
    private static final String IT_GET = "select LASTITERATION from PRTINSTANCEITER" +
        " where INSTANCEID = ? order by LASTITERATION DESC";
    private static final String XREF_UPD = "update WMPRTXREF set INSTANCEID = ? where INSTANCEID = ?";
    private static final String SS_SEL = "select NEXTSTEPITERATION,"+
        "LOOPCOUNTER,JOINSTATE from PRTSTEPSTATE" +
        " where INSTANCEID = ? and STEPID = ?";
    private static final String SS_ITER_SEL = "select NEXTSTEPITERATION" +
    " from PRTSTEPSTATE" +
    " where INSTANCEID = ? and STEPID = ?";
    private static final String SS_UPD = "update PRTSTEPSTATE" +
        " set NEXTSTEPITERATION = ?," +
        " LOOPCOUNTER = ?, JOINSTATE = ? where INSTANCEID = ? and STEPID = ?";
    private static final String SS_INS = "insert into PRTSTEPSTATE" +
        " (INSTANCEID,STEPID,NEXTSTEPITERATION,LOOPCOUNTER," +
        "JOINSTATE,SERVERID) values (?,?,?,?,?,?)";
    private static final String STORE_SEL = "select TRACKCOUNT from WMPRTSTORE" +
        " where INSTANCEID = ?";
    private static final String STORE_INS = "insert into WMPRTSTORE" +
        " (INSTANCEID,TRACKCOUNT) values (?,?)";
    /**
     * Adds a signed delta to the counter inside the database, so two callers do not overwrite each
     * other's change. A missing row is created by insertTrackCount, with the delta as its starting
     * value.
     */
    private static final String STORE_UPD = "update WMPRTSTORE" +
        " set TRACKCOUNT = TRACKCOUNT + ? where INSTANCEID = ?";
    public static final String PS_GETEXTID = "select INSTANCEID from PRTPROCESS" +
    " where EXTERNALID = ?";
    
    /**
     * Run in order by deleteProcess. Index 0 removes the iteration row and binds the process id
     * and iteration split from the pid; index 1 removes the process row and binds the full pid.
     */
    private static final String[] DEL_SQL = new String[] {
        "delete from PRTINSTANCEITER where INSTANCEID = ? and LASTITERATION = ?",
        "delete from PRTPROCESS where INSTANCEID = ?"
    };

    //UUID XREF SQL
    private static final String UUIDXREF_SEL =
        "SELECT p1.instanceid,p1.stepid,p1.stepiter,p1.externalstep,p1.auditstatus FROM PRTUUIDPIDXREF p1,PRTPROCESS p2 " +
        "WHERE p1.instanceid = p2.instanceid and p1.modelid = p2.modelid and p1.modelversion = p2.modelversion " +
        "and p1.uuid = ? and p1.modelid = ? and p1.modelversion = ?";
        
    private static final String UUIDXREF_INS =
        "insert into PRTUUIDPIDXREF (uuid, modelid, modelversion, instanceid, stepid, stepiter, externalstep, AuditStatus) "
      + "values (?,?,?,?,?,?,?,?)";

    private static final String UUIDXREF_UPD = 
        "UPDATE PRTUUIDPIDXREF SET auditstatus= 'C' WHERE uuid = ? and modelid = ? and modelversion = ?";
        
    private static final String PS_UPD_CUSTID = "update PRTPROCESS set CUSTOMID =? " +
	"where instanceid = ?";
    
    /**
     * Reads the audit table in the ProcessAudit pool, unlike the PRT tables, which live in the
     * ProcessEngine pool.
     */
    private static final String MAX_INST_ITER = "select max(INSTANCEITERATION) from PRA_PROCESS "+
	"where INSTANCEID = ?";

    //probe query against the ProcessEngine table PRTTIMERENTRY
    private static final String CHECK_PROCESS_ENGINE_DB = "select INSTANCEID from PRTTIMERENTRY where INSTANCEID='1'";
    //probe query against the ProcessAudit table PRA_PROCESS
    private static final String CHECK_PROCESS_AUDIT_DB = "select INSTANCEID FROM PRA_PROCESS where INSTANCEID='1'"; 

    //QUERY for fetching the PROCESS PROCESS_ENGINE DB version
    private static final String PROCESS_ENGINE_DB_VERSION = "select COMPONENT_LEVEL from INSTALLED_COMPONENT WHERE COMPONENT_CD='PRE'";
    //QUERY for fetching the PROCESS_AUDIT DB version
    private static final String PROCESS_AUDIT_DB_VERSION = "select COMPONENT_LEVEL from INSTALLED_COMPONENT WHERE COMPONENT_CD='PRA'";

    /**
     * All members are static. The protected constructor limits instantiation to subclasses and to
     * the package.
     */
    protected StorageJDBC() {
    }

    // Methods that read and change process model definitions, enablement, tracking, instance logging
    // and quality-of-service settings in the ProcessAudit database.

    public static void setModelExists(ModelIdentifier modelIdentifier, boolean exists) throws ProcessException, ISRuntimeException {
        // With exists false the method does nothing. With true it runs the deployment-version
        // query for the model, retrying once after wrapDBException, and returns after the first
        // attempt that succeeds.
        if(exists) {
            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet set = null;
            int attempt = 0;
            while(attempt < 2) {
                try {
                    conn = connectToProcessAudit();
                    stmt = getStatementFromProcessAudit(conn, "select max(DEPLOYMENTVERSION) from WMPROCESSDEFINITION where PROCESSKEY = ? and MODELVERSION = ?", "MDLE_EXISTS_PID");
                    stmt.setString(1, modelIdentifier.getModelId());
                    stmt.setString(2, modelIdentifier.getModelVersion());
                    set = executeQuery(stmt, "WmProcessDefinition");
                }
                catch(SQLException e) {
                    // The probe tells a lost database from a failed statement. If the probe fails,
                    // this connection is removed from the pool instead of being released, and the
                    // caller gets ISRuntimeException with no retry.
                    if(!checkProcessAuditDBStatus(conn)) {
                        removeConnectionFromPool(conn, "ProcessAudit");
                        throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                    }
                    // attempt + 1 == 2 holds on the second failure. The first failure therefore
                    // leads to a retry, and the second ends in ProcessException.
                    if(attempt + 1 == 2) {
                        throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                    }
                    wrapDBException(e);
                    attempt++;
                    continue;
                }
                finally {
                    // Runs after every attempt, including one that is about to be retried, so each
                    // attempt borrows a fresh connection.
                    disposeProcessAuditConnection(conn, set);
                }
                return;
            }
        }
    }

    /**
     * Applies two separate changes. First it enables eModelIdentifier and disables every other
     * version of its key, then it disables dModelIdentifier; an isNull identifier skips its part.
     * Each update passes commit true and commits on its own, so an error in a later part does not
     * undo an earlier one. No retry is made.
     */
    public static void setModelEnabled(ModelIdentifier eModelIdentifier, ModelIdentifier dModelIdentifier) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = connectToProcessAudit();
            // getConnectionFromPool leaves the connection in auto-commit. Turning it off means
            // each change becomes durable only through the commit inside executeUpdate.
            conn.setAutoCommit(false);
            if(!eModelIdentifier.isNull()) {
                stmt = getStatementFromProcessAudit(conn, "update WMPROCESSDEFINITION set ENABLED = ? where PROCESSKEY = ? and MODELVERSION = ?", "MDLUPD_PID");
                stmt.setInt(1, 1);
                stmt.setString(2, eModelIdentifier.getModelId());
                stmt.setString(3, eModelIdentifier.getModelVersion());
                int rows = executeUpdate(conn, stmt, true, "WmProcessDefinition", 1);
                // Zero matched rows means no definition row exists for that key and version. This
                // ProcessException is not a SQLException, so it skips the catch below and only the
                // finally block runs.
                if(rows == 0) {
                    throw new ProcessException(PRTExceptionConstants.EXC_STORE_ERROR_MODEL_ENABLE,
                        eModelIdentifier.getModelId(), eModelIdentifier.getModelVersion(), "execution");
                }
                // Reached only after the chosen version was found, so a missing version never
                // leaves the key with every version disabled by this call.
                stmt = getStatementFromProcessAudit(conn, "update WMPROCESSDEFINITION set ENABLED = ? where PROCESSKEY = ? and MODELVERSION <> ?", "MDLUPD_PID2");
                stmt.setInt(1, 0);
                stmt.setString(2, eModelIdentifier.getModelId());
                stmt.setString(3, eModelIdentifier.getModelVersion());
                executeUpdate(conn, stmt, true, "WmProcessDefinition", 1);
            }
            if(!dModelIdentifier.isNull()) {
                stmt = getStatementFromProcessAudit(conn, "update WMPROCESSDEFINITION set ENABLED = ? where PROCESSKEY = ? and MODELVERSION = ?", "MDLUPD_PID");
                stmt.setInt(1, 0);
                stmt.setString(2, dModelIdentifier.getModelId());
                stmt.setString(3, dModelIdentifier.getModelVersion());
                int rows = executeUpdate(conn, stmt, true, "WmProcessDefinition", 1);
                if(rows == 0) {
                    throw new ProcessException(PRTExceptionConstants.EXC_STORE_ERROR_MODEL_DISABLE,
                        dModelIdentifier.getModelId(), dModelIdentifier.getModelVersion());
                }
            }
        }
        catch(SQLException e) {
            if(!checkProcessAuditDBStatus(conn)) {
                removeConnectionFromPool(conn, "ProcessAudit");
                throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
            }
            // Logged with message code 512 before being rethrown, so the SQL cause shows up in the
            // server log as well as in the exception.
            MessageLogger.exceptionGeneral(512, e);
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
        }
        finally {
            disposeProcessAuditConnection(conn, null);
        }
    }

    /**
     * Same enable step as the first half of setModelEnabled: this version is enabled and every
     * other version of the key is disabled, leaving this version as the key's only enabled one. An
     * isNull identifier still borrows and returns a connection but changes nothing.
     */
    public static void enableProcessForExecution(ModelIdentifier modelIdentifier) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = connectToProcessAudit();
            conn.setAutoCommit(false);
            if(!modelIdentifier.isNull()) {
                stmt = getStatementFromProcessAudit(conn, "update WMPROCESSDEFINITION set ENABLED = ? where PROCESSKEY = ? and MODELVERSION = ?", "MDLUPD_PID");
                stmt.setInt(1, 1);
                stmt.setString(2, modelIdentifier.getModelId());
                stmt.setString(3, modelIdentifier.getModelVersion());
                int rows = executeUpdate(conn, stmt, true, "WmProcessDefinition", 1);
                if(rows == 0) {
                    throw new ProcessException(PRTExceptionConstants.EXC_STORE_ERROR_MODEL_ENABLE,
                        modelIdentifier.getModelId(), modelIdentifier.getModelVersion(), "execution");
                }
                stmt = getStatementFromProcessAudit(conn, "update WMPROCESSDEFINITION set ENABLED = ? where PROCESSKEY = ? and MODELVERSION <> ?", "MDLUPD_PID2");
                stmt.setInt(1, 0);
                stmt.setString(2, modelIdentifier.getModelId());
                stmt.setString(3, modelIdentifier.getModelVersion());
                executeUpdate(conn, stmt, true, "WmProcessDefinition", 1);
            }
        }
        catch(SQLException e) {
            if(!checkProcessAuditDBStatus(conn)) {
                removeConnectionFromPool(conn, "ProcessAudit");
                throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
            }
            MessageLogger.exceptionGeneral(512, e);
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
        }
        finally {
            disposeProcessAuditConnection(conn, null);
        }
    }

    /**
     * Disables only this version; the other versions of the key keep their flag. Zero matched rows
     * throws the disable error with execution as its argument.
     */
    public static void disableProcessForExecution(ModelIdentifier modelIdentifier) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = connectToProcessAudit();
            conn.setAutoCommit(false);
            if(!modelIdentifier.isNull()) {
                stmt = getStatementFromProcessAudit(conn, "update WMPROCESSDEFINITION set ENABLED = ? where PROCESSKEY = ? and MODELVERSION = ?", "MDLUPD_PID");
                stmt.setInt(1, 0);
                stmt.setString(2, modelIdentifier.getModelId());
                stmt.setString(3, modelIdentifier.getModelVersion());
                int rows = executeUpdate(conn, stmt, true, "WmProcessDefinition", 1);
                if(rows == 0) {
                    throw new ProcessException(PRTExceptionConstants.EXC_STORE_ERROR_MODEL_DISABLE,
                        modelIdentifier.getModelId(), modelIdentifier.getModelVersion(), "execution");
                }
            }
        }
        catch(SQLException e) {
            if(!checkProcessAuditDBStatus(conn)) {
                removeConnectionFromPool(conn, "ProcessAudit");
                throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
            }
            MessageLogger.exceptionGeneral(512, e);
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
        }
        finally {
            disposeProcessAuditConnection(conn, null);
        }
    }

    public static void enableProcessForTracking(ModelIdentifier modelIdentifier) throws ProcessException, ISRuntimeException {
        changeProcessForTracking(modelIdentifier, true);
    }

    public static void disableProcessForTracking(ModelIdentifier modelIdentifier) throws ProcessException, ISRuntimeException {
        changeProcessForTracking(modelIdentifier, false);
    }

    /**
     * Sets TRACKINGENABLED to 1 or 0 for one model version. Zero matched rows throws the enable or
     * disable key with the word tracking as the message argument.
     */
    private static void changeProcessForTracking(ModelIdentifier modelIdentifier, boolean enable) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = connectToProcessAudit();
            conn.setAutoCommit(false);
            if(!modelIdentifier.isNull()) {
                stmt = getStatementFromProcessAudit(conn, "update WMPROCESSDEFINITION set TRACKINGENABLED = ? where PROCESSKEY = ? and MODELVERSION = ?", "MDL_TRACK_PID");
                if(enable)
                    stmt.setInt(1, 1);
                else
                    stmt.setInt(1, 0);
                stmt.setString(2, modelIdentifier.getModelId());
                stmt.setString(3, modelIdentifier.getModelVersion());
                int rows = executeUpdate(conn, stmt, true, "WmProcessDefinition", 1);
                if(rows == 0) {
                    String excKey = enable ? PRTExceptionConstants.EXC_STORE_ERROR_MODEL_ENABLE : PRTExceptionConstants.EXC_STORE_ERROR_MODEL_DISABLE;
                    throw new ProcessException(excKey,
                        modelIdentifier.getModelId(), modelIdentifier.getModelVersion(), "tracking");
                }
            }
        }
        catch(SQLException e) {
            if(!checkProcessAuditDBStatus(conn)) {
                removeConnectionFromPool(conn, "ProcessAudit");
                throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
            }
            MessageLogger.exceptionGeneral(512, e);
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
        }
        finally {
            disposeProcessAuditConnection(conn, null);
        }
    }

    public static void enableProcessForInstanceLogging(String modelId) throws ProcessException, ISRuntimeException {
        changeProcessForInstanceLogging(modelId, true);
    }

    public static void disableProcessForInstanceLogging(String modelId) throws ProcessException, ISRuntimeException {
        changeProcessForInstanceLogging(modelId, false);
    }

    /**
     * Unlike tracking, instance logging is switched for all versions of the process key at once. A
     * null modelId borrows a connection and changes nothing.
     */
    private static void changeProcessForInstanceLogging(String modelId, boolean enable) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = connectToProcessAudit();
            conn.setAutoCommit(false);
            if(modelId != null) {
                stmt = getStatementFromProcessAudit(conn, "update WMPROCESSDEFINITION set INSTANCELOGGING = ? where PROCESSKEY = ?", "MDL_UPD_LOGGING");
                if(enable)
                    stmt.setInt(1, 1);
                else
                    stmt.setInt(1, 0);
                stmt.setString(2, modelId);
                int rows = executeUpdate(conn, stmt, true, "WmProcessDefinition", 1);
                if(rows == 0) {
                    String excKey = enable ? PRTExceptionConstants.EXC_STORE_ERROR_MODEL_ENABLE : PRTExceptionConstants.EXC_STORE_ERROR_MODEL_DISABLE;
                    throw new ProcessException(excKey, modelId, null, "instanceLogging");
                }
            }
        }
        catch(SQLException e) {
            if(!checkProcessAuditDBStatus(conn)) {
                removeConnectionFromPool(conn, "ProcessAudit");
                throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
            }
            MessageLogger.exceptionGeneral(512, e);
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
        }
        finally {
            disposeProcessAuditConnection(conn, null);
        }
    }

    /**
     * Makes one attempt with no retry, and a SQLException becomes ProcessException without probing
     * the database. Returns an empty list when the latest deployment has no step rows.
     */
    public static List getModelSteps(ModelIdentifier modelIdentifier) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        List steps = new ArrayList();
        try {
            conn = connectToProcessAudit();
            stmt = getStatementFromProcessAudit(conn, "select STEPID from WMSTEPDEFINITION where PROCESSKEY = ? and MODELVERSION = ? and DEPLOYMENTVERSION = (select max(DEPLOYMENTVERSION) from WMSTEPDEFINITION WHERE PROCESSKEY = ? and MODELVERSION = ?) GROUP BY STEPID", "MDL_STEPS");
            stmt.setString(1, modelIdentifier.getModelId());
            stmt.setString(2, modelIdentifier.getModelVersion());
            stmt.setString(3, modelIdentifier.getModelId());
            stmt.setString(4, modelIdentifier.getModelVersion());
            set = executeQuery(stmt, "WmStepDefinition");
            while(set.next()) {
                String stepId = set.getString(1);
                steps.add(stepId);
            }
        }
        catch(SQLException e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
        }
        finally {
            disposeProcessAuditConnection(conn, set);
        }
        return steps;
    }

    /**
     * Builds the QoS from the latest deployment row of the model version. For example, tool
     * version 3 takes everything from Storage.getQoSFromFrag and ignores the columns, while tool
     * version 4 or higher reads the columns. No row at all leaves the defaults set by
     * setDefaultValues(true).
     */
    public static QualityOfService getModelQoS(ModelIdentifier modelIdentifier) throws ProcessException, ISRuntimeException {
        QualityOfService qos = new QualityOfService(modelIdentifier);
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        // The for loop allows one retry. The break after a successful attempt ends it, while the
        // catch falls through to the next pass after wrapDBException.
        for(int attempt = 0; attempt < 2; attempt++)
            try {
                conn = connectToProcessAudit();
                stmt = getStatementFromProcessAudit(conn, "select LOGTRANSITIONS, LOGGINGLEVEL, VOLATILETRACKING, VOLATILETRANSITIONS, OPTIMIZELOCALLY, ENABLERESUBMISSION, max(DEPLOYMENTVERSION), TOOLVERSION, EVENTLOGGINGLEVEL FROM WMPROCESSDEFINITION where PROCESSKEY = ? and MODELVERSION = ? group by LOGTRANSITIONS, LOGGINGLEVEL, EVENTLOGGINGLEVEL, VOLATILETRACKING, VOLATILETRANSITIONS, OPTIMIZELOCALLY, ENABLERESUBMISSION, DEPLOYMENTVERSION, TOOLVERSION ORDER BY DEPLOYMENTVERSION DESC", "MDL_QOS_PID");
                stmt.setString(1, modelIdentifier.getModelId());
                stmt.setString(2, modelIdentifier.getModelVersion());
                set = executeQuery(stmt, "WmProcessDefinition");
                if(set.next()) {
                    // Column indices follow MDL_QOS_PID: 1 LOGTRANSITIONS, 2 LOGGINGLEVEL, 3
                    // VOLATILETRACKING, 4 VOLATILETRANSITIONS, 5 OPTIMIZELOCALLY, 6
                    // ENABLERESUBMISSION, 8 TOOLVERSION and 9 EVENTLOGGINGLEVEL.
                    int toolVersion = set.getInt(8);
                    int loggingLevel = set.getInt(2);
                    int eventLoggingLevel = set.getInt(9);
                    if(toolVersion < 4) {
                        qos = Storage.getQoSFromFrag(modelIdentifier);
                    } else {
                        // A stored logging level of 0 or less keeps the QoS object's own
                        // log-transition, logging-level and resubmission values instead of the
                        // stored ones.
                        if(loggingLevel > 0) {
                            qos.setLogTransitions(set.getInt(1));
                            qos.setLoggingLevel(loggingLevel);
                            // On PostgreSQL the column is read as bytes and decoded with the
                            // platform default charset. This matches setModelQoS, which writes
                            // String.getBytes() with the same default charset.
                            if(isPostgresqlDB()) {
                                byte resubBytes[] = set.getBytes(6);
                                if(resubBytes != null)
                                    qos.setEnableResubmissionString(new String(resubBytes));
                            } else {
                                qos.setEnableResubmissionString(set.getString(6));
                            }
                        }
                        if(eventLoggingLevel > 0)
                            qos.setEventLoggingLevel(eventLoggingLevel);
                        PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
                        // Volatile tracking is allowed only on a server that is not clustered, and
                        // only when the model has no first fragment or its first fragment is
                        // single-server. Otherwise it is forced off whatever the column holds.
                        if(!Storage.isInCluster && (frag == null || frag.singleServer))
                            qos.setVolatileTracking(set.getInt(3));
                        else
                            qos.setVolatileTracking(false);
                        qos.setVolatileTransitions(set.getInt(4));
                        qos.setOptimizeLocally(set.getInt(5));
                    }
                } else {
                    qos.setDefaultValues(true);
                }
                break;
            }
            catch(SQLException e) {
                if(!checkProcessAuditDBStatus(conn)) {
                    removeConnectionFromPool(conn, "ProcessAudit");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                if(attempt + 1 == 2) {
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                } else {
                    wrapDBException(e);
                }
            }
            finally {
                disposeProcessAuditConnection(conn, set);
            }

        return qos;
    }

    /**
     * Returns true when at least one row was updated. It returns false when no row matched, or
     * when a statement failed on a reachable database; only a lost database throws. No retry is
     * made.
     */
    public static boolean setModelQoS(ModelIdentifier modelIdentifier, QualityOfService qos) throws ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = connectToProcessAudit();
            conn.setAutoCommit(false);
            stmt = getStatementFromProcessAudit(conn, "update WMPROCESSDEFINITION set LOGTRANSITIONS = ?, LOGGINGLEVEL = ?, ENABLERESUBMISSION = ?, EVENTLOGGINGLEVEL = ? where PROCESSKEY = ? and MODELVERSION = ?", "MDLUPD_QOS_PID");
            stmt.setInt(1, qos.getLogTransitions());
            stmt.setInt(2, qos.getLoggingLevel());
            String resubString = qos.getEnableResubmissionString();
            // PostgreSQL stores the resubmission setting as bytes and other databases as a string;
            // getModelQoS reads it back the same way.
            if(isPostgresqlDB())
                stmt.setBytes(3, resubString.getBytes());
            else
                stmt.setString(3, resubString);
            stmt.setInt(4, qos.getEventLoggingLevel());
            stmt.setString(5, modelIdentifier.getModelId());
            stmt.setString(6, modelIdentifier.getModelVersion());
            int rows = executeUpdate(conn, stmt, true, "WmProcessDefinition", 1);
            if(rows != 0)
                return true;
        }
        catch(SQLException e) {
            if(!checkProcessAuditDBStatus(conn)) {
                removeConnectionFromPool(conn, "ProcessAudit");
                throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
            }
            MessageLogger.exceptionGeneral(512, e);
        }
        finally {
            disposeProcessAuditConnection(conn, null);
        }
        return false;
    }



    /**
     * Returns the ENABLED flag of the latest deployment and, as a side effect, pushes that
     * deployment's QoS into the Storage cache. When no row exists it returns false without
     * touching the cache.
     */
    static public boolean isModelEnabled(ModelIdentifier modelId) throws ProcessException, ISRuntimeException {
        boolean enabled = false;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
        int attempts = 0;

        while (attempts < 2) {
            try {
                conn = connectToProcessAudit();

                stmt = getStatementFromProcessAudit(conn,
                        "select ENABLED, LOGTRANSITIONS, LOGGINGLEVEL, VOLATILETRACKING, VOLATILETRANSITIONS, OPTIMIZELOCALLY, ENABLERESUBMISSION, max(DEPLOYMENTVERSION), TOOLVERSION, EVENTLOGGINGLEVEL from WMPROCESSDEFINITION where PROCESSKEY = ? and MODELVERSION = ? GROUP BY ENABLED, LOGTRANSITIONS, LOGGINGLEVEL, EVENTLOGGINGLEVEL, VOLATILETRACKING, VOLATILETRANSITIONS, OPTIMIZELOCALLY, ENABLERESUBMISSION, DEPLOYMENTVERSION, TOOLVERSION ORDER BY DEPLOYMENTVERSION DESC",
                        "MDLE_QOS_PID");

                stmt.setString(1, modelId.getModelId());
                stmt.setString(2, modelId.getModelVersion());

                rset = executeQuery(stmt, "WmProcessDefinition");

                // Only the first row is used, and the ORDER BY in the query makes it the newest
                // deployment.
                if (rset.next()) {
                    enabled = (rset.getInt(1) == 1);

                    // Models with a tool version below 4 take their QoS from the model fragment
                    // instead of the columns read here.

                    int toolVersion = rset.getInt(9);

                    // The indices are one higher than in getModelQoS because ENABLED is column 1:
                    // 2 LOGTRANSITIONS, 3 LOGGINGLEVEL, 4 to 6 the volatile and optimize columns,
                    // 7 ENABLERESUBMISSION and 10 EVENTLOGGINGLEVEL.
                    int loggingLevel = rset.getInt(3);
                    int eventLoggingLevel = rset.getInt(10);

                    QualityOfService qos = null;

                    if (toolVersion < 4) {

                        qos = Storage.getQoSFromFrag(modelId);

                    } else {

                        qos = new QualityOfService(modelId);

                        if (loggingLevel > 0) {
                            qos.setLogTransitions(rset.getInt(2));
                            qos.setLoggingLevel(loggingLevel);
                            qos.setEnableResubmissionString(rset.getString(7));
                        }
                        if (eventLoggingLevel > 0) {
                            qos.setEventLoggingLevel(eventLoggingLevel);
                        }

                        // In a cluster volatile tracking is forced off; otherwise the stored
                        // column decides.
                        if (Storage.isInCluster)
                            qos.setVolatileTracking(false);
                        else {
                            qos.setVolatileTracking(rset.getInt(4));
                        }
                        qos.setVolatileTransitions(rset.getInt(5));
                        qos.setOptimizeLocally(rset.getInt(6));
                    }

                    // Keeps the cached QoS in line with the definition each time enablement is
                    // checked.
                    Storage.refreshQoSCache(qos);
                }
                // Returning from inside the try still runs the finally block, so the connection
                // and the result set are released.
                return enabled;
            } catch (SQLException sqle) {
                if (!checkProcessAuditDBStatus(conn)) {
                    removeConnectionFromPool(conn, "ProcessAudit");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                if (attempts + 1 == 2) {
                    throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
                }
                wrapDBException(sqle);
                attempts++;
            } finally {
                disposeProcessAuditConnection(conn, rset);
            }
        }
        return false;
    }

    /**
     * Finds the version of the process key that is currently enabled. Returns null when none is;
     * when several versions are enabled, only the first row the database returns is used. Both ids
     * are trimmed of surrounding blanks before the identifier is built.
     */
    static public ModelIdentifier whichModelEnabled(String modelId) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
        ModelIdentifier enabledModelId = null;
        int attempts = 0;

        while (attempts < 2) {
            try {
                conn = connectToProcessAudit();

                stmt = getStatementFromProcessAudit(conn,
                        "select PROCESSKEY,MODELVERSION,max(DEPLOYMENTVERSION) from WMPROCESSDEFINITION where PROCESSKEY = ? and ENABLED = 1 group by PROCESSKEY,MODELVERSION",
                        "MDLE_PID2");

                stmt.setString(1, modelId);

                rset = executeQuery(stmt, "WmProcessDefinition");

                if (rset.next()) {
                    enabledModelId = new ModelIdentifier(rset.getString(1).trim(), rset.getString(2).trim());
                }

                break;
            } catch (SQLException sqle) {
                if (!checkProcessAuditDBStatus(conn)) {
                    removeConnectionFromPool(conn, "ProcessAudit");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                if (attempts + 1 == 2) {
                    throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
                }
                wrapDBException(sqle);
                attempts++;
            } finally {
                disposeProcessAuditConnection(conn, rset);
            }
        }
        return enabledModelId;
    }

    /**
     * Reads the tracking flag of the latest deployment of one model version. When no definition
     * row exists it returns false.
     */
    static public boolean isModelTrackingEnabled(ModelIdentifier modelId) throws ProcessException, ISRuntimeException {
        boolean enabled = false;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;

        int attempts = 0;
        while (attempts < 2) {
            try {
                conn = connectToProcessAudit();

                stmt = getStatementFromProcessAudit(conn,
                        "select TRACKINGENABLED,max(DEPLOYMENTVERSION) as DEPLOYMENTVERSION from WMPROCESSDEFINITION where PROCESSKEY = ? and MODELVERSION = ? group by TRACKINGENABLED ORDER BY DEPLOYMENTVERSION DESC",
                        "MDLE_TRACK_PID");

                stmt.setString(1, modelId.getModelId());
                stmt.setString(2, modelId.getModelVersion());

                rset = executeQuery(stmt, "WmProcessDefinition");

                // Example: deployment 1 stored with tracking 0 and deployment 2 with tracking 1
                // give the rows (1, 2) and (0, 1). The first row wins, so tracking is enabled.
                if (rset.next()) {
                    enabled = (rset.getInt(1) == 1);
                }
                break;
            } catch (SQLException sqle) {
                if (!checkProcessAuditDBStatus(conn)) {
                    removeConnectionFromPool(conn, "ProcessAudit");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                if (attempts + 1 == 2) {
                    /*
                     * If no more retry chances left, throw a ProcessException
                     */
                    throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
                }
                wrapDBException(sqle);
                attempts++;
            } finally {
                disposeProcessAuditConnection(conn, rset);
            }
        }
        return enabled;
    }

    /**
     * The result is the first grouped INSTANCELOGGING value for the key. When the key has no
     * definition row it returns false.
     */
    static public boolean isModelInstanceLoggingEnabled(String modelId) throws ProcessException, ISRuntimeException {
        boolean enabled = false;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;

        int attempts = 0;
        while (attempts < 2) {
            try {
                conn = connectToProcessAudit();

                stmt = getStatementFromProcessAudit(conn,
                        "select INSTANCELOGGING from WMPROCESSDEFINITION where PROCESSKEY = ? group by INSTANCELOGGING",
                        "MDL_GET_LOGGING");

                stmt.setString(1, modelId);

                rset = executeQuery(stmt, "WmProcessDefinition");

                if (rset.next()) {
                    enabled = (rset.getInt(1) == 1);
                }
                break;
            } catch (SQLException sqle) {
                if (!checkProcessAuditDBStatus(conn)) {
                    removeConnectionFromPool(conn, "ProcessAudit");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                if (attempts + 1 == 2) {
                    /*
                     * If no more retry chances left, throw a ProcessException
                     */
                    throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
                }
                wrapDBException(sqle);
                attempts++;
            } finally {
                disposeProcessAuditConnection(conn, rset);
            }
        }
        return enabled;
    }

    /**
     * Returns the tool version of the latest deployment, or 0 when the model version has no
     * definition row. getModelQoS and isModelEnabled treat versions below 4 as fragment-based.
     */
    static public int getModelToolVersion(ModelIdentifier modelId) throws ProcessException, ISRuntimeException {
        int toolVersion = 3; // default

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;

        int attempts = 0;

        while (attempts < 2) {
            try {
                conn = connectToProcessAudit();

                stmt = getStatementFromProcessAudit(conn,
                        "select TOOLVERSION, max(DEPLOYMENTVERSION) as DEPLOYMENTVERSION from WMPROCESSDEFINITION where PROCESSKEY = ? and MODELVERSION = ? group by TOOLVERSION ORDER BY DEPLOYMENTVERSION DESC",
                        "MDL_TOOL_VERSION");

                stmt.setString(1, modelId.getModelId());
                stmt.setString(2, modelId.getModelVersion());

                rset = executeQuery(stmt, "WmProcessDefinition");

                if (rset.next()) {
                    toolVersion = rset.getInt(1);
                } else {
                    // no definition found
                    toolVersion = 0;
                }

                break;
            } catch (SQLException sqle) {
                if (!checkProcessAuditDBStatus(conn)) {
                    removeConnectionFromPool(conn, "ProcessAudit");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                if (attempts + 1 == 2) {
                    /*
                     * If no more retry chances left, throw a ProcessException
                     */
                    throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
                }
                wrapDBException(sqle);
                attempts++;
            } finally {
                disposeProcessAuditConnection(conn, rset);
            }
        }
        return toolVersion;
    }

    /**
     * True when getTimerEntry finds a row. A null stepId checks the process-level timer of the
     * instance.
     */
    static public boolean hasTimerEntry(String instanceId, String stepId, Integer stepIteration, int timerType) throws ProcessException, ISRuntimeException {
        TimerEntry entry = getTimerEntry(instanceId, stepId, stepIteration, timerType);
        if (entry != null) {
            return true;
        }
        return false;
    }

    /**
     * Looks up one timer. With a step id, the step, iteration and timer type must all match, and
     * stepIteration must not be null because it is unboxed. Without a step id the instance's
     * process-level timer is read; iteration and type are not part of that query, but timerType is
     * still copied into the entry. Returns null when no connection is available or no row exists.
     */
    static public TimerEntry getTimerEntry(String instanceId, String stepId, Integer stepIteration, int timerType) throws ProcessException, ISRuntimeException {

        TimerEntry entry = null;

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
        int attempts = 0;

        while (attempts < 2) {
            try {
                conn = connectToProcessEngine();
                if (conn == null) {
                    return null;
                }

                if (stepId != null) {
                    stmt = getStatementFromProcessEngine(conn,
                            "select EXPIRES, PIPELINE from PRTTIMERENTRY where INSTANCEID=? and STEPID=? and STEPITERATION=? and TIMERTYPE=?",
                            "TIMERENTRY_GET");

                    stmt.setMaxRows(1); // Just to enforce uniqueness
                    stmt.setString(1, instanceId);
                    stmt.setString(2, stepId);
                    stmt.setInt(3, stepIteration.intValue());
                    stmt.setInt(4, timerType);
                } else {
                    stmt = getStatementFromProcessEngine(conn,
                            "select EXPIRES, PIPELINE from PRTTIMERENTRY where INSTANCEID=? and STEPID IS NULL",
                            "TIMERENTRY_GET_PROC");

                    stmt.setMaxRows(1); // Just to enforce uniqueness
                    stmt.setString(1, instanceId);
                }
                rset = executeQuery(stmt, "PRTTimerEntry");

                if (rset.next()) {
                    entry = new TimerEntry();
                    entry.setProcessId(instanceId);
                    entry.setStepId(stepId);
                    entry.setStepIter(stepIteration);
                    // EXPIRES is stored as a SQL timestamp and converted to a java.util.Date
                    // holding the same millisecond instant.
                    entry.setExpires(new Date(rset.getTimestamp(1).getTime()));
                    entry.setTimeoutType(timerType);
                    // Only step timeout timers carry a pipeline. For any other type the PIPELINE
                    // column is not read and setPipe is not called.
                    if (timerType == Timeout.STEP_TIMEOUT_TYPE.intValue()) {
                        byte[] data = rset.getBytes(2);
                        IData pipeline = null;
                        if (data != null) {
                            pipeline = IDataCodingUtil.binDecode(data);
                        }
                        entry.setPipe(pipeline);
                    }
                }
                break;
            } catch (SQLException sqle) {
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, "ProcessEngine");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                if (attempts + 1 == 2) {
                    /*
                     * If no more retry chances left, throw a ProcessException
                     */
                    throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
                }
                wrapDBException(sqle);
                attempts++;
            } finally {
                disposeProcessEngineConnection(conn, rset);
            }
        }

        return entry;
    }

    /**
     * Returns the open result set of this server's timers that fall due at or before timestamp,
     * earliest first. The caller owns conn and must close the result set and return the
     * connection. Unlike most methods here, it neither probes the database nor throws.
     */
    static public ResultSet getExpiredTimerEntries(Connection conn, long timestamp) {
        PreparedStatement stmt = null;
        ResultSet rset = null;
        int attempts = 0;

        while (attempts < 2) {
            try {
                stmt = getStatementFromProcessEngine(conn,
                        "select INSTANCEID, STEPID, STEPITERATION, EXPIRES, TIMERTYPE, PIPELINE from PRTTIMERENTRY where EXPIRES <= ? AND SERVERID = ? order by EXPIRES asc",
                        "TIMERENTRY_GET_ASC");

                stmt.setTimestamp(1, new Timestamp(timestamp));
                stmt.setString(2, SERVER_ID);

                rset = executeQuery(stmt, "PRTTimerEntry");

                break;
            } catch (SQLException sqle) {

                wrapDBException(sqle);
                attempts++;
            }
        }

        // rset is null if every attempt failed
        return rset;
    }

    /**
     * Turns the next row of a result from getExpiredTimerEntries or getAllTimerEntries into a
     * TimerEntry. It decodes the pipeline of step timeout timers and looks up the instance's model
     * through Storage.getModelId. It returns null at the end of the rows, for a null result set,
     * and whenever any exception occurs, so callers see an error the same way as the end of the
     * rows.
     */
    static public TimerEntry getNextEntry(ResultSet rset) {
        TimerEntry entry = null;

        try {
            if (rset != null) {
                if (rset.next()) {
                    entry = new TimerEntry();
                    entry.setProcessId(rset.getString(1).trim());
                    entry.setStepId(rset.getString(2));
                    entry.setStepIter(rset.getInt(3));
                    entry.setExpires(new Date(rset.getTimestamp(4).getTime()));
                    entry.setTimeoutType(rset.getInt(5));
                    if (entry.getTimeoutType() == Timeout.STEP_TIMEOUT_TYPE) {
                        byte[] data = rset.getBytes(6);
                        IData pipeline = null;
                        if (data != null) {
                            pipeline = IDataCodingUtil.binDecode(data);
                        }
                        entry.setPipe(pipeline);
                    }
                    // Look up the model identifier of the entry's process
                    ModelIdentifier modelId = Storage.getModelId(entry.getProcessId());
                    entry.setModelIdentifier(modelId);
                }
            }
        } catch (Exception e) {
            entry = null;
        }

        return entry;
    }

    /**
     * Finds the earliest expiry at or after timestamp among this server's timers. Returns null
     * when there is none or when no connection could be borrowed.
     */
    static public Date getNextExpiry(long timestamp) throws ProcessException, ISRuntimeException {
        Date expiry = null;

        Connection conn = null;
        PreparedStatement stmt = null;
        int rowsToFetch = 1;
        ResultSet rset = null;
        int attempts = 0;

        while (attempts < 2) {
            try {
                conn = connectToProcessEngine();
                // A null connection from the pool ends the call at once with null, without a
                // retry.
                if (conn == null) return null;

                stmt = getStatementFromProcessEngine(conn,
                        "select EXPIRES from PRTTIMERENTRY where EXPIRES >= ? AND SERVERID = ? order by EXPIRES asc",
                        "TIMERENTRY_GET_EXPIRES");

                stmt.setMaxRows(rowsToFetch);

                stmt.setTimestamp(1, new Timestamp(timestamp));
                stmt.setString(2, SERVER_ID);

                rset = executeQuery(stmt, "PRTTimerEntry");

                /*
                 * Only pick the 1st expiry time as the next expired entry
                 */
                if (rset.next()) {
                    expiry = new Date(rset.getTimestamp(1).getTime());
                }
                break;
            } catch (SQLException sqle) {
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, "ProcessEngine");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                if (attempts + 1 == 2) {
                    /*
                     * If no more retry chances left, throw a ProcessException
                     */
                    throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
                }
                wrapDBException(sqle);
                attempts++;
            } finally {
                disposeProcessEngineConnection(conn, rset);
            }
        }

        return expiry;
    }

    /**
     * Like getExpiredTimerEntries but with no time or server filter, so it returns the timers of
     * every server, earliest first. The caller owns conn and must close the result set.
     */
    static public ResultSet getAllTimerEntries(Connection conn) {
        PreparedStatement stmt = null;
        ResultSet rset = null;
        int attempts = 0;

        while (attempts < 2) {
            try {
                stmt = getStatementFromProcessEngine(conn,
                        "select INSTANCEID, STEPID, STEPITERATION, EXPIRES, TIMERTYPE, PIPELINE from PRTTIMERENTRY order by EXPIRES asc",
                        "TIMERENTRY_GET_ALL");

                rset = executeQuery(stmt, "PRTTimerEntry");

                break;
            } catch (SQLException sqle) {

                wrapDBException(sqle);
                attempts++;
            }
        }

        // rset is null if every attempt failed
        return rset;
    }

    /**
     * Lists the timers of instances in status 1, 2 or 6, each with the model identifier from the
     * joined process row. A null step id stays null, which marks a process-level timer. With no
     * connection it returns an empty list.
     */
    static public List getRunningTimerEntries() throws ProcessException, ISRuntimeException {
        TimerEntry entry = null;

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
        int attempts = 0;

        List returnList = new ArrayList();
        while (attempts < 2) {
            try {
                conn = connectToProcessEngine();
                if (conn == null) {
                    return returnList;
                }

                stmt = getStatementFromProcessEngine(conn,
                        "select distinct PRTTIMERENTRY.INSTANCEID, PRTTIMERENTRY.STEPID, PRTTIMERENTRY.STEPITERATION, PRTTIMERENTRY.EXPIRES, PRTPROCESS.MODELID, PRTPROCESS.MODELVERSION from PRTTIMERENTRY, PRTPROCESS where PRTTIMERENTRY.INSTANCEID = PRTPROCESS.INSTANCEID and (PRTPROCESS.STATUS = ? or PRTPROCESS.STATUS = ? or PRTPROCESS.STATUS = ?)",
                        "TIMERENTRY_GET_RUNNING");

                // process status codes of the instances to include
                stmt.setInt(1, 1);
                stmt.setInt(2, 2);
                stmt.setInt(3, 6);

                rset = executeQuery(stmt, "PRTTimerEntry");

                while (rset.next()) {
                    entry = new TimerEntry();
                    entry.setProcessId(rset.getString(1).trim());
                    String stepId = rset.getString(2);
                    stepId = (stepId != null) ? stepId.trim() : null;
                    entry.setStepId(stepId);
                    entry.setStepIter(rset.getInt(3));
                    entry.setExpires(new Date(rset.getTimestamp(4).getTime()));
                    String modelId = rset.getString(5).trim();
                    String modelversion = rset.getString(6).trim();
                    entry.setModelIdentifier(new ModelIdentifier(modelId, modelversion));
                    returnList.add(entry);
                }
                break;
            } catch (SQLException sqle) {
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, "ProcessEngine");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                if (attempts + 1 == 2) {
                    throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
                }

                wrapDBException(sqle);
                attempts++;
            } finally {
                disposeProcessEngineConnection(conn, rset);
            }
        }

        return returnList;
    }

    /**
     * Result codes: 0 when stepId is null, without touching the database; -1 when no timer of that
     * type exists for the step; otherwise the stored STEPITERATION of one matching row.
     * STEPITERATION is read as a string and parsed, so a non-numeric value raises
     * NumberFormatException, which is not retried.
     */
    static public int getStepItrTimerEntry(String instanceId, String stepId, int timerType) throws ProcessException, ISRuntimeException {

        int stepItr = 1;

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rset = null;
        int attempts = 0;

        while (attempts < 2) {
            try {
                conn = connectToProcessEngine();

                if (stepId != null) {
                    // Uses the TIMERENTRY_GET_STEPITR field as the SQL text, so a change to that
                    // field changes this query.
                    stmt = getStatementFromProcessEngine(conn, TIMERENTRY_GET_STEPITR, "TIMERENTRY_GET_STEPITR");

                    stmt.setMaxRows(1); // Just to enforce uniqueness
                    stmt.setString(1, instanceId);
                    stmt.setString(2, stepId);
                    stmt.setInt(3, timerType);

                    rset = executeQuery(stmt, "PRTTimerEntry");

                    if (rset.next()) {
                        String strStepItr = rset.getString(1);
                        JL.logGeneral(5, 3, new Object[] {"StorageJDBC.getStepItrTimerEntry StepItr: " + strStepItr});
                        stepItr = Integer.parseInt(strStepItr);
                    } else {
                        stepItr = -1;
                    }
                } else {
                    stepItr = 0;
                }
                break;
            } catch (SQLException sqle) {
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, "ProcessEngine");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                if (attempts + 1 == 2) {
                    /*
                     * If no more retry chances left, throw a ProcessException
                     */
                    JL.logGeneral(5, 3, new Object[] {
                            "StorageJDBC.getStepItrTimerEntry for StepItr reached MAX_DB_RETRIES"});

                    throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
                }
                wrapDBException(sqle);
                attempts++;
            } finally {
                disposeProcessEngineConnection(conn, rset);
            }
        }

        return stepItr;
    }


	


	/**
	 * Inserts one timer row tagged with SERVER_ID. The pipeline is binary-encoded, and a null
	 * pipeline is stored as SQL null. A SQL error on a reachable database is retried once after a
	 * one-second pause, then thrown as ProcessException.
	 */
	public static void setTimerEntry(TimerEntry timer) throws ProcessException, ISRuntimeException
	{
		Connection con = null;
		PreparedStatement pstmt = null;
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
				
				// commit true makes the insert durable before the method returns. Auto-commit was
				// turned off above, so this commit is the only one.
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
	
	/**
	 * Deletes the step timer that matches instance, step, iteration and type, or, when stepId is
	 * null, every process-level timer row of the instance. Deleting a row that does not exist is
	 * not an error. stepIter must be non-null when stepId is given, because it is unboxed.
	 */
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
	
	

		/*
		 * Looks up the step timer entries recorded for this server and removes those
		 * whose step still has a fragment, except boundary timers attached to split steps.
		  */	
	public static void removeStepTimerEntries()
	{
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		// Makes at most two passes. Unlike most methods here there is no ProcessException after
		// the second failure; the loop simply ends and the method returns.
		for (int currIter = 0; currIter < 2; currIter++)
		{
			try
			{				
				con = connectToProcessEngine();
				con	.setAutoCommit(false);
								
				pstmt = getStatementFromProcessEngine(con,	TIMERENTRY_GET_STEP, "TIMERENTRY_GET_STEP");
				pstmt.setString(1, SERVER_ID);
				rs = executeQuery(pstmt, "PRTTimerEntry");
				
				// Each delete below commits on its own while this result set is still being read,
				// so rows already removed stay removed if a later row fails.
				while (rs.next()) {
					String instanceId = rs.getString(1);
					instanceId = instanceId.trim();
					String stepId = rs.getString(2);
					stepId = stepId.trim();
					Integer stepIter = rs.getInt(3);
					
						ModelIdentifier mid = null;
						try {
							// An instance whose model cannot be found keeps its timer: the
							// ProcessException is swallowed and mid stays null.
							mid = Storage.getModelId(instanceId);
						} catch (ProcessException pe) {

						}
						if (mid != null) {
							if (stepId != null) {
								PRTFragmentDef frag = ModelIndexer.getFragmentForStep(mid, stepId);
								
								if (frag != null) {
									//make sure step is not an SplitBoundaryTimerEvent. If it is do not remove its timer entry.
									if (!isSplitStepBoundaryTimerEvent(frag, stepId)) {
										// The same handle is used for every row, so the cached
										// delete statement is reused with new bindings.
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
								// TIMERENTRY_GET_STEP selects only step timeout rows, so the
								// delete binds that same type.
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
				wrapDBException(se);
			}
			finally {
				disposeProcessEngineConnection(con, rs);
			}
		}
	}
	
	/**
	 * Checks if the step is a Split Step's BoundaryTimerEvent
	 */
	private static boolean isSplitStepBoundaryTimerEvent(PRTFragmentDef frag, String stepId) {
		
		// Looks up both the step and the step it is attached to in the same fragment. A missing
		// attached step gives null, which is not an ISplitStep, so the result is false.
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
		
		// As in removeStepTimerEntries, a second failure ends the loop without throwing.
		for (int currIter = 0; currIter < 2; currIter++)
		{
			try
			{
				// The process-timer claim runs under the auto-commit that the pooled connection
				// starts with, so it is durable at once, before the step timers are examined.
				con = connectToProcessEngine();
				
					//process timers entries update		
					pstmt = getStatementFromProcessEngine(con,
						"update PRTTIMERENTRY set SERVERID = ? where SERVERID is null and TIMERTYPE = 1",
						"TIMERENTRY_UPD_SERVERID_PROC");				
					pstmt.setString(1, SERVER_ID);
					// Called directly rather than through executeUpdate, so this statement is not
					// timed.
					pstmt.executeUpdate();
					
					//get all entries without server id
					pstmt = getStatementFromProcessEngine(con, "select * from PRTTIMERENTRY where SERVERID is null",
						"TIMERENTRY_GET_NULL_SERVERID");
					rs = executeQuery(pstmt, "PRTTimerEntry");
					boolean update = false;
					
					//step timers update
					pstmt = null;
					// Auto-commit is turned off only now, so the batched step-timer updates below
					// commit together.
					con.setAutoCommit(false);
					while (rs.next()) {

						String instanceId = rs.getString(1);
						instanceId = instanceId.trim();
						// Column 2 of select * is read as STEPID, and column 1 as INSTANCEID.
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
									// The handle returns the same cached statement on every row,
									// so each addBatch adds to one batch, which executeBatch sends
									// at the end.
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
					
					// No batch is sent when no row qualified; update is true only if at least one
					// statement was added.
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

	/**
	 * act 10 selects the model's instances with status 1 or 6. act 11 selects those with status 2,
	 * plus those with status 1 or 6 that have a suspension row. Any other act leaves rs null and
	 * returns an empty list. The ids are trimmed.
	 */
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


	/**
	 * Same two act codes as getPIDsByMidForStat, applied across all models.
	 */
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
	 * Returns a map from instance id to current model version for the model's instances in status
	 * 1, 2, 8 or 6 that are not on mid's version.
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
					// Example: target version 2 with rows (p1, 1) and (p2, 2) gives {p1=1};
					// instances already on the target version are left out.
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
	 * Returns one StepSuspension per row, holding the subprocess instance id, which may be null,
	 * and the step id, both exactly as stored.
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
					sids.add(new StepSuspension(rs.getString(1), rs.getString(2)));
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

	/**
	 * A null sid does nothing. A null spid selects the IS NULL delete, because comparing with =
	 * NULL matches no row.
	 */
	public static void removeSuspendedSid(String pid, String spid, String sid)
			throws ProcessException, ISRuntimeException {
		
		Connection con = null;
		PreparedStatement pstmt = null;
		for (int currIter = 0; currIter < 2; currIter++) {
			try {
				con = connectToProcessEngine();
				con.setAutoCommit(false);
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
	 * Records that step sid of pid is suspended, optionally on subprocess spid. Inserts for the
	 * same pid are serialized: on a single server through the syncvars marker with wait and
	 * notify, and in a cluster through a StorageStepLock named for the pid.
	 */
	public static void pushSuspensionList(String pid, String spid, String sid)
			throws ProcessException, ISRuntimeException {
		
		Object marker = null;
		if (!Storage.isInCluster) {
			// putIfAbsent returns null when this thread installed the marker; otherwise it returns
			// the marker of the thread that is already inserting for this pid.
			marker = syncvars.putIfAbsent(pid, Boolean.TRUE);
			if (marker != null) {
				// A waiter waits on the marker that holds the pid (a suspension's or a resume's)
				// until its owner has removed it (the owner's notifyAll wakes it), then puts its
				// own; an interrupt is swallowed. It then does its own insert.
				while (marker != null) {
					synchronized(marker) {
						try {
							// Waits only while the pid still maps to the same marker. If the owner
							// already removed it, the loop retries putIfAbsent at once instead of
							// waiting for a notify that has already happened.
							if (syncvars.get(pid) == marker)
								marker.wait();
						}
						catch (InterruptedException e) {
						}
					}
					marker = syncvars.putIfAbsent(pid, Boolean.TRUE);
				}
				marker = Boolean.TRUE;
			} else {
				marker = Boolean.TRUE;
				syncvars.put(pid, marker);
			}
		}
		else {
			//clustered mode
			try {
				// In a cluster a StorageStepLock serializes the insert. A failure to acquire it
				// ends the call with ProcessException before any insert is made.
				marker = new StorageStepLock(pid, "suspend");
				((StorageStepLock)marker).acquire();
			} catch (Exception e) {
				throw new ProcessException(e, PRTExceptionConstants.NO_MSG);
			}	
		}
		
		synchronized(marker) {
			Connection con = null;
			PreparedStatement pstmt = null;
			try {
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
						// The notify or lock release in the finally block below runs after the insert,
						// and also when it fails.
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
			}
			finally {
				if (!Storage.isInCluster) {
					// notifyAll runs while this thread still holds the monitor, so woken waiters
					// continue only after the remove below and the end of the synchronized block,
					// when the pid is already free.
					marker.notifyAll();
					syncvars.remove(pid);
				}
				else {
					try {
						((StorageLock)marker).release();
					} catch(ISRuntimeException re) {
						throw new ProcessException(re, PRTExceptionConstants.NO_MSG);
					}
				}
			}
		}
	}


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
		final int EXC_MAX = 2; // exception limit before iteration survivability ends
		int exc = 0; // number of caught exceptions
		int maxPos = -1;
		// The event's identifier chooses which queue sequence the event joins; the insert binds
		// the same four identifier fields.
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
				stmt.setString(6, evtId.getSubprocessModelId());
				set = executeQuery(stmt, "PRTStepQueue");
				// max(POS) yields a row holding null when the identifier has no events yet, and
				// wasNull maps that to -1, so the first event gets position 0. For example, if
				// positions 0 and 1 are already used, the new event gets 2.
				if (set.next()) {
					maxPos = set.getInt(1);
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
				stmt.setInt(3, maxPos + 1);
				stmt.setString(4, evtId.getEventType());
				stmt.setInt(5, evtId.getSubprocessIndex());
				stmt.setInt(6, evtId.getSubprocessStepIter());
				stmt.setString(7, evtId.getSubprocessModelId());
				stmt.setBytes(8, evtBytes);
				// Metadata is stored only for dynamic subprocess and dynamic call activity
				// transition events, as XML text; every other event gets SQL null.
				stmt.setNull(9, Types.VARCHAR);
				if ((evt instanceof DynamicSubprocessTransitionEvent) || (evt instanceof DynamicCallActivityTransitionEvent)) {
					String evtMetaData = IDataCodingUtil.wrappedXmlEncode(evt.getMetaData());
					stmt.setString(9, evtMetaData);
				}
				executeUpdate(conn, stmt, true, "PRTStepQueue", 0);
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
				// Both statements pass commit false, so the delete and the shift become durable
				// together at the commit below.
				executeUpdate(conn, stmt, false, "PRTStepQueue", 3);
				// update event queue positions so that the next step-level event can be derived
				stmt = getStatementFromProcessEngine(conn,
		    "update PRTSTEPQUEUE set POS = POS - 1 where INSTANCEID = ? and STEPID = ?",
		    "SQ_UPD_POS");
				stmt.setString(1, pid);
				stmt.setString(2, sid);
				// Example: rows at POS 0, 1 and 2 become rows at 0 and 1 after the delete of 0 and
				// this shift.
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
				// Only rows of this subprocess step iteration are deleted and shifted; the queues
				// of other iterations keep their positions.
				stmt.setInt(3, stepIter);
				executeUpdate(conn, stmt, false, "PRTStepQueue", 3);
				// update event queue positions so that the next step-level event can be derived
				stmt = getStatementFromProcessEngine(conn,
		    "update PRTSTEPQUEUE set POS = POS - 1 where INSTANCEID = ? and STEPID = ? and SUBPROCESSSTEPITER = ?",
		    "SQ_UPD_POS_STEP_ITER");
				stmt.setString(1, pid);
				stmt.setString(2, sid);
				stmt.setInt(3, stepIter);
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
					// One delete per identifier, reusing the statement with new bindings. An
					// identifier without a head row deletes nothing.
					while (iter.hasNext()) {
						EventIdentifier eventId = (EventIdentifier)iter.next();
						stmt.setString(3, eventId.getEventType());
						stmt.setInt(4, eventId.getSubprocessIndex());
						stmt.setInt(5, eventId.getSubprocessStepIter());
						stmt.setString(6, eventId.getSubprocessModelId());
						executeUpdate(conn, stmt, false, "PRTStepQueue", 3);
					}
					// check if any events remain at position 0 of the step's event queue
					stmt = getStatementFromProcessEngine(conn,
		    "select count(*) from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and POS = 0",
		    "SQ_COUNT");
					stmt.setString(1, pid);
					stmt.setString(2, sid);
					set = executeQuery(stmt, "PRTStepQueue");
					// If head rows of other identifiers remain, the queue is not shifted and those
					// events stay at the head. Example: the head holds A and B; consuming A leaves
					// B at POS 0 with no shift, and consuming B later shifts the queue.
					if (set.next())
						if (set.getInt(1) > 0)
							updatePosition = false;
				}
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
				int liveCount = -1;
				if (set.next())
					liveCount = set.getInt(1);
				// The count ran under auto-commit. From here on, the track-count change and the
				// queue delete share one transaction, committed below.
				conn.setAutoCommit(false);
				// Example: three counted events give updateTrack(conn, pid, -3, false). Passing
				// conn makes updateTrack leave the commit to this method.
				if (liveCount > 0)
					updateTrack(conn, pid, -liveCount, false);
				// remove all event data from the step's event queue
				stmt = getStatementFromProcessEngine(conn,
		    "delete from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ?",
		    "SQ_DEL_QUEUE");
				stmt.setString(1, pid);
				stmt.setString(2, sid);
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
					// A null SUBPROCESSINDEX or SUBPROCESSSTEPITER becomes -1 in the identifier.
					// getInt returns 0 for SQL null, so wasNull is the only way to tell.
					if (set.wasNull())
						subprocessIndex = -1;
					// subprocess step iteration
					int subprocessStepIter = set.getInt(3);
					if (set.wasNull())
						subprocessStepIter = -1;
					String subprocessModelId = set.getString(4);
					String eventMetaDataStr = set.getString(5);
					EventMetaData eventMetaData = null;
					// Metadata was stored as XML only for dynamic transition events; every other
					// row maps to a null value in the returned map.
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
					if (set.wasNull())
						subprocessStepIter = -1;
					String subprocessModelId = set.getString(4);
					String eventMetaDataStr = set.getString(5);
					EventMetaData eventMetaData = null;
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
					// One query per identifier, and only the first matching head row is decoded,
					// so the list holds at most one event per identifier.
					while (iter.hasNext()) {
						EventIdentifier eventId = (EventIdentifier)iter.next();
						stmt.setString(3, eventId.getEventType());
						stmt.setInt(4, eventId.getSubprocessIndex());
						stmt.setInt(5, eventId.getSubprocessStepIter());
						stmt.setString(6, eventId.getSubprocessModelId());
						set = executeQuery(stmt, "PRTStepQueue");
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



	/**
	 * Reads the instance's status, which is 0 when no row exists. With getLock true, a
	 * StorageProcLock for the pid is acquired on the same connection before the read and handed
	 * back inside the ProcessStatus; the caller must pass that status to releaseStatus to free it.
	 */
	public static ProcessStatus getStatus(String pid, boolean getLock)
			throws ProcessException, ISRuntimeException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		ProcessStatus stat = new ProcessStatus(pid, 0);
		StorageProcLock lock = null;
		int exc = 0;
		while (exc < 2) {
			try {
				conn = connectToProcessEngine();
				if (getLock) {
					lock = new StorageProcLock(pid, null);
					lock.acquire(conn);
				} 
				stmt = getStatementFromProcessEngine(conn, "select STATUS from PRTPROCESS where INSTANCEID = ?", "PS_GETSTAT");
				stmt.setString(1, pid);
				set = executeQuery(stmt, "PRTProcess");
				// When no row exists the status is 0, the same as the default object built before
				// the loop.
				int status = set.next() ? set.getInt(1) : 0;
				stat = new ProcessStatus(pid, status);
				stat.setLock(lock);
			} catch (SQLException e) {
				if (!checkProcessEngineDBStatus(conn)) {
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				}
				// The lock this attempt took is given back before the retry or the throw.
				if (lock != null)
					lock.release();
				if (exc + 1 == 2)
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				wrapDBException(e);
				exc++;
				// continue skips the break below the finally block. Once the finally block has
				// run, the next attempt borrows a new connection and takes a new lock.
				continue;
			} finally {
				disposeProcessEngineConnection(conn, set);
			} 
			break;
		} 
		return stat;
	}
	
	/**
	 * Does nothing if the status holds no lock. Otherwise, with save true, it first writes the
	 * status, plus the model version when that is not null, and then releases the lock. A failed
	 * release is ignored, and the lock is cleared so a second call does nothing. If saving throws,
	 * the lock stays held.
	 */
	public static void releaseStatus(ProcessStatus stat, String modelVersion,
			boolean save) throws ProcessException, ISRuntimeException {
		StorageLock lock = stat.getLock();
		if (lock != null) {
			if (save)
				setStatus(stat, modelVersion); 
			try {
				lock.release();
			} catch (ISRuntimeException e) {}
			stat.setLock(null);
		} 
	}

	/**
	 * A null modelVersion updates only STATUS and CURRENTTIME; otherwise MODELVERSION is rewritten
	 * too. CURRENTTIME is this server's clock at the moment of the call.
	 */
	private static void setStatus(ProcessStatus stat, String modelVersion) throws ProcessException, ISRuntimeException {
		Connection conn = null;
		PreparedStatement stmt = null;
		int exc = 0;
		while (exc < 2) {
			try {
				conn = connectToProcessEngine();
				conn.setAutoCommit(false);
				if (modelVersion == null) {
					stmt = getStatementFromProcessEngine(conn, "update PRTPROCESS set STATUS = ?, CURRENTTIME = ? where INSTANCEID = ?", "PS_SETSTAT");
					stmt.setInt(1, stat.getStatus());
					stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
					stmt.setString(3, stat.getPid());
				} else {
					stmt = getStatementFromProcessEngine(conn, "update PRTPROCESS set STATUS = ?, MODELVERSION = ?, CURRENTTIME = ? where INSTANCEID = ?", "PS_SETSTAT_AND_VERSION");
					stmt.setInt(1, stat.getStatus());
					stmt.setString(2, modelVersion);
					stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
					stmt.setString(4, stat.getPid());
				} 
				executeUpdate(conn, stmt, true, "PRTProcess", 1);
			} catch (SQLException e) {
				if (!checkProcessEngineDBStatus(conn)) {
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				} 
				if (exc + 1 == 2)
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				wrapDBException(e);
				exc++;
				continue;
			} finally {
				disposeProcessEngineConnection(conn, null);
			} 
			break;
		} 
	}
	
	/**
	 * Creates a new instance: the PRTPROCESS row, the PRTINSTANCEITER row for the process id and
	 * iteration split from the pid, and a WMPRTSTORE track count of 1. All three inserts pass
	 * commit false and are committed together by the single commit below.
	 */
	public static void createProcessInstance(String pid, ModelIdentifier modelIdentifier, ProcessData stack) throws ProcessException, ISRuntimeException {
		Connection conn = null;
		int exc = 0;
		while (exc < 2) {
			try {
				conn = connectToProcessEngine();
				if (conn == null)
					continue;
				conn.setAutoCommit(false);
				insertProcessContext(conn, pid, modelIdentifier, stack, false);
				insertNewIter(conn, AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid), false);
				insertTrackCount(conn, pid, 1, false);
				conn.commit();
			} catch (SQLException e) {
				if (!checkProcessEngineDBStatus(conn)) {
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				} 
				if (exc + 1 >= 2)
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				wrapDBException(e);
				exc++;
				continue;
			} finally {
				disposeProcessEngineConnection(conn, null);
			} 
			break;
		} 
	}
	
	/**
	 * With a caller's connection, the insert joins the caller's transaction and neither commits
	 * nor releases the connection. With conn null, a connection is borrowed, the insert commits,
	 * and the connection is released after success or after a throw.
	 */
	public static void createProcessContext(Connection conn, String pid, ModelIdentifier modelIdentifier, ProcessData stack) throws ProcessException, ISRuntimeException {
		int exc = 0;
		boolean commit = true;
		if (conn != null)
			commit = false; 
		boolean looping = false;
		while (exc < 2) {
			looping = false;
			try {
				if (conn == null) {
					conn = connectToProcessEngine();
					if (commit)
						conn.setAutoCommit(false); 
				} 
				insertProcessContext(conn, pid, modelIdentifier, stack, commit);
			} catch (SQLException e) {
				if (!checkProcessEngineDBStatus(conn)) {
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				} 
				if (exc + 1 == 2)
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				wrapDBException(e);
				exc++;
				// looping stops the finally block from releasing the connection, which the next
				// attempt reuses because conn is no longer null.
				looping = true;
				continue;
			} finally {
				if (commit && !looping)
					disposeProcessEngineConnection(conn, null); 
			} 
			break;
		} 
	}
	
	/**
	 * Binds all 24 PS_ADD parameters and gives the new row status 1. Without process data, the
	 * parent, stack and subprocess columns are null, the instance type is 0 and the create time is
	 * now. With data, the string arrays are joined on a space, which getProcessStack splits on the
	 * same character.
	 */
	private static void insertProcessContext(Connection conn, String pid, ModelIdentifier modelIdentifier, ProcessData stack, boolean commit) throws SQLException {
		PreparedStatement stmt = getStatementFromProcessEngine(conn, "insert into PRTPROCESS (INSTANCEID,STATUS,MODELID,MODELVERSION,PARENTINSTANCEIDSTACK,PARENTMODELID,PARENTMODELVERSION,PARENTSTEPIDSTACK,PARENTSTEPTYPE,REQUIREDDOCS,SERVERID,CURRENTTIME,CREATETIME,SUBPROCESSINDEX,SUBPROCESSSTEPITERSTACK,SUBPROCESSLOOPITERSTACK,NEEDSREPLY,RETRYCOUNT,ROOTINSTANCEID,PARENTINSTANCEID,PARENTSTEPID,ISDEBUG,INSTANCETYPE,EXTERNALID) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", "PS_ADD");
		stmt.setString(1, pid);
		stmt.setInt(2, 1);
		stmt.setString(3, modelIdentifier.getModelId());
		stmt.setString(4, modelIdentifier.getModelVersion());
		if (stack == null) {
			stmt.setNull(5, Types.CHAR);
			stmt.setNull(6, Types.VARCHAR);
			stmt.setNull(7, Types.VARCHAR);
			stmt.setNull(8, Types.CHAR);
			stmt.setNull(9, Types.INTEGER);
			stmt.setNull(10, Types.VARCHAR);
			stmt.setNull(14, Types.INTEGER);
			stmt.setNull(15, Types.VARCHAR);
			stmt.setNull(16, Types.VARCHAR);
			stmt.setNull(17, Types.INTEGER);
			stmt.setNull(18, Types.INTEGER);
			stmt.setNull(19, Types.VARCHAR);
			stmt.setNull(20, Types.VARCHAR);
			stmt.setNull(21, Types.VARCHAR);
			stmt.setNull(22, Types.INTEGER);
			stmt.setInt(23, 0);
			stmt.setNull(24, Types.VARCHAR);
		} else {
			ModelIdentifier parentModelIdentifier = stack.getParentModelId();
			String parentModelId = null;
			String parentModelVersion = null;
			if (parentModelIdentifier != null) {
				parentModelId = parentModelIdentifier.getModelId();
				parentModelVersion = parentModelIdentifier.getModelVersion();
			} 
			stmt.setString(5, StringUtils.stringArrayToString(stack.getParentInstanceStack(), ' '));
			stmt.setString(6, parentModelId);
			stmt.setString(7, parentModelVersion);
			stmt.setString(8, StringUtils.stringArrayToString(stack.getParentStepStack(), ' '));
			stmt.setInt(9, stack.getParentStepType());
			stmt.setString(10, StringUtils.stringArrayToString(stack.getRequiredDocs(), ' '));
			stmt.setInt(14, stack.getSubprocessIndex());
			stmt.setString(15, StringUtils.integerArrayToString(stack.getSubprocessStepIterStack(), ' '));
			stmt.setString(16, StringUtils.integerArrayToString(stack.getSubprocessLoopIterStack(), ' '));
			int needsReply = stack.isNeedsReply() ? 1 : 0;
			stmt.setInt(17, needsReply);
			stmt.setInt(18, stack.getRetryCount());
			stmt.setString(19, stack.getRootInstance());
			stmt.setString(20, stack.getParentInstance());
			stmt.setString(21, stack.getParentStep());
			int isDebug = stack.isDebug() ? 1 : 0;
			stmt.setInt(22, isDebug);
			stmt.setInt(23, stack.getInstanceType());
			stmt.setString(24, stack.getExternalId());
		}
		stmt.setString(11, SERVER_ID);
		stmt.setTimestamp(12, new Timestamp(System.currentTimeMillis()));
		// without process data the instance is created now
		stmt.setTimestamp(13, new Timestamp(stack != null ? stack.getCreateTime().getTime() : System.currentTimeMillis()));
		executeUpdate(conn, stmt, commit, "PRTProcess", 0);
	}
	
	/**
	 * Returns the trimmed model id and version of the instance, or null when no row exists. A
	 * found pair is also recorded in StorageMemory for later lookups by pid.
	 */
	public static ModelIdentifier getModelId(String pid) throws ProcessException, ISRuntimeException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		ModelIdentifier modelIdentifier = null;
		int exc = 0;
		while (exc < 2) {
			try {
				conn = connectToProcessEngine();
				stmt = getStatementFromProcessEngine(conn, "select MODELID,MODELVERSION from PRTPROCESS where INSTANCEID = ?", "PS_GETMID");
				stmt.setString(1, pid);
				set = executeQuery(stmt, "PRTProcess");
				if (set.next()) {
					modelIdentifier = new ModelIdentifier(set.getString(1).trim(), set.getString(2).trim());
					StorageMemory.addMidByPid(pid, modelIdentifier);
				} 
			} catch (SQLException e) {
				if (!checkProcessEngineDBStatus(conn)) {
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				} 
				if (exc + 1 == 2)
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				wrapDBException(e);
				exc++;
				continue;
			} finally {
				disposeProcessEngineConnection(conn, set);
			} 
			break;
		} 
		return modelIdentifier;
	}

	/**
	 * Same lookup on a caller's connection. The connection is never released here, but a lost
	 * database still removes it from the pool.
	 */
	public static ModelIdentifier getModelId(String pid,Connection conn) throws ProcessException, ISRuntimeException {
		PreparedStatement stmt = null;
		ResultSet set = null;
		ModelIdentifier modelIdentifier = null;
		int exc = 0;
		while (exc < 2) {
			try {
				stmt = getStatementFromProcessEngine(conn, "select MODELID,MODELVERSION from PRTPROCESS where INSTANCEID = ?", "PS_GETMID");
				stmt.setString(1, pid);
				set = executeQuery(stmt, "PRTProcess");
				if (set.next()) {
					modelIdentifier = new ModelIdentifier(set.getString(1).trim(), set.getString(2).trim());
					StorageMemory.addMidByPid(pid, modelIdentifier);
				} 
			} catch (SQLException e) {
				if (!checkProcessEngineDBStatus(conn)) {
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				} 
				if (exc + 1 == 2)
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				wrapDBException(e);
				exc++;
				continue;
			} finally {
				// the connection belongs to the caller, only the result set is closed here
				try {
					if (set != null)
						set.close();
				} catch (SQLException e) {}
			} 
			break;
		} 
		return modelIdentifier;
	}
	
	/**
	 * Rebuilds ProcessData from the instance row, splitting the space-joined stacks written by
	 * insertProcessContext and setProcessStack. NEEDSREPLY and ISDEBUG mean true only when they
	 * equal 1. Returns null when no row exists.
	 */
	public static ProcessData getProcessStack(String pid) throws ProcessException, ISRuntimeException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		ProcessData stack = null;
		int exc = 0;
		while (exc < 2) {
			try {
				conn = connectToProcessEngine();
				stmt = getStatementFromProcessEngine(conn, "select PARENTINSTANCEIDSTACK,PARENTMODELID,PARENTMODELVERSION,PARENTSTEPIDSTACK,PARENTSTEPTYPE,REQUIREDDOCS,CREATETIME,SUBPROCESSINDEX,SUBPROCESSSTEPITERSTACK,SUBPROCESSLOOPITERSTACK,NEEDSREPLY,RETRYCOUNT,ROOTINSTANCEID,ISDEBUG,INSTANCETYPE,EXTERNALID,CUSTOMID from PRTPROCESS where INSTANCEID = ?", "PS_GETSTACK");
				stmt.setString(1, pid);
				set = executeQuery(stmt, "PRTProcess");
				if (set.next()) {
					String parentInstanceIdStack = set.getString(1);
					String parentModelId = set.getString(2);
					String parentModelVersion = set.getString(3);
					String parentStepIdStack = set.getString(4);
					int parentStepType = set.getInt(5);
					String requiredDocs = set.getString(6);
					Date createTime = new Date(set.getTimestamp(7).getTime());
					int subprocessIndex = set.getInt(8);
					String subprocessStepIterStack = set.getString(9);
					String subprocessLoopIterStack = set.getString(10);
					int needsReply = set.getInt(11);
					int retryCount = set.getInt(12);
					String rootInstanceId = StringUtils.trim(set.getString(13));
					int isDebug = set.getInt(14);
					int instanceType = set.getInt(15);
					String externalId = set.getString(16);
					String customID = set.getString(17);
					stack = new ProcessData(rootInstanceId, StringUtils.stringArrayFromString(parentInstanceIdStack, ' '), new ModelIdentifier(parentModelId, parentModelVersion), StringUtils.stringArrayFromString(parentStepIdStack, ' '), parentStepType, StringUtils.stringArrayFromString(requiredDocs, ' '), subprocessIndex, (needsReply == 1), StringUtils.integerArrayFromString(subprocessStepIterStack, ' '), StringUtils.integerArrayFromString(subprocessLoopIterStack, ' '), retryCount, createTime, (isDebug == 1));
					stack.setInstanceType(instanceType);
					stack.setExternalId(externalId);
					stack.setCustomID(customID);
				} 
			} catch (SQLException e) {
				if (!checkProcessEngineDBStatus(conn)) {
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				} 
				if (exc + 1 == 2)
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				wrapDBException(e);
				exc++;
				continue;
			} finally {
				disposeProcessEngineConnection(conn, set);
			} 
			break;
		} 
		return stack;
	}
	
	/**
	 * Rewrites the parent and subprocess columns of an existing instance; a null stack clears them
	 * and sets the instance type to 0. Updating a pid that has no row changes nothing and raises
	 * no error.
	 */
	public static void setProcessStack(String pid, ProcessData stack) throws ProcessException, ISRuntimeException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		int exc = 0;
		while (exc < 2) {
			try {
				conn = connectToProcessEngine();
				conn.setAutoCommit(false);
				stmt = getStatementFromProcessEngine(conn, "update PRTPROCESS set PARENTINSTANCEIDSTACK =?, PARENTMODELID =?, PARENTMODELVERSION =?, PARENTSTEPIDSTACK =?, PARENTSTEPTYPE =?, REQUIREDDOCS =?, SUBPROCESSINDEX =?, SUBPROCESSSTEPITERSTACK =?, SUBPROCESSLOOPITERSTACK =?, NEEDSREPLY =?, ROOTINSTANCEID =?, PARENTINSTANCEID =?, PARENTSTEPID =?, INSTANCETYPE =?, EXTERNALID =? where INSTANCEID =?", "PS_SETSTACK");
				if (stack == null) {
					stmt.setNull(1, Types.CHAR);
					stmt.setNull(2, Types.VARCHAR);
					stmt.setNull(3, Types.VARCHAR);
					stmt.setNull(4, Types.CHAR);
					stmt.setNull(5, Types.INTEGER);
					stmt.setNull(6, Types.VARCHAR);
					stmt.setNull(7, Types.INTEGER);
					stmt.setNull(8, Types.VARCHAR);
					stmt.setNull(9, Types.VARCHAR);
					stmt.setNull(10, Types.INTEGER);
					stmt.setNull(11, Types.VARCHAR);
					stmt.setNull(12, Types.VARCHAR);
					stmt.setNull(13, Types.VARCHAR);
					stmt.setInt(14, 0);
					stmt.setNull(15, Types.VARCHAR);
				} else {
					ModelIdentifier parentModelIdentifier = stack.getParentModelId();
					String parentModelId = null;
					String parentModelVersion = null;
					if (parentModelIdentifier != null) {
						parentModelId = parentModelIdentifier.getModelId();
						parentModelVersion = parentModelIdentifier.getModelVersion();
					} 
					int needsReply = stack.isNeedsReply() ? 1 : 0;
					stmt.setString(1, StringUtils.stringArrayToString(stack.getParentInstanceStack(), ' '));
					stmt.setString(2, parentModelId);
					stmt.setString(3, parentModelVersion);
					stmt.setString(4, StringUtils.stringArrayToString(stack.getParentStepStack(), ' '));
					stmt.setInt(5, stack.getParentStepType());
					stmt.setString(6, StringUtils.stringArrayToString(stack.getRequiredDocs(), ' '));
					stmt.setInt(7, stack.getSubprocessIndex());
					stmt.setString(8, StringUtils.integerArrayToString(stack.getSubprocessStepIterStack(), ' '));
					stmt.setString(9, StringUtils.integerArrayToString(stack.getSubprocessLoopIterStack(), ' '));
					stmt.setInt(10, needsReply);
					stmt.setString(11, stack.getRootInstance());
					stmt.setString(12, stack.getParentInstance());
					stmt.setString(13, stack.getParentStep());
					stmt.setInt(14, stack.getInstanceType());
					stmt.setString(15, stack.getExternalId());
				} 
				stmt.setString(16, pid);
				executeUpdate(conn, stmt, true, "PRTProcess", 1);
			} catch (SQLException e) {
				if (!checkProcessEngineDBStatus(conn)) {
					removeConnectionFromPool(conn, "ProcessEngine");
					throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
				} 
				if (exc + 1 == 2)
					throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
				wrapDBException(e);
				exc++;
				continue;
			} finally {
				disposeProcessEngineConnection(conn, set);
			} 
			break;
		} 
	}

    // Static database helpers for process engine storage: subprocess lookups, iteration and
    // step state handling, track counts, and deletion.



	public static List<String> getSubprocesses (String parentInstanceId, String parentStepId) throws ProcessException, ISRuntimeException {
		// Returns direct children only: instances whose parent is this instance and this step,
		// with the ids trimmed.
		final String sql = "select INSTANCEID from PRTPROCESS where PARENTINSTANCEID = ? and  PARENTSTEPID = ?";
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		List<String> subprocessIds = new ArrayList<String>();
		
		int exc = 0;
        while(exc < 2)
        {	
    		try {
    			conn = StorageJDBC.connectToProcessEngine();
    			stmt = StorageJDBC.getStatementFromProcessEngine(conn, sql, "PS_GET_SUBPROCESSES");
    			stmt.setString(1, parentInstanceId);
    			stmt.setString(2, parentStepId);			
    			set = StorageJDBC.executeQuery(stmt, "PRTProcess");			
    			while(set.next()) {
    				subprocessIds.add(StringUtils.trim(set.getString(1)));
    			}
    		} catch (SQLException e) {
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
     * Get all sub processes under the given root instance
     * @param parentInstanceId String pid of the parent
     * @return List<String> all the sub process ids for parent
     */
    public static List<String> getAllSubprocesses(String parentInstanceId) throws ProcessException, ISRuntimeException {
    	// Finds instances whose root id begins with the given id, which gets a trailing % for
    	// LIKE; for example abc becomes abc%, matching any root id that starts with abc. Only the
    	// first column of each row is returned, trimmed.
    	final String sql = "select * from PRTPROCESS where ROOTINSTANCEID like ? and PARENTSTEPTYPE = 3";
    	
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        List<String> subprocessIds = new ArrayList<String>();
        
        int exc = 0;
        while(exc < 2)
        {
	        try {
	            conn = StorageJDBC.connectToProcessEngine();
	            stmt = StorageJDBC.getStatementFromProcessEngine(conn, sql, "PS_GET_ALL_SUBPROCESSES");
	            stmt.setString(1, parentInstanceId+"%");
	            set = StorageJDBC.executeQuery(stmt,"PRTProcess");
	            while (set.next()){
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
        // commit is true only when no connection was passed. Then a connection is borrowed, the
        // insert commits, and the connection is released. With a caller's connection, the insert
        // waits for the caller's commit.
        int exc = 0;
        boolean commit = conn == null;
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
                if(commit && !looping){
                    //the connection was obtained here, so close it
                    StorageJDBC.disposeProcessEngineConnection(conn, null);
                }
            }
        }
    }

    /**
     * The row is keyed by process id and iteration; deleteProcess removes the row with the same
     * two values.
     */
    private static void insertNewIter(Connection conn, String pid, int iter, boolean commit) throws SQLException{

        PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, "insert into PRTINSTANCEITER (INSTANCEID,LASTITERATION,SERVERID) values (?,?,?)", "IT_ADD");

        //bind variables
        stmt.setString(1,pid);
        stmt.setInt(2,iter);
        stmt.setString(3,StorageJDBC.SERVER_ID);

        StorageJDBC.executeUpdate(conn, stmt, commit, "PRTInstanceIter", 0);
    }

    /**
     * Gets the last iteration of the process.
     * @param pid
     * @return int   The last iteration
     */
    public static int getLastIter(String pid) throws ProcessException, ISRuntimeException {

        // Returns the highest stored iteration of the instance, or 1 when none exists.
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        int iter = 1;

        int exc = 0;
        while(exc < 2){

            try{
                conn = StorageJDBC.connectToProcessEngine();

                // only the highest iteration is needed
                stmt = StorageJDBC.getStatementFromProcessEngine(conn, "select LASTITERATION from PRTINSTANCEITER where INSTANCEID = ? order by LASTITERATION DESC", "IT_GET");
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

        // Moves every WMPRTXREF row of oldpid to the id that AuditLogging.combineIds builds from
        // pid and iter. Finding no matching row is not an error.
        Connection conn = null;
        PreparedStatement stmt = null;

        int exc = 0;
        while(exc < 2){
            
            try{
                conn = StorageJDBC.connectToProcessEngine();
                conn.setAutoCommit(false);
                
                stmt = StorageJDBC.getStatementFromProcessEngine(conn, "update WMPRTXREF set INSTANCEID = ? where INSTANCEID = ?", "XREF_UPD");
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
        // A row supplies the try count from NEXTSTEPITERATION, the loop counter, and the join
        // state decoded from binary into a HashMap. With no row, this fresh StepState is returned
        // unchanged.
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


    public static int getStepStateTryCount(String pid, String sid) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        int exc = 0;
        // -1 signals that no step state row exists yet; otherwise NEXTSTEPITERATION is returned.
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
        // Encoded once before the loop, so a retry reuses the same bytes. An empty join state is
        // stored as SQL null, and getStepState then leaves the fresh state's join state untouched.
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

                // The update commits on its own. Only when it matched no row does the insert
                // follow, which also commits and is tagged with SERVER_ID.
                int rows = StorageJDBC.executeUpdate(conn, stmt, true, "PRTStepState", 1);

                //if we don't have a record updated then create one
                if (rows == 0) {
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
        // Returns -1 when the instance has no WMPRTSTORE row. The final failure is reported with
        // EXC_IM_NOCONN rather than EXC_STORAGE.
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
    	
        // With force, a new row is inserted with delta as its count and -1 is returned. Otherwise
        // delta is added to the existing row and the new count is returned, or delta itself when
        // the row had to be created; for example, count 3 and delta -1 give 2. A passed connection
        // keeps the change inside the caller's transaction.
        int exc = 0;
        int count = -1;
        boolean commit = conn == null;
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
                    // The retry's log entry wraps the SQL error in a ProcessException that names
                    // the pid.
                    StorageJDBC.wrapDBException(new ProcessException(e, PRTExceptionConstants.EXC_IM_UPD, pid));
                    exc++;
                    looping = true;
                }
            }
            finally{
                if(commit && !looping){
                    //we were not passed in a connection from outside this method so we're ok to close.
                    //we are all done
                    StorageJDBC.disposeProcessEngineConnection(conn, null);
                }
            }
        }
        
        return count;
    }

    /**
     * The update runs with commit false, so the new count is read back in the same transaction,
     * before any commit. Example: TRACKCOUNT 2 and delta 3 read back 5.
     */
    private static int updateTrackCount(Connection conn, String pid,int delta, boolean commit) throws SQLException{

    		if(commit)
    			conn.setAutoCommit(false);
    		try{
    			PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, "update WMPRTSTORE set TRACKCOUNT = TRACKCOUNT + ? where INSTANCEID = ?", "STORE_UPD");
    			stmt.setInt(1,delta);
    			stmt.setString(2,pid);

    			int rows = StorageJDBC.executeUpdate(conn, stmt, false, "WmPRTStore", 1);
    			//if there isn't a record yet we need to add one
    			if (rows == 0){
    				insertTrackCount(conn, pid, delta,commit);
    				return delta;
    			}
    			else{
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
    		catch(SQLException e){
    			// A failed statement undoes the update of a transaction this method owns, so a
    			// retry does not add the delta twice.
    			if(commit)
    				conn.rollback();
    			throw e;
    		}
    		finally{
    			// This runs whether the statements succeeded or threw; after a rollback there is
    			// nothing left to commit. It then restores auto-commit on the connection.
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
	 * The ids come back exactly as stored, without the trimming that other lookups apply. The
	 * query runs directly rather than through executeQuery, so it is not timed.
	 */
	public static List<String> getPidsForExternalId(String externalId) throws ProcessException, ISRuntimeException{
		
		final String sql = "select INSTANCEID from PRTPROCESS where EXTERNALID = ?";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		int exc = 0;
		List<String> pids = new ArrayList<String>();
		
		while(exc < 2){
			try{
				conn = connectToProcessEngine();
				
				stmt = getStatementFromProcessEngine(conn, sql, "PS_GETEXTID");
				stmt.setString(1, externalId);
				set = stmt.executeQuery();
				
				while(set.next())
					pids.add(set.getString(1));
				
				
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
                disposeProcessEngineConnection(conn, set);
            }
		}
		return pids;
	}
	
	/**
	 * Waits, polling once a second, while a StorageCleaner lock is held, then deletes the
	 * iteration row and the process row, committing after each. Returns true if either delete
	 * removed a row, and clears the StorageMemory cache for the pid. Example: a pid whose
	 * iteration row exists but whose process row is already gone still returns true.
	 */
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

            	// The wait happens on every attempt, after the connection was borrowed, so that
            	// connection is held while waiting. Interrupts are swallowed.
            	while(StorageProcLock.isLocked("StorageCleaner")) {
    				try {
    					Thread.sleep(1*1000);
    				}catch(InterruptedException e){}
            	}
            	
                for (int i = 0; i < DEL_SQL.length; i++){
                	String sql = DEL_SQL[i];

                	stmt = StorageJDBC.getStatementFromProcessEngine(conn, sql, "DEL_SQL" + Integer.toString(i));
                	
                	// Index 0 needs the pid split into process id and iteration, as
                	// createProcessInstance stored them; index 1 uses the full pid.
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
                	if (count > 0)
                		result = true;
                	// Each delete is committed right away, so a retry after a failure on the
                	// second delete finds the first one already done.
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
                    continue;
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

    /**
     * Every borrowed connection is reset to auto-commit, so a method that needs its own
     * transaction must turn auto-commit off itself, as the writers here do right after connecting.
     * Connection time is recorded only when performance collection is on. A SQLException is
     * rethrown as ISRuntimeException.
     */
    protected static Connection getConnectionFromPool(String poolName) throws ISRuntimeException {
    	Date startDB = null;
        Connection conn = null;
        try {
        	if (PerformanceCollector.isPerfCollectionEnabled()) {
        		startDB = new Date();
        	}
            conn = JDBCConnectionManager.getConnection(poolName);
            if (PerformanceCollector.isPerfCollectionEnabled()) {
            	PerformanceCollector.addDatabaseConnectionTime(startDB, new Date());
            }
            // A null connection is passed back unchanged; several callers check for null and
            // return an empty result.
            if (conn != null){
            	conn.setAutoCommit(true);
            }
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

        // An interrupt ends the one-second sleep early and is swallowed. The thread's interrupt
        // flag is left cleared, as Thread.sleep clears it when it throws.
        MessageLogger.exceptionGeneral(512,exc);


        //sleep for 1000ms
        try{Thread.sleep(1000);}catch(InterruptedException e){}
    }


    /**
     * Used when the probe finds the database unreachable, so the broken connection is discarded
     * instead of being released back to the pool. Errors while removing it are ignored.
     */
    public static void removeConnectionFromPool(Connection conn, String poolName) {
        try {
            JDBCConnectionManager.removeConnection(poolName, conn);
        } catch (SQLException e) {
            // do nothing
        }

    }

    public static void disposeProcessEngineConnection(Connection conn, ResultSet rs) {
        disposeDBConnection(conn, rs, "ProcessEngine");
    }

    public static void disposeProcessAuditConnection(Connection conn, ResultSet rs) {
        disposeDBConnection(conn, rs, "ProcessAudit");
    }

    public static void disposeISCoreAuditConnection(Connection conn, ResultSet rs) {
        disposeDBConnection(conn, rs, "ISCoreAudit");
    }

    /**
     * Closes the result set first, then returns the connection to the named pool; either argument
     * may be null. A SQLException is ignored.
     */
    private static void disposeDBConnection(Connection conn, ResultSet rs, String poolName) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (conn != null) {
                JDBCConnectionManager.releaseConnection(poolName, conn);
            }
        } catch (SQLException sqle) {
            //do nothing
        }

    }

    public static PreparedStatement getStatementFromProcessEngine(Connection conn, String sql, String handle) throws SQLException {
        return getStatement(conn, sql, handle, "ProcessEngine");
    }

    public static PreparedStatement getStatementFromProcessAudit(Connection conn, String sql, String handle) throws SQLException {
        return getStatement(conn, sql, handle, "ProcessAudit");
    }

    public static PreparedStatement getStatementFromISCoreAudit(Connection conn, String sql, String handle) throws SQLException {
        return getStatement(conn, sql, handle, "ISCoreAudit");
    }

    /**
     * Statements are cached per pool, handle and connection. A cached statement is returned as it
     * is, without comparing its SQL, so a handle must always go with the same SQL text. Only a
     * cache miss prepares the SQL and stores it.
     */
    public static PreparedStatement getStatement(Connection conn, String sql, String handle, String poolName) throws SQLException {
        PreparedStatement stmt = (PreparedStatement) JDBCConnectionManager.getCacheStatement(poolName, handle, conn);
        if (stmt == null) {
            stmt = conn.prepareStatement(sql);
            JDBCConnectionManager.addCacheStatement(poolName, handle, conn, stmt);
        }
        return stmt;
    }

    /**
     * Looks up the cross-reference of a uuid for one model version, joined to PRTPROCESS so that
     * only rows whose instance still exists with that model and version count. Returns instance
     * id, step id, step iteration, external step flag and audit status as strings, or null when
     * nothing matches. Makes one attempt, with no retry.
     */
    public static String[] getPidUUIDXRef(String uuid, ModelIdentifier modelIdentifier) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String[] xref = null;
        try {
            conn = connectToProcessEngine();
            stmt = getStatementFromProcessEngine(conn, "SELECT p1.instanceid,p1.stepid,p1.stepiter,p1.externalstep,p1.auditstatus FROM PRTUUIDPIDXREF p1,PRTPROCESS p2 WHERE p1.instanceid = p2.instanceid and p1.modelid = p2.modelid and p1.modelversion = p2.modelversion and p1.uuid = ? and p1.modelid = ? and p1.modelversion = ?", "UUIDXREF_SEL");
            stmt.setMaxRows(1);
            stmt.setString(1, uuid);
            stmt.setString(2, modelIdentifier.getModelId());
            stmt.setString(3, modelIdentifier.getModelVersion());
            rs = executeQuery(stmt, "PRTUUIDPIDXREF");
            if (rs.next()) {
                xref = new String[5];
                xref[0] = rs.getString(1).trim();
                xref[1] = rs.getString(2).trim();
                xref[2] = String.valueOf(rs.getInt(3));
                xref[3] = String.valueOf(rs.getInt(4));
                xref[4] = rs.getString(5).trim();
            }
        } catch (SQLException sqle) {
            throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
        } finally {
            disposeProcessEngineConnection(conn, rs);
        }
        return xref;
    }

    /**
     * extstep is stored as 1 or 0, and a null or empty audit status is stored as I.
     */
    public static void putPidUUIDXRef(String uuid, ModelIdentifier modelIdentifier, String pid, String sid, int siter, boolean extstep, String auditstatus) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = connectToProcessEngine();
            conn.setAutoCommit(false);
            stmt = getStatementFromProcessEngine(conn, "insert into PRTUUIDPIDXREF (uuid, modelid, modelversion, instanceid, stepid, stepiter, externalstep, AuditStatus) values (?,?,?,?,?,?,?,?)", "UUIDXREF_INS");
            stmt.setString(1, uuid);
            stmt.setString(2, modelIdentifier.getModelId());
            stmt.setString(3, modelIdentifier.getModelVersion());
            stmt.setString(4, pid);
            stmt.setString(5, sid);
            stmt.setInt(6, siter);
            if (extstep) {
                stmt.setInt(7, 1);
            } else {
                stmt.setInt(7, 0);
            }
            if (auditstatus == null || auditstatus.length() == 0) {
                auditstatus = "I";
            }
            stmt.setString(8, auditstatus);
            executeUpdate(conn, stmt, true, "PRTUUIDPIDXREF", 0);
        } catch (SQLException sqle) {
            // The failed insert is rolled back, so the probe runs outside a failed transaction and
            // the connection goes back to the pool without one.
            try {
                // conn is dereferenced here without a null check.
                conn.rollback();
            } catch (SQLException e) {
                // the probe below finds a lost database
            }

            if (!checkProcessEngineDBStatus(conn)) {
                removeConnectionFromPool(conn, "ProcessEngine");
                throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
            }
            throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
        } finally {
            disposeProcessEngineConnection(conn, null);
        }
    }

    /**
     * Marks the cross-reference rows of the uuid and model version with audit status C. Finding no
     * matching row is not an error, and only one attempt is made.
     */
    public static void updatePidUUIDXref(String uuid, ModelIdentifier modelIdentifier) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = connectToProcessEngine();
            conn.setAutoCommit(false);
            stmt = getStatementFromProcessEngine(conn, "UPDATE PRTUUIDPIDXREF SET auditstatus= 'C' WHERE uuid = ? and modelid = ? and modelversion = ?", "UUIDXREF_UPD");
            stmt.setString(1, uuid);
            stmt.setString(2, modelIdentifier.getModelId());
            stmt.setString(3, modelIdentifier.getModelVersion());
            executeUpdate(conn, stmt, true, "PRTUUIDPIDXREF", 1);
        } catch (SQLException sqle) {

            if (!checkProcessEngineDBStatus(conn)) {
                removeConnectionFromPool(conn, "ProcessEngine");
                throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
            }
            throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
        } finally {
            disposeProcessEngineConnection(conn, null);
        }
    }

    /**
     * Retries once, like the other writers. A pid with no row updates nothing and the call still
     * succeeds.
     */
    public static void updateCustomID(String pid, String customID) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        int exc = 0;
        while (exc < 2) {
            try {
                conn = connectToProcessEngine();
                conn.setAutoCommit(false);
                stmt = getStatementFromProcessEngine(conn, "update PRTPROCESS set CUSTOMID =? where instanceid = ?", "PS_UPD_CUSTID");
                stmt.setString(1, customID);
                stmt.setString(2, pid);
                executeUpdate(conn, stmt, true, "PRTPROCESS", 1);
                break;
            } catch (SQLException sqle) {
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, "ProcessEngine");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                if (exc + 1 == 2) {
                    throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
                }
                wrapDBException(sqle);
                exc++;
            } finally {
                disposeProcessEngineConnection(conn, null);
            }
        }
    }

    /**
     * Reads the highest audit iteration of the instance from the ProcessAudit pool. Returns 1 if
     * both attempts fail, and 0 when the maximum is SQL null, because getInt maps null to 0.
     * Errors are neither logged nor probed, and there is no pause between attempts.
     */
    public static Integer getMaxInstanceIteration(String instanceId) {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int exc = 0;
        Integer maxIter = 1;
        while (exc < 2) {
            try {
                conn = connectToProcessAudit();
                stmt = getStatementFromProcessAudit(conn, "select max(INSTANCEITERATION) from PRA_PROCESS where INSTANCEID = ?", "MAX_INST_ITER");
                stmt.setString(1, instanceId);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    maxIter = rs.getInt(1);
                }
                break;
            } catch (SQLException sqle) {
                exc++;
            } finally {
                disposeProcessAuditConnection(conn, rs);
            }
        }
        return maxIter;
    }

    public static boolean isProcessAuditDBConfigured() {
        Connection conn = null;
        try {
            conn = connectToProcessAudit();
            // Any Throwable, including a failed connection borrow, counts as not configured.
            return conn != null ? checkProcessAuditDBStatus(conn) : false;
        } catch (Throwable t) {
            return false;
        } finally {
            disposeProcessAuditConnection(conn, null);
        }
    }

    public static boolean checkProcessAuditDBStatus() {
        Connection conn = null;
        try {
            conn = connectToProcessAudit();
            // Borrows a connection only for the probe. A failure to borrow propagates as
            // ISRuntimeException.
            return conn != null ? checkProcessAuditDBStatus(conn) : false;
        } finally {
            disposeProcessAuditConnection(conn, null);
        }
    }

    public static boolean checkProcessAuditDBStatus(Connection conn) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean status = false;
        try {
            // The probe only checks that the query runs; its result is never read. A SQLException
            // also reinitializes the ProcessAudit pool before returning false, while any other
            // exception returns false without reinitializing.
            stmt = getStatementFromProcessAudit(conn, "select INSTANCEID FROM PRA_PROCESS where INSTANCEID='1'", "CHECK_PROCESS_AUDIT_DB");
            stmt.setMaxRows(1);
            rs = executeQuery(stmt, "PRA_Process");
            status = true;
        } catch (SQLException sqle) {
            try {
                JDBCConnectionManager.reinitPool("ProcessAudit");
            } catch (SQLException e) {
                // do nothing
            }
        } catch (Exception e) {
            //do nothing
        } finally {
            // Closes only the result set; the connection belongs to the caller.
            disposeProcessAuditConnection(null, rs);
        }
        return status;
    }

    public static boolean checkProcessEngineDBStatus() {
        Connection conn = null;
        try {
            conn = connectToProcessEngine();
            return conn != null ? checkProcessEngineDBStatus(conn) : false;
        } finally {
            disposeProcessEngineConnection(conn, null);
        }
    }

    public static boolean checkProcessEngineDBStatus(Connection conn) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean status = false;
        try {
            // Same probe on the ProcessEngine pool: a SQLException reinitializes that pool and the
            // result is false.
            stmt = getStatementFromProcessEngine(conn, "select INSTANCEID from PRTTIMERENTRY where INSTANCEID='1'", "CHECK_PROCESS_ENGINE_DB");
            stmt.setMaxRows(1);
            rs = executeQuery(stmt, "PRTTimerEntry");
            status = true;
        } catch (SQLException sqle) {
            try {
                JDBCConnectionManager.reinitPool("ProcessEngine");
            } catch (SQLException e) {
                // do nothing
            }
        } catch (Exception e) {
            //do nothing
        } finally {
            disposeProcessEngineConnection(null, rs);
        }
        return status;
    }

    /**
     * Reads COMPONENT_LEVEL for component code PRE and parses it. Example: 12 returns 12 and is
     * passed to HealthCheck; a non-numeric level passes 0 to HealthCheck and returns 0. No row or
     * a SQL error returns 0 without updating HealthCheck.
     */
    public static int getProcessEngineDBVersion() {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String level = "";
        int dbVersion = 0;
        try {
            conn = connectToProcessEngine();
            stmt = getStatementFromProcessEngine(conn, "select COMPONENT_LEVEL from INSTALLED_COMPONENT WHERE COMPONENT_CD='PRE'", "PROCESS_ENGINE_DB_VERSION");
            rs = executeQuery(stmt, "Installed_Component");
            if (rs.next()) {
                level = rs.getString(1);
            }
        } catch (SQLException sqle) {
            //do nothing
        } finally {
            disposeProcessEngineConnection(conn, rs);
        }

        if (level != null && level.length() > 0) {
            try {
                dbVersion = Integer.parseInt(level);
            } catch (Exception e) {
                //do nothing
            }
            HealthCheck.setProcessEngineDBVersion(dbVersion);
        }
        return dbVersion;
    }

    /**
     * Same as getProcessEngineDBVersion for component code PRA on the ProcessAudit pool.
     */
    public static int getProcessAuditDBVersion() {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String level = "";
        int dbVersion = 0;
        try {
            conn = connectToProcessAudit();
            stmt = getStatementFromProcessAudit(conn, "select COMPONENT_LEVEL from INSTALLED_COMPONENT WHERE COMPONENT_CD='PRA'", "PROCESS_AUDIT_DB_VERSION");
            rs = executeQuery(stmt, "Installed_Component");
            if (rs.next()) {
                level = rs.getString(1);
            }
        } catch (SQLException sqle) {
            //do nothing
        } finally {
            disposeProcessAuditConnection(conn, rs);
        }

        if (level != null && level.length() > 0) {
            try {
                dbVersion = Integer.parseInt(level);
            } catch (Exception e) {
                //do nothing
            }
            HealthCheck.setProcessAuditDBVersion(dbVersion);
        }
        return dbVersion;
    }

    public static String getServerId() {
        return SERVER_ID;
    }

    /**
     * Runs the statement, commits when asked, and records the elapsed time, commit included, under
     * the table and operation when collection is on. The callers here pass 0 with inserts, 1 with
     * updates and 3 with deletes. With commit false the caller must commit.
     */
    public static int executeUpdate(Connection conn, PreparedStatement stmt, boolean commit, String table, int operation) throws SQLException {
        Date startDB = null;
        if (PerformanceCollector.isPerfCollectionEnabled()) {
            startDB = new Date();
        }
        int retValue = stmt.executeUpdate();
        if (commit) {
            conn.commit();
        }
        if (PerformanceCollector.isPerfCollectionEnabled()) {
            PerformanceCollector.addDatabaseExecutionTime(table, operation, startDB, new Date());
        }
        return retValue;
    }

    /**
     * Same timing as executeUpdate, always recorded under operation 2.
     */
    public static ResultSet executeQuery(PreparedStatement stmt, String table) throws SQLException {
        Date startDB = null;
        if (PerformanceCollector.isPerfCollectionEnabled()) {
            startDB = new Date();
        }
        ResultSet retValue = stmt.executeQuery();
        if (PerformanceCollector.isPerfCollectionEnabled()) {
            PerformanceCollector.addDatabaseExecutionTime(table, 2, startDB, new Date());
        }
        return retValue;
    }

    /**
     * Resolves a functional alias to its pool configuration through the function configuration's
     * pool alias. Returns null when the alias has no function configuration or no pool assigned.
     */
    public static IJDBCConnPoolConfig getPoolConfig(String functionalAlias) throws SQLException {
        IJDBCFunctionConfig functionConfig;
        IJDBCConnPoolConfig poolConfig = null;
        IJDBCConnPoolAdmin poolAdmin = JDBCConnectionManager.getConnPoolAdmin();
        functionConfig = poolAdmin.getFunctionConfig(functionalAlias);
        if (functionConfig == null) {
            return null;
        }
        String poolAlias = null;
        poolAlias = functionConfig.getConnPoolAlias();

        if (StringUtils.neitherNullNorEmpty(poolAlias)) {
            poolConfig = poolAdmin.getConnPoolConfig(poolAlias);
        } else {
            return null;
        }
        return poolConfig;
    }

    public static IJDBCDriverConfig getDriverConfig(IJDBCConnPoolConfig poolConfig) throws SQLException {
        IJDBCDriverConfig driverConfig = null;
        IJDBCConnPoolAdmin poolAdmin = JDBCConnectionManager.getConnPoolAdmin();
        if (poolConfig == null) {
            return null;
        }
        driverConfig = poolAdmin.getDriverConfig(poolConfig.getDriverAlias());
        return driverConfig;
    }

    public static void checkPostgresDB() {
        try {
            // Compares the ProcessAudit driver class, ignoring case, with the PostgreSQL driver
            // class name. A missing configuration throws inside the try and is only logged.
            IJDBCDriverConfig config = getDriverConfig(getPoolConfig("ProcessAudit"));
            if (config.getDriverClass().equalsIgnoreCase("com.wm.dd.jdbc.postgresql.PostgreSQLDriver"))
                isPostgres = true;
        } catch (Exception excp) {
            JL.logGeneral(5, 2, new Object[] { FwException.stack(excp) });
        }
    }

    public static boolean isPostgresqlDB() {
        return isPostgres;
    }

    /**
     * Makes a single attempt. Success commits and returns true. A SQL error on a reachable
     * database is logged after the one-second pause and returns false, while a lost database
     * throws ISRuntimeException.
     */
    public static boolean truncateProcessAtRest() throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        int exc = 0;
        if (exc < 2) {
            try {
                conn = connectToProcessAudit();
                conn.setAutoCommit(false);
                stmt = getStatementFromProcessAudit(conn, "truncate table WMPROCESSATREST", "TRUNC_ATREST");
                stmt.executeUpdate();
                conn.commit();
            } catch (SQLException sqle) {
                if (!checkProcessAuditDBStatus(conn)) {
                    removeConnectionFromPool(conn, "ProcessAudit");
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                if (exc + 1 == 2) {
                    throw new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE);
                }
                wrapDBException(new ProcessException(sqle, PRTExceptionConstants.EXC_STORAGE));
                exc++;
                return false;
            } finally {
                disposeProcessAuditConnection(conn, null);
            }
            return true;
        }
        return true;
    }

}
