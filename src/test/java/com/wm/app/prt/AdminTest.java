/*
 * Tests of the package's admin services, run against the shared test server. Services are called
 * through TestServer.invoke and read with get, while the sql, none and instance helpers open their
 * own PostgreSQL connections to plant rows and check what the services left. The test with
 * @Order(1) runs before the unordered ones and checks the state the server's own start produced.
 * Two later tests call shutdown, change storage or files while the package is stopped, then call
 * startup and assert what the start did. Each test that changes files or rows restores or deletes
 * them in a finally block, because later tests share the same server and database.
 */
package com.wm.app.prt;

import static com.wm.app.prt.TestServer.await;
import static com.wm.app.prt.TestServer.get;
import static com.wm.app.prt.TestServer.invoke;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.broker.UMUtil;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.prt.event.TransitionEvent;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.StorageProcLock;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;
import com.wm.util.timer.TimerThread;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The package's start and stop, its settings, the database monitor and disconnect.
 * Two tests stop and start the package again, as a reload does, with leftovers of an earlier run
 * put into storage while it is stopped (one of them makes a UM alias the default for the rest of
 * the run); the first test sees the server's own start.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminTest {

    static {
        // Static initializers run in textual order, so the server is initialized before ROOT reads
        // TestServer.ROOT below.
        TestServer.init();
    }

    private static final File ROOT = TestServer.ROOT;
    /**
     * The keys that assertSettings and the reset test compare between what configSettings shows
     * and what it reads back.
     */
    private static final String[] SETTINGS = {"dbRetries", "sleepTime", "cleanInterval", "processExpire",
        "failedProcessExpire", "brokerURL", "checkDuplicates", "externalCluster", "cacheCleanupInterval",
        "cacheBufferSize", "uploadModel"};

    /**
     * Each call opens a new connection as user postgres with an empty password; sql closes it
     * through try-with-resources.
     */
    static Connection db() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestServer.DATABASE, "postgres", "");
    }

    /**
     * Binds values to the ? markers in order, from index 1. A statement without a result set
     * returns its update count, so an insert of one row gives 1. A query returns the first column
     * of its first row, or 0 when there is no row, so "select count(*)" gives the count.
     */
    static int sql(String sql, Object... values) throws SQLException {
        try (Connection conn = db(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            // execute returns false when the statement produced an update count rather than a
            // result set.
            if (!stmt.execute()) {
                return stmt.getUpdateCount();
            }
            try (ResultSet rs = stmt.getResultSet()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /**
     * True only when the query yields 0 or no row. An SQLException gives false, so a failing query
     * never passes as empty.
     */
    static boolean none(String sql, Object... values) {
        try {
            return sql(sql, values) == 0;
        } catch (SQLException e) {
            return false;
        }
    }

    /** A running instance only in storage; the cleaner keeps the rows of a known instance. */
    static void instance(String pid, String model) throws SQLException {
        // Status 1, version '1' and both times set to now; any other column keeps its table
        // default.
        sql("insert into PRTPROCESS (INSTANCEID, STATUS, MODELID, MODELVERSION, CURRENTTIME, CREATETIME) "
            + "values (?, 1, ?, '1', now(), now())", pid, model);
    }

    /**
     * Negative seconds give a past time, so inSeconds(-1) makes a timer that is already due and
     * inSeconds(3600) one due in an hour.
     */
    static Timestamp inSeconds(long seconds) {
        return new Timestamp(System.currentTimeMillis() + seconds * 1000);
    }

    /**
     * The text "true" or "false" that monitorPRTDB puts in isAvailable.
     */
    static String isAvailable() throws Exception {
        return (String) get(invoke("wm.prt.admin:monitorPRTDB", new Object[0][]), "isAvailable");
    }

    /**
     * Each model of the index becomes "ModelID/Version", for example "test.Order/1".
     */
    static List<String> models() throws Exception {
        IData index = (IData) get(invoke("wm.prt.debug:getModelIndex", new Object[0][]), "index");
        List<String> ids = new ArrayList<>();
        for (IData model : (IData[]) get(index, "models")) {
            ids.add(get(model, "ProcessModelID") + "/" + get(model, "ProcessModelVersion"));
        }
        return ids;
    }

    @Test
    @Order(1)
    void theStartIndexesEveryPackageUploadsItsModelsAndPushesTheInternalDocumentTypes() throws Exception {
        assertTrue(models().containsAll(List.of("test.Order/1", "admin.Idle/1")), "index " + models());
        // Stored by the start (watt.prt.uploadMetadata, read before the upload), so not the defaults.
        IData qos = invoke("wm.prt.monitor:getModelQoS", new Object[][] {{"ModelID", "admin.Idle"}, {"ModelVersion", "1"}});
        // A null message means the QoS of admin.Idle was found.
        assertNull(get(qos, "message"));
        assertEquals("3", get((IData) get(qos, "wm.prt.model:QoSChange"), "LoggingLevel"));
        // The assertion holds only once every internal document type is among those the server has
        // submitted.
        assertTrue(await(() -> wm.server.ed.getSubmitted().containsAll(List.of(PRTConstants.INTERNAL_DOC_TYPES))));
    }

    @Test
    void theStopEndsTimersCachesAndLocksAndTheStartReadsNewFragmentsBeforeItRestartsTheTimers() throws Exception {
        String pid = "admin-timers:1";
        Path late = new File(ROOT, "packages/PrtTestAdmin/config/wmprt/admin_late.xml").toPath();
        TimerThread timers = TimerThread.getInProcess();
        // Taken before the stop; the assertion after shutdown shows the stop released it.
        new StorageProcLock("admin-lock").acquire(null);
        try {
            // The timer thread captured above must end, and after the start it is compared with
            // the new one to show the start made a fresh thread.
            invoke("wm.prt.admin:shutdown", new Object[0][]);
            assertTrue(await(() -> !timers.isAlive()), "the timer thread still runs");
            assertFalse(StorageProcLock.isLocked("admin-lock"));
            assertEquals("false", isAvailable());

            // Deployed while stopped: a model, and an instance of it with a due process timer of no
            // server and a step timer of this server (dropped once the step is known).
            Files.writeString(late, Files.readString(late.resolveSibling("admin_idle.xml")).replace("admin.Idle", "admin.Late"));
            instance(pid, "admin.Late");
            // TIMERTYPE 1 with no step and no server: the process timer, due a second ago.
            sql("insert into PRTTIMERENTRY (INSTANCEID, EXPIRES, TIMERTYPE) values (?, ?, 1)", pid, inSeconds(-1));
            // TIMERTYPE 2 for step S1, iteration 1, owned by this server and due only in an hour.
            sql("insert into PRTTIMERENTRY (INSTANCEID, STEPID, STEPITERATION, EXPIRES, TIMERTYPE, SERVERID) "
                + "values (?, 'S1', 1, ?, 2, ?)", pid, inSeconds(3600), StorageJDBC.getServerId());
            invoke("wm.prt.admin:startup", new Object[0][]);

            assertTrue(models().contains("admin.Late/1"));
            assertEquals("true", isAvailable());
            assertNotSame(timers, TimerThread.getInProcess());
            // Both timer rows of the instance must be gone after the start, the step timer long
            // before its expiry.
            assertTrue(await(() -> none("select count(*) from PRTTIMERENTRY where INSTANCEID = ?", pid)), "timers left");
        } finally {
            // The late model file and the planted rows are removed so later tests and runs see
            // neither.
            Files.deleteIfExists(late);
            sql("delete from PRTPROCESS where INSTANCEID = ?", pid);
            sql("delete from PRTTIMERENTRY where INSTANCEID = ?", pid);
        }
    }

    @Test
    void theStartMigratesOldQueueTablesReportsABadTimerAndGoesOnToSyncTheTypesToUM() throws Exception {
        String pid = "admin-old:1";
        // The encoded event is later compared byte for byte with the migrated EVENTDATA.
        byte[] event = IDataCodingUtil.wrappedBinEncode(new TransitionEvent(pid, null, "S1", "S2", IDataFactory.create(), false, true));
        StepQueue queue = new StepQueue();
        // The queue of step S2 names one event, e1, the EVENTID of the PRTQUEUECONTENT row
        // inserted below.
        queue.setIData(IDataFactory.create(new Object[][] {{"queues", new IData[] {IDataFactory.create(new Object[][] {{"e1", ""}})}}}));
        // Counted before the start, so the later assertion checks for exactly one new message.
        int reported = HealthCheck.getStartupMessages(HealthCheck.MESSAGE_SOURCE_RESTART_TIMERS).size();
        instance(pid, "test.Order");
        // The old-format tables exist only during this test and are dropped in the finally block.
        sql("create table PRTQUEUE (INSTANCEID varchar, STEPID varchar, QUEUE bytea)");
        sql("create table PRTQUEUECONTENT (INSTANCEID varchar, EVENTID varchar, EVENT oid)");
        try {
            // A row without its queue has nothing to migrate, and the rows after it are migrated.
            sql("insert into PRTQUEUE values (?, 'S1', null)", pid);
            sql("insert into PRTQUEUE values (?, 'S2', ?)", pid, IDataCodingUtil.wrappedBinEncode(queue));
            // lo_from_bytea with oid 0 stores the event as a large object under a server-chosen
            // oid, which the EVENT column keeps.
            sql("insert into PRTQUEUECONTENT values (?, 'e1', lo_from_bytea(0, ?))", pid, event);
            // A step timer without its step.
            sql("insert into PRTTIMERENTRY (INSTANCEID, STEPITERATION, EXPIRES, TIMERTYPE, SERVERID) values (?, 1, ?, 2, ?)",
                pid, inSeconds(3600), StorageJDBC.getServerId());
            invoke("wm.prt.admin:shutdown", new Object[0][]);
            // Added while the package is stopped, so the start that follows syncs the document
            // types to this alias.
            DispatchFacade.getRuntimeConfiguration().addConnectionAlias("um", ConnectionAlias.TYPE.UM, true);
            invoke("wm.prt.admin:startup", new Object[0][]);

            // The queue of S2 becomes one PRTSTEPQUEUE row at position 0 whose event bytes are
            // unchanged and whose type is 'S1'.
            assertEquals(1, sql("select count(*) from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = 'S2' and POS = 0 "
                + "and EVENTTYPE = 'S1' and EVENTDATA = ?", pid, event));
            // Both old tables are left empty after the migration.
            assertEquals(0, sql("select count(*) from PRTQUEUE") + sql("select count(*) from PRTQUEUECONTENT"));
            // The failure is reported and the start goes on: the document types go to the default
            // alias, now one of UM, with protobuf encoding.
            assertTrue(await(() -> HealthCheck.getStartupMessages(HealthCheck.MESSAGE_SOURCE_RESTART_TIMERS).size() == reported + 1));
            List<NSRecord> types = List.of(PRTConstants.prtNSRecords());
            assertTrue(await(() -> UMUtil.getSyncedDocs().containsAll(types)));
            assertTrue(types.stream().allMatch(NSRecord::isProtobuf));
        } finally {
            sql("drop table PRTQUEUE");
            sql("drop table PRTQUEUECONTENT");
            // Removes the instance's rows from each table the test or the start may have filled.
            for (String table : new String[] {"PRTSTEPQUEUE", "PRTTIMERENTRY", "PRTPROCESS"}) {
                sql("delete from " + table + " where INSTANCEID = ?", pid);
            }
        }
    }

    @Test
    void settingsAreCreatedWithTheDefaultsSavedAndResetWhatTheyShowIsWhatTheFileHolds() throws Exception {
        Path cnf = new File(ROOT, "packages/WmPRT/config/prt.cnf").toPath();
        // The file's bytes are restored in the finally block whatever the test does to it.
        byte[] saved = Files.readAllBytes(cnf);
        try {
            // With the file gone, configSettings must create it with the defaults and say so in
            // errorMessage.
            Files.delete(cnf);
            IData created = invoke("wm.prt.admin:configSettings", new Object[0][]);
            assertEquals("The settings file prt.cnf was not found. It has been created with the default settings.",
                get(created, "errorMessage"));
            assertSettings(created);
            assertEquals("360", get(created, "dbRetries"));

            // A line edited by hand in the file; a later assertion shows a save keeps it.
            Files.writeString(cnf, Files.readString(cnf).replace("invokeas=Administrator", "invokeas=prtuser"));
            // Saving with an empty cleanInterval reads back as "600", and externalCluster, not
            // passed at all, reads back as "false".
            IData out = invoke("wm.prt.admin:configSettings", new Object[][] {{"edit", "true"}, {"dbRetries", "5"},
                {"cleanInterval", ""}, {"checkDuplicates", "true"}});
            assertEquals("The settings were saved. Reload the WmPRT package for the changes to take effect.", get(out, "message"));
            IData loaded = invoke("wm.prt.admin:configSettings", new Object[0][]);
            assertEquals(List.of("5", "600", "true", "false"), List.of(get(loaded, "dbRetries"),
                get(loaded, "cleanInterval"), get(loaded, "checkDuplicates"), get(loaded, "externalCluster")));
            assertTrue(Files.readString(cnf).contains("invokeas=prtuser"));

            // edit "false" restores the defaults even though dbRetries 7 is passed: every setting
            // then equals those of the newly created file.
            out = invoke("wm.prt.admin:configSettings", new Object[][] {{"edit", "false"}, {"dbRetries", "7"}});
            assertEquals("The default settings were restored. Reload the WmPRT package for the changes to take effect.",
                get(out, "message"));
            assertSettings(out);
            for (String key : SETTINGS) {
                assertEquals(get(created, key), get(out, key), key);
            }
        } finally {
            Files.write(cnf, saved);
        }
    }

    /** The settings shown are those the file holds now. */
    static void assertSettings(IData shown) throws Exception {
        // A fresh read with no arguments must give no errorMessage and the same value for every
        // key as the settings shown.
        IData loaded = invoke("wm.prt.admin:configSettings", new Object[0][]);
        assertNull(get(loaded, "errorMessage"));
        for (String key : SETTINGS) {
            assertEquals(get(shown, key), get(loaded, key), key);
        }
    }

    @Test
    void monitorPRTDBIsFalseWhileAPoolHasLostOrCannotReachItsDatabase() throws Exception {
        assertEquals("true", isAvailable());
        // The database drops every connection: each pool answers false once and is then renewed.
        sql("select count(pg_terminate_backend(pid)) from pg_stat_activity where datname = current_database() "
            + "and pid <> pg_backend_pid()");
        // After the backends are terminated, the first two checks answer false and the third true.
        assertEquals(List.of("false", "false", "true"), List.of(isAvailable(), isAvailable(), isAvailable()));

        Path jdbc = new File(ROOT, "config/jdbc.cnf").toPath();
        byte[] saved = Files.readAllBytes(jdbc);
        try {
            // The appended line points the ProcessAudit pool at port 1 of the local host.
            Files.writeString(jdbc, new String(saved) + "ProcessAudit.url=jdbc:postgresql://127.0.0.1:1/none\n");
            // The pool is rebuilt so it reads the changed file.
            JDBCConnectionManager.reinitPool("ProcessAudit");
            // The pool cannot reach its database: the check fails and leaves isAvailable false.
            IData pipe = IDataFactory.create();
            // The service is invoked with a pipe held here so that isAvailable can still be read
            // after it throws.
            assertThrows(ServiceException.class, () -> Service.doInvoke("wm.prt.admin", "monitorPRTDB", pipe));
            assertEquals("false", get(pipe, "isAvailable"));
        } finally {
            Files.write(jdbc, saved);
            // Once the file is restored, the pools are rebuilt from it so that later checks reach
            // the database again.
            for (String pool : new String[] {"ProcessAudit", "ISCoreAudit", "CentralUsers"}) {
                JDBCConnectionManager.reinitPool(pool);
            }
        }
        assertEquals("true", isAvailable());
    }

    @Test
    void disconnectRemovesTheContextOfTheCallersSessionOnly() throws Exception {
        // Two sessions hold a context each; disconnect is invoked as the first only.
        Session session = new Session("client");
        Session other = new Session("other");
        StateManager.putContext(session.getSessionID(), "context");
        StateManager.putContext(other.getSessionID(), "context");
        IData out = Service.doInvoke(NSName.create("wm.prt.admin:disconnect"), session, new Values());
        assertEquals("ok", get(out, "$result"));
        // Only the caller's context is removed; the other session's context is still there.
        assertNull(StateManager.getContext(session.getSessionID()));
        assertEquals("context", StateManager.getContext(other.getSessionID()));
    }
}
