package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.prt.timer.Timeout;
import com.wm.util.Config;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StorageJDBC {

    private static final String WM_PRT_STORE = "WmPRTStore";
    private static final String PRT_STEP_STATE = "PRTStepState";
    private static final String PRT_PROCESS = "PRTProcess";
    private static final String PRT_STEP_QUEUE = "PRTStepQueue";
    private static final String PRT_TIMER_ENTRY = "PRTTimerEntry";
    private static final String WM_PROCESS_DEFINITION = "WmProcessDefinition";

    private static String SERVER_ID = null;

    public static final String PROCESS_AUDIT_POOL = "ProcessAudit";
    public static final String PROCESS_ENGINE_POOL = "ProcessEngine";
    public static final String IS_CORE_AUDIT_POOL = "ISCoreAudit";
    public static final int MAX_DB_RETRIES = 2;

    public static final String INSTALLED_COMPONENT = "Installed_Component";

    /**
     * Single calls are synchronized, but iterating it needs a synchronized block on the map.
     */
    public static Map syncvars = Collections.synchronizedMap(new HashMap());
    /**
     * Initialised before the first static block runs, so any value set during checkPostgresDB
     * survives; moving this line below that block would reset it to false.
     */
    public static boolean isPostgres=false;

    static {
      // server id is "<server name>:<port>"
      String lport = Config.getProperty("5555","watt.server.port");
      SERVER_ID = ServerAPI.getServerName()+":"+lport;
      // Runs before TIMERENTRY_GET_STEPITR and TIMERENTRY_GET_STEP are assigned, since neither is
      // a compile-time constant; code reached from here sees both as null.
      checkPostgresDB();
    }

    /**
     * DEPLOYMENTVERSION is also grouped, so max() equals that row's own value and each deployment
     * yields a row; descending order puts the latest deployment first, and only the first row
     * reflects it.
     */
    private static final String MDLE_QOS_PID =
        "select ENABLED, LOGTRANSITIONS, LOGGINGLEVEL, VOLATILETRACKING, " +
        "VOLATILETRANSITIONS, OPTIMIZELOCALLY, ENABLERESUBMISSION, " +
        "max(DEPLOYMENTVERSION), TOOLVERSION, EVENTLOGGINGLEVEL from WMPROCESSDEFINITION " +
        "where PROCESSKEY = ? and MODELVERSION = ? GROUP BY ENABLED, " +
        "LOGTRANSITIONS, LOGGINGLEVEL, EVENTLOGGINGLEVEL, VOLATILETRACKING, VOLATILETRANSITIONS, OPTIMIZELOCALLY, " +
        "ENABLERESUBMISSION, DEPLOYMENTVERSION, TOOLVERSION ORDER BY DEPLOYMENTVERSION DESC";
    
    private static final String MDLUPD_PID =
        "update WMPROCESSDEFINITION set ENABLED = ? where PROCESSKEY = ? and MODELVERSION = ?";

    /**
     * Touches every other model version of the process key, leaving the given version as it is.
     */
    private static final String MDLUPD_PID2 =
        "update WMPROCESSDEFINITION set ENABLED = ? where PROCESSKEY = ? and MODELVERSION <> ?";

    /**
     * An aggregate over no rows still returns one row, holding NULL when the process key and model
     * version are unknown.
     */
    private static final String MDLE_EXISTS_PID =
        "select max(DEPLOYMENTVERSION) from WMPROCESSDEFINITION where PROCESSKEY = ? and " + 
        "MODELVERSION = ?";
        
    private static final String MDLE_PID2 =
        "select PROCESSKEY,MODELVERSION,max(DEPLOYMENTVERSION) from " +
        "WMPROCESSDEFINITION where PROCESSKEY = ? and ENABLED = 1 group by " +
        "PROCESSKEY,MODELVERSION";
    private static final String MDLUPD_QOS_PID =
        "update WMPROCESSDEFINITION set LOGTRANSITIONS = ?, " +
        "LOGGINGLEVEL = ?, ENABLERESUBMISSION = ?, EVENTLOGGINGLEVEL = ? " +
        "where PROCESSKEY = ? and MODELVERSION = ?";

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
     * Grouped only by TRACKINGENABLED, so each flag value yields its highest deployment; the first
     * row is the flag of the newest deployment.
     */
    private static final String MDLE_TRACK_PID = 
        "select TRACKINGENABLED,max(DEPLOYMENTVERSION) as DEPLOYMENTVERSION from WMPROCESSDEFINITION where " + 
        "PROCESSKEY = ? and MODELVERSION = ? group by TRACKINGENABLED ORDER BY DEPLOYMENTVERSION DESC";   
    
    private static final String MDL_UPD_LOGGING = "update WMPROCESSDEFINITION set INSTANCELOGGING = ? " +
    "where PROCESSKEY = ?";
    
    /**
     * Returns one row per distinct INSTANCELOGGING value, so versions that disagree produce
     * several rows.
     */
    private static final String MDL_GET_LOGGING = "select INSTANCELOGGING " +
    "from WMPROCESSDEFINITION where PROCESSKEY = ? group by INSTANCELOGGING";
    
    private static final String MDL_TOOL_VERSION = "select TOOLVERSION, max(DEPLOYMENTVERSION) as DEPLOYMENTVERSION from WMPROCESSDEFINITION where " + 
    "PROCESSKEY = ? and MODELVERSION = ? group by TOOLVERSION ORDER BY DEPLOYMENTVERSION DESC";
    
    /**
     * Four placeholders: process key and model version for the outer query, then the same pair
     * again for the subquery that picks the latest deployment.
     */
    private static final String MDL_STEPS = "select STEPID from WMSTEPDEFINITION where PROCESSKEY = ? and MODELVERSION = ? and DEPLOYMENTVERSION = " +
    "(select max(DEPLOYMENTVERSION) from WMSTEPDEFINITION WHERE PROCESSKEY = ? and MODELVERSION = ?) GROUP BY STEPID";

    private static final String TRUNC_ATREST = "truncate table WMPROCESSATREST";
    
    private static final String TIMERENTRY_DEL = "delete from PRTTIMERENTRY where INSTANCEID = ? and STEPID = ? and STEPITERATION = ? and TIMERTYPE = ?";
    /**
     * Process-level timers have a null STEPID, and "STEPID = ?" never matches NULL, so they need
     * their own IS NULL statement.
     */
    private static final String TIMERENTRY_DEL_PROC = "delete from PRTTIMERENTRY where INSTANCEID = ? and STEPID IS NULL";
    private static final String TIMERENTRY_GET = "select EXPIRES, PIPELINE from PRTTIMERENTRY where INSTANCEID=? and STEPID=? and STEPITERATION=? and TIMERTYPE=?";
    private static final String TIMERENTRY_GET_PROC = "select EXPIRES, PIPELINE from PRTTIMERENTRY where INSTANCEID=? and STEPID IS NULL";
    private static final String TIMERENTRY_GET_RUNNING = "select distinct PRTTIMERENTRY.INSTANCEID, PRTTIMERENTRY.STEPID, PRTTIMERENTRY.STEPITERATION, PRTTIMERENTRY.EXPIRES, PRTPROCESS.MODELID, PRTPROCESS.MODELVERSION " +
                 "from PRTTIMERENTRY, PRTPROCESS " +
                 "where PRTTIMERENTRY.INSTANCEID = PRTPROCESS.INSTANCEID and " +
                 "(PRTPROCESS.STATUS = ? or PRTPROCESS.STATUS = ? or PRTPROCESS.STATUS = ?)";
    
    private static String TIMERENTRY_GET_STEPITR = "select STEPITERATION from PRTTIMERENTRY where INSTANCEID=? and STEPID=? and TIMERTYPE=?";
    private static final String TIMERENTRY_ADD = "insert into PRTTIMERENTRY" +
                " (INSTANCEID,STEPID,STEPITERATION,EXPIRES,TIMERTYPE,SERVERID,PIPELINE)" +
                " values(?,?,?,?,?,?,?)";

    /**
     * Only this server's timers due at or before the bound time, earliest first.
     */
    private static final String TIMERENTRY_GET_ASC = "select INSTANCEID, STEPID, STEPITERATION, EXPIRES, TIMERTYPE, PIPELINE from PRTTIMERENTRY " +
            "where EXPIRES <= ? AND SERVERID = ? " +
            "order by EXPIRES asc";

    private static final String TIMERENTRY_GET_ALL = "select INSTANCEID, STEPID, STEPITERATION, EXPIRES, TIMERTYPE, PIPELINE from PRTTIMERENTRY " + "order by EXPIRES asc";

    /**
     * This server's timers expiring at or after the bound time, earliest first.
     */
    private static final String TIMERENTRY_GET_EXPIRES = "select EXPIRES from PRTTIMERENTRY " +
            "where EXPIRES >= ? AND SERVERID = ? " +
            "order by EXPIRES asc";

    private static final String TIMERENTRY_GET_STEP;
    static {
        // The timeout type is fixed into the SQL text when the class loads; only SERVERID is
        // bound.
        TIMERENTRY_GET_STEP = "select INSTANCEID, STEPID, STEPITERATION from PRTTIMERENTRY" +
                              " where TIMERTYPE=" + Timeout.STEP_TIMEOUT_TYPE + " AND SERVERID = ?";
    }

    private static final String TIMERENTRY_GET_NULL_SERVERID = "select * from PRTTIMERENTRY where SERVERID is null";
    /**
     * The "SERVERID is null" guard claims only unowned entries, so a timer already owned by a
     * server is never reassigned.
     */
    private static final String TIMERENTRY_UPD_SERVERID_JOIN = "update PRTTIMERENTRY set SERVERID = ?" +
                " where SERVERID is null and INSTANCEID = ? and STEPID = ?";
    /**
     * Claims every unowned TIMERTYPE 1 entry regardless of instance.
     */
    private static final String TIMERENTRY_UPD_SERVERID_PROC = "update PRTTIMERENTRY set SERVERID = ?" +
                " where SERVERID is null and TIMERTYPE = 1";

    private static final String PID_GET_RUNNING_BYMID = "select instanceid from PRTPROCESS where " +
                                           "(STATUS = ? or " +
                                           "STATUS = ?)" +
                                           " and modelid = ?";

    /**
     * Five placeholders in order: status, model id, model id, status, status. UNION drops
     * instances matched by both branches.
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

    /**
     * Three placeholders: the first status, then the two for the step-suspension branch.
     */
    private static final String PID_GET_SUSPENDED = "select instanceid from PRTPROCESS " +
            "where status = ? " +
            "UNION " +
            "(select distinct(instanceid) from PRTPROCESS where " +
            "(status = ? or status = ?) and " +
            "exists " +
            "(select * from PRTSTEPSUSPENSION S2 " +
            "where s2.instanceid = PRTPROCESS.instanceid))";

    private static final String PID_GET_RUNNING2 = "select INSTANCEID, MODELVERSION from PRTPROCESS" +
                  " where" +
                  " (STATUS = ? or " +
                  "STATUS = ? or " +
                  "STATUS = ? or " +
                  "STATUS = ?)" +
                  " and MODELID = ?";
    
    private static final String SU_ADD = "insert into PRTSTEPSUSPENSION" +
        " (INSTANCEID,SUBPROCESSINSTANCEID,STEPID,SERVERID) values (?,?,?,?)";
    private static final String SU_GET = "select SUBPROCESSINSTANCEID, STEPID from PRTSTEPSUSPENSION" +
        " where INSTANCEID = ?";
    private static final String SU_DEL = "delete from PRTSTEPSUSPENSION" +
        " where INSTANCEID = ? and SUBPROCESSINSTANCEID = ? and STEPID = ?";
    /**
     * Same reason as the timer statements: "= ?" cannot match a null SUBPROCESSINSTANCEID.
     */
    private static final String SU_DEL_NULL = "delete from PRTSTEPSUSPENSION" +
        " where INSTANCEID = ? and SUBPROCESSINSTANCEID IS NULL and STEPID = ?";
    /**
     * Returns one row holding NULL when the queue has no matching entry. A row with a null
     * SUBPROCESSMODELID matches any bound model id.
     */
    private static final String SQ_GET_MAX_POS = "select max(POS) from PRTSTEPQUEUE" +
        " where INSTANCEID = ? and STEPID = ? and EVENTTYPE = ?" +
        " and SUBPROCESSINDEX = ? and SUBPROCESSSTEPITER = ?" +
        " and (SUBPROCESSMODELID = ? or SUBPROCESSMODELID is null)";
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
     * Counts only entries queued behind the head (POS not 0) whose EVENTTYPE does not start with
     * '!'.
     */
    private static final String SQ_DEL_QUEUE_COUNT = "select count(*) from PRTSTEPQUEUE where INSTANCEID = ?" +
        " and STEPID = ? and POS <> 0 and EVENTTYPE not like '!%'";
    private static final String SQ_DEL_QUEUE = "delete from PRTSTEPQUEUE where INSTANCEID = ?" +
        " and STEPID = ?";
    /**
     * Shifts every entry of the step down one. Run it after deleting the POS 0 rows; shifting
     * first would move the head to -1, where the POS = 0 deletes no longer reach it.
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
     * Twenty-four columns and twenty-four placeholders; parameters bind in this column order.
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
     * Columns are read by position; CUSTOMID is written only by PS_UPD_CUSTID, not by PS_ADD or
     * PS_SETSTACK.
     */
    private static final String PS_GETSTACK = "select PARENTINSTANCEIDSTACK,PARENTMODELID," +
        "PARENTMODELVERSION,PARENTSTEPIDSTACK,PARENTSTEPTYPE,REQUIREDDOCS," +
        "CREATETIME,SUBPROCESSINDEX,SUBPROCESSSTEPITERSTACK," +
        "SUBPROCESSLOOPITERSTACK,NEEDSREPLY,RETRYCOUNT,ROOTINSTANCEID,ISDEBUG,INSTANCETYPE,EXTERNALID,CUSTOMID from PRTPROCESS where INSTANCEID = ?";
    /**
     * Fifteen SET placeholders followed by INSTANCEID as the sixteenth.
     */
    private static final String PS_SETSTACK = "update PRTPROCESS set PARENTINSTANCEIDSTACK =?,"+
        " PARENTMODELID =?, PARENTMODELVERSION =?, PARENTSTEPIDSTACK =?, PARENTSTEPTYPE =?,"+
        " REQUIREDDOCS =?, SUBPROCESSINDEX =?, SUBPROCESSSTEPITERSTACK =?,"+
        " SUBPROCESSLOOPITERSTACK =?, NEEDSREPLY =?, ROOTINSTANCEID =?, PARENTINSTANCEID =?, PARENTSTEPID =?,"+
        " INSTANCETYPE =?, EXTERNALID =?"+
        " where INSTANCEID =?";
    private static final String PS_GET_SUBPROCESSES = "select INSTANCEID from PRTPROCESS" +
        " where PARENTINSTANCEID = ? and  PARENTSTEPID = ?";
    private static final String PS_GET_ALL_SUBPROCESSES = "select * from PRTPROCESS where ROOTINSTANCEID like ?" +
        " and PARENTSTEPTYPE = 3";
    private static final String IT_ADD = "insert into PRTINSTANCEITER (INSTANCEID," +
                 "LASTITERATION,SERVERID) values (?,?,?)";
    /**
     * Descending order puts the latest iteration in the first row.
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
     * Adds the bound amount to the existing count; with no row for the instance nothing changes,
     * so STORE_INS must come first.
     */
    private static final String STORE_UPD = "update WMPRTSTORE" +
        " set TRACKCOUNT = TRACKCOUNT + ? where INSTANCEID = ?";
    public static final String PS_GETEXTID = "select INSTANCEID from PRTPROCESS" +
    " where EXTERNALID = ?";
    
    /**
     * The first statement takes two parameters and the second one; they run in array order.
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
     * Returns NULL when the instance has no rows.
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
     * Protected, so only subclasses and classes in this package can create instances.
     */
    protected StorageJDBC() {
    }
 }
