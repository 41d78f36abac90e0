-- PostgreSQL schema for the ProcessEngine and ProcessAudit pools.
--
-- Tables and columns are the ones the package's SQL names; column types follow the JDBC calls
-- that bind and read them (setString/getString varchar or text, setInt/getInt integer, setLong
-- bigint, setTimestamp/getTimestamp timestamp, setBytes/getBytes/setBinaryStream bytea).
-- Identifiers are unquoted, so PostgreSQL folds them to lower case, as the code's SQL is
-- unquoted too.
--
-- The script is a list of plain statements. Each one ends with a semicolon at the end of a
-- line, and no semicolon ends a line anywhere else, so it can be run by splitting on those.
--
-- The old queue tables PRTQUEUE and PRTQUEUECONTENT are left out on purpose: Migrate.java
-- copies their rows into PRTSTEPQUEUE only when they exist, and a new database has none.


-- ---------------------------------------------------------------------------------------------
-- ProcessEngine pool
-- ---------------------------------------------------------------------------------------------

-- One row per process instance. INSTANCEID is the combined id (36-character id, a separator and
-- the iteration). select * readers take column 1 as INSTANCEID.
CREATE TABLE PRTPROCESS (
    INSTANCEID              varchar NOT NULL,
    STATUS                  integer,
    MODELID                 varchar,
    MODELVERSION            varchar,
    PARENTINSTANCEIDSTACK   text,
    PARENTMODELID           varchar,
    PARENTMODELVERSION      varchar,
    PARENTSTEPIDSTACK       text,
    PARENTSTEPTYPE          integer,
    REQUIREDDOCS            text,
    SERVERID                varchar,
    CURRENTTIME             timestamp,
    CREATETIME              timestamp,
    SUBPROCESSINDEX         integer,
    SUBPROCESSSTEPITERSTACK text,
    SUBPROCESSLOOPITERSTACK text,
    NEEDSREPLY              integer,
    RETRYCOUNT              integer,
    ROOTINSTANCEID          varchar,
    PARENTINSTANCEID        varchar,
    PARENTSTEPID            varchar,
    ISDEBUG                 integer,
    INSTANCETYPE            integer,
    EXTERNALID              varchar,
    CUSTOMID                varchar
);

-- Last iteration per process id (the 36-character id without the iteration).
CREATE TABLE PRTINSTANCEITER (
    INSTANCEID    varchar NOT NULL,
    LASTITERATION integer,
    SERVERID      varchar
);

-- Step try count, loop counter and encoded join state.
CREATE TABLE PRTSTEPSTATE (
    INSTANCEID        varchar NOT NULL,
    STEPID            varchar,
    NEXTSTEPITERATION integer,
    LOOPCOUNTER       integer,
    JOINSTATE         bytea,
    SERVERID          varchar
);

-- Per-step event queue. POS 0 holds the events ready for the step. EVENTMETADATA is XML text.
CREATE TABLE PRTSTEPQUEUE (
    INSTANCEID         varchar NOT NULL,
    STEPID             varchar,
    POS                integer,
    EVENTTYPE          varchar,
    SUBPROCESSINDEX    integer,
    SUBPROCESSSTEPITER integer,
    SUBPROCESSMODELID  varchar,
    EVENTDATA          bytea,
    EVENTMETADATA      text
);

-- Steps suspended while they wait for a subprocess.
CREATE TABLE PRTSTEPSUSPENSION (
    INSTANCEID           varchar NOT NULL,
    SUBPROCESSINSTANCEID varchar,
    STEPID               varchar,
    SERVERID             varchar
);

-- Timers. select * readers take column 1 as INSTANCEID and column 2 as STEPID. A null STEPID
-- marks a process-level timer.
CREATE TABLE PRTTIMERENTRY (
    INSTANCEID    varchar NOT NULL,
    STEPID        varchar,
    STEPITERATION integer,
    EXPIRES       timestamp,
    TIMERTYPE     integer,
    SERVERID      varchar,
    PIPELINE      bytea
);

-- Track count (number of live threads) per instance.
CREATE TABLE WMPRTSTORE (
    INSTANCEID varchar NOT NULL,
    TRACKCOUNT integer
);

-- Conversation (external) id to instance id cross-reference.
CREATE TABLE WMPRTXREF (
    INSTANCEID varchar,
    EXTERNALID varchar
);

-- Step UUID to instance cross-reference. EXTERNALSTEP is 1 or 0, AUDITSTATUS 'I' or 'C'.
CREATE TABLE PRTUUIDPIDXREF (
    UUID         varchar,
    MODELID      varchar,
    MODELVERSION varchar,
    INSTANCEID   varchar NOT NULL,
    STEPID       varchar,
    STEPITER     integer,
    EXTERNALSTEP integer,
    AUDITSTATUS  varchar
);

-- Database locks of StorageLock (named "PRTProcStepLock" there). Its subclasses StorageProcLock
-- and StorageStepLock hold the SQL text: the insert binds the lock id, timestamp and server id, a
-- second insert of the same lock id must fail, which is why the lock id is the primary key, and
-- the locks of a server are released by its server id.
CREATE TABLE PRTPROCSTEPLOCK (
    LOCKID   varchar NOT NULL,
    LOCKTIME timestamp,
    SERVERID varchar,
    PRIMARY KEY (LOCKID)
);


-- ---------------------------------------------------------------------------------------------
-- ProcessAudit pool
-- ---------------------------------------------------------------------------------------------

-- Deployed process models, one row per deployment of a process key and model version.
-- Flags are integers compared with 1. ENABLERESUBMISSION is text because the code binds it with
-- setString unless StorageJDBC.isPostgresqlDB() is true, and that is true only for a driver
-- class named com.wm.dd.jdbc.postgresql.PostgreSQLDriver, not for org.postgresql.Driver.
-- PROCESSFILE holds the packed process file.
CREATE TABLE WMPROCESSDEFINITION (
    PROCESSKEY          varchar NOT NULL,
    MODELVERSION        varchar,
    DEPLOYMENTVERSION   integer,
    ENABLED             integer,
    TRACKINGENABLED     integer,
    INSTANCELOGGING     integer,
    LOGTRANSITIONS      integer,
    LOGGINGLEVEL        integer,
    EVENTLOGGINGLEVEL   integer,
    VOLATILETRACKING    integer,
    VOLATILETRANSITIONS integer,
    OPTIMIZELOCALLY     integer,
    ENABLERESUBMISSION  varchar,
    TOOLVERSION         integer,
    PROCESSFILE         bytea
);

-- Steps of each deployment.
CREATE TABLE WMSTEPDEFINITION (
    PROCESSKEY        varchar NOT NULL,
    MODELVERSION      varchar,
    DEPLOYMENTVERSION integer,
    STEPID            varchar
);

-- Only ever truncated by the code, which names none of its columns.
CREATE TABLE WMPROCESSATREST (
);

-- Process audit records.
CREATE TABLE PRA_PROCESS (
    INSTANCEID        varchar NOT NULL,
    INSTANCEITERATION integer,
    STEPID            varchar,
    STEPITERATION     integer,
    STATUS            integer,
    PROCESSKEY        varchar,
    MODELVERSION      varchar,
    USERNAME          varchar,
    AUDITTIMESTAMP    timestamp
);

-- Step audit records. PIPELINE holds the encoded step pipeline when PIPELINEFLAG is 1.
CREATE TABLE PRA_PROCESS_STEP (
    INSTANCEID        varchar NOT NULL,
    INSTANCEITERATION integer,
    STEPID            varchar,
    STEPITERATION     integer,
    STATUS            integer,
    PIPELINEFLAG      integer,
    PIPELINE          bytea,
    SYSTEMTYPE        integer,
    SUBPROCESS        varchar,
    EXTERNALID        varchar,
    AUDITTIMESTAMP    timestamp
);

-- Audit trail of pipeline and queue edits made by the pipeline utilities.
CREATE TABLE MERGEPROGRESS (
    INSTANCEID         varchar,
    INSTANCEITERATION  integer,
    STEPID             varchar,
    STEPITERATION      integer,
    STATUS             integer,
    POS                integer,
    EVENTTYPE          varchar,
    SUBPROCESSINDEX    integer,
    SUBPROCESSSTEPITER integer,
    SUBPROCESSMODELID  varchar,
    PIPELINEKEY        varchar,
    OLDVALUE           bytea,
    CAUSE              varchar,
    TABLENAME          varchar,
    OPERATION          varchar,
    OPERATIONSTATUS    integer,
    INSERTTIMESTAMP    timestamp,
    TRACKID            bigint
);


-- ---------------------------------------------------------------------------------------------
-- Both pools
-- ---------------------------------------------------------------------------------------------

-- Schema level per component, read with getString and parsed with Integer.parseInt:
-- 'PRE' for the ProcessEngine tables, 'PRA' for the ProcessAudit tables.
CREATE TABLE INSTALLED_COMPONENT (
    COMPONENT_CD    varchar NOT NULL,
    COMPONENT_LEVEL varchar
);

INSERT INTO INSTALLED_COMPONENT (COMPONENT_CD, COMPONENT_LEVEL) VALUES ('PRE', '1');

INSERT INTO INSTALLED_COMPONENT (COMPONENT_CD, COMPONENT_LEVEL) VALUES ('PRA', '1');


-- ---------------------------------------------------------------------------------------------
-- Storage cleaner
-- ---------------------------------------------------------------------------------------------

-- StorageCleaner calls this function when DatabaseMetaData finds it, instead of its own delete
-- statements. Those statements cannot run here: they compare PRTINSTANCEITER.LASTITERATION with
-- SUBSTR(...) text, and LASTITERATION must be an integer for the deleteProcess statement that
-- binds it with setInt (and for its numeric ORDER BY).
--
-- Parameters: cutoff for completed instances (STATUS 4 or 5), cutoff for failed instances
-- (STATUS 3) or null to keep them, cutoff for failed-not-escalated instances (STATUS 8) or null
-- to keep them, and the status returned (0). An instance whose CURRENTTIME is before its cutoff
-- is deleted from PRTPROCESS together with its rows in the other engine tables, and rows whose
-- instance is no longer in PRTPROCESS are deleted as orphans, as the cleaner's own statements do.
-- PRTINSTANCEITER rows are matched on the 36-character process id and the iteration that
-- follows the separator of the combined INSTANCEID.
--
-- The body is a single statement (data-modifying WITH queries that all see the same snapshot),
-- so it holds no semicolons and the function is one plain statement of this script.
CREATE FUNCTION PESTORAGECLEANER(
    COMPLETEDBEFORE timestamp,
    FAILEDBEFORE timestamp,
    NOTESCALATEDBEFORE timestamp,
    OUT RESULTSTATUS integer)
LANGUAGE sql
AS '
WITH EXPIRED AS (
    SELECT P.INSTANCEID FROM PRTPROCESS P
    WHERE (P.CURRENTTIME < COMPLETEDBEFORE AND (P.STATUS = 4 OR P.STATUS = 5))
       OR (P.CURRENTTIME < FAILEDBEFORE AND P.STATUS = 3)
       OR (P.CURRENTTIME < NOTESCALATEDBEFORE AND P.STATUS = 8)
),
DEL_ITER AS (
    DELETE FROM PRTINSTANCEITER I
    WHERE (I.INSTANCEID, CAST(I.LASTITERATION AS varchar))
              IN (SELECT SUBSTR(E.INSTANCEID, 1, 36), SUBSTR(E.INSTANCEID, 38) FROM EXPIRED E)
       OR (I.INSTANCEID, CAST(I.LASTITERATION AS varchar))
              NOT IN (SELECT SUBSTR(P.INSTANCEID, 1, 36), SUBSTR(P.INSTANCEID, 38) FROM PRTPROCESS P)
),
DEL_XREF AS (
    DELETE FROM WMPRTXREF X
    WHERE X.INSTANCEID IN (SELECT E.INSTANCEID FROM EXPIRED E)
       OR X.INSTANCEID NOT IN (SELECT P.INSTANCEID FROM PRTPROCESS P)
),
DEL_STATE AS (
    DELETE FROM PRTSTEPSTATE S
    WHERE S.INSTANCEID IN (SELECT E.INSTANCEID FROM EXPIRED E)
       OR S.INSTANCEID NOT IN (SELECT P.INSTANCEID FROM PRTPROCESS P)
),
DEL_SUSPENSION AS (
    DELETE FROM PRTSTEPSUSPENSION S
    WHERE S.INSTANCEID IN (SELECT E.INSTANCEID FROM EXPIRED E)
       OR S.INSTANCEID NOT IN (SELECT P.INSTANCEID FROM PRTPROCESS P)
),
DEL_QUEUE AS (
    DELETE FROM PRTSTEPQUEUE Q
    WHERE Q.INSTANCEID IN (SELECT E.INSTANCEID FROM EXPIRED E)
       OR Q.INSTANCEID NOT IN (SELECT P.INSTANCEID FROM PRTPROCESS P)
),
DEL_STORE AS (
    DELETE FROM WMPRTSTORE W
    WHERE W.INSTANCEID IN (SELECT E.INSTANCEID FROM EXPIRED E)
       OR W.INSTANCEID NOT IN (SELECT P.INSTANCEID FROM PRTPROCESS P)
),
DEL_TIMER AS (
    DELETE FROM PRTTIMERENTRY T
    WHERE T.INSTANCEID IN (SELECT E.INSTANCEID FROM EXPIRED E)
       OR T.INSTANCEID NOT IN (SELECT P.INSTANCEID FROM PRTPROCESS P)
),
DEL_UUIDXREF AS (
    DELETE FROM PRTUUIDPIDXREF U
    WHERE U.INSTANCEID IN (SELECT E.INSTANCEID FROM EXPIRED E)
       OR U.INSTANCEID NOT IN (SELECT P.INSTANCEID FROM PRTPROCESS P)
),
DEL_PROCESS AS (
    DELETE FROM PRTPROCESS P
    WHERE P.INSTANCEID IN (SELECT E.INSTANCEID FROM EXPIRED E)
)
SELECT 0
';


-- ---------------------------------------------------------------------------------------------
-- Debugger (ProcessEngine pool)
-- ---------------------------------------------------------------------------------------------

-- Written by DebugController through DebugStorageJDBC for instances in debug mode only; deleted
-- by pub.prt.debugger:cleanupDebugTables through RECORDTIME (when a row was last written).
-- STATUS holds the debugger's codes (see DebugController). STARTTIME and ENDTIME are
-- milliseconds as the engine passes them (setLong).

-- Last debug status of each instance (combined id).
CREATE TABLE PRTDEBUGPROCESS (
    INSTANCEID varchar NOT NULL,
    STATUS     integer,
    STARTTIME  bigint,
    ENDTIME    bigint,
    RECORDTIME timestamp,
    PRIMARY KEY (INSTANCEID)
);

-- Last debug status of each step iteration. The iterations are text, as the engine passes them.
-- ELIGIBLE is 1 while the step iteration is held for the debugger.
CREATE TABLE PRTDEBUGSTEP (
    INSTANCEID    varchar NOT NULL,
    STEPID        varchar NOT NULL,
    LOOPITERATION varchar NOT NULL,
    STEPITERATION varchar NOT NULL,
    ELIGIBLE      integer,
    STATUS        integer,
    STARTTIME     bigint,
    ENDTIME       bigint,
    RECORDTIME    timestamp,
    PRIMARY KEY (INSTANCEID, STEPID, LOOPITERATION, STEPITERATION)
);

-- Steps held for the debugger. CONTEXT is the binary encoding of the wm.prt.dispatch:dispatchStep
-- pipeline that runs the step (DebugStepContext.getIData).
CREATE TABLE PRTDEBUGELIGIBLE (
    INSTANCEID    varchar NOT NULL,
    STEPID        varchar NOT NULL,
    LOOPITERATION varchar NOT NULL,
    STEPITERATION varchar NOT NULL,
    CONTEXT       bytea,
    RECORDTIME    timestamp,
    PRIMARY KEY (INSTANCEID, STEPID, LOOPITERATION, STEPITERATION)
);
