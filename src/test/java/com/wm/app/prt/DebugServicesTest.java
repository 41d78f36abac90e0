package com.wm.app.prt;

import static com.wm.app.prt.TestServer.await;
import static com.wm.app.prt.TestServer.get;
import static com.wm.app.prt.TestServer.invoke;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.prt.storage.DebugStorageJDBC;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.cache.StepLatchCache;
import com.wm.app.prt.util.PipelineUtils;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.Test;
import prttest.dbg;

/** Jobs 16 and 17: pipeline editing, debugging and diagnostics on instances the engine ran. */
class DebugServicesTest {

    static {
        TestServer.init();
    }

    /** Publishes a Debug (or VDebug) document; the steps named in gated wait until released. */
    static String run(String type, String id, Object timeout, String... gated) throws Exception {
        for (String step : gated) {
            dbg.gates.put(id + "/" + step, new CountDownLatch(1));
        }
        TestServer.publish(type, new Object[][] {{"id", id}, {"timeout", timeout}});
        assertTrue(await(() -> dbg.pids.containsKey(id)), "no instance for " + id);
        return dbg.pids.get(id);
    }

    static void release(String id, String step) {
        dbg.gates.remove(id + "/" + step).countDown();
    }

    static boolean ran(String id, String... steps) throws InterruptedException {
        return await(() -> List.of(steps).equals(dbg.ran.get(id)));
    }

    /** The latest audited status of the instance (1 started, 2 ended). */
    static String status(String pid) {
        try {
            return (String) get(invoke("wm.prt.monitor:getProcessStatus",
                new Object[][] {{"InstanceId", pid}, {"InstanceIteration", "1"}}), "status");
        } catch (Exception e) {
            return null;
        }
    }

    static IData[] rows(IData inspected, String table) {
        return (IData[]) get(inspected, table);
    }

    @Test
    void inspectDBReturnsTheStoredRowsOfTheInstance() throws Exception {
        String pid = run("prttest:Debug", "inspect", "30000", "S2");
        assertTrue(ran("inspect", "S1", "S2"));
        IData db = invoke("wm.prt.debug:inspectDB", new Object[][] {{"InstanceId", pid}, {"InstanceIteration", "1"}});
        IData process = rows(db, "PRTProcess")[0];
        assertEquals(pid + ":1", get(process, "instanceid"));
        assertEquals("test.Debug", get(process, "modelid"));
        List<Object> steps = new ArrayList<>();
        for (IData row : rows(db, "PRTStepState")) {
            steps.add(get(row, "stepid"));
        }
        assertEquals(List.of("S1", "S2"), steps);
        IData timer = rows(db, "PRTTimerEntry")[0];
        assertEquals("S2", get(timer, "stepid"));
        assertTrue(get(timer, "pipeline") instanceof IData, "decoded pipeline");
        assertEquals("1", get(rows(db, "PRTInstanceIter")[0], "lastiteration"));
        assertEquals("1", status(pid));
        release("inspect", "S2");
        assertTrue(await(() -> "2".equals(status(pid))));
        db = invoke("wm.prt.debug:inspectDB", new Object[][] {{"InstanceId", pid}});
        assertEquals(0, rows(db, "PRTTimerEntry").length);
    }

    static String timerStatus() {
        return (String) get(assertTimeoutPreemptively(Duration.ofSeconds(10),
            () -> invoke("wm.prt.debug:getTimerStatus", new Object[0][])), "Status");
    }

    @Test
    void timerStatusListsPendingTimersAndTheRestartReturns() throws Exception {
        String pid = run("prttest:VDebug", "timers", "30000", "S1");
        assertTrue(ran("timers", "S1"));
        String status = timerStatus();
        assertTrue(status.startsWith("Timer Thread is running.") && status.contains(pid), status);
        IData out = assertTimeoutPreemptively(Duration.ofSeconds(10),
            () -> invoke("wm.prt.debug:restartTimerThread", new Object[0][]));
        assertEquals("Timer Thread restarted.", get(out, "Message"));
        status = timerStatus();
        assertTrue(status.contains(pid), status);
        release("timers", "S1");
        assertTrue(await(() -> "2".equals(status(pid))));
    }

    @Test
    void theTestHarnessPublishesCompletionsWhileEnabled() throws Exception {
        try {
            assertEquals("Test Harness enabled; sleepBeforePublish: 0",
                get(invoke("wm.prt.debug:enableTestHarness", new Object[0][]), "Message"));
            assertEquals("Test Harness enabled; sleepBeforePublish: 0",
                get(invoke("wm.prt.debug:isTestHarnessEnabled", new Object[0][]), "Message"));
            String pid = run("prttest:Debug", "harness", null);
            assertTrue(await(() -> dbg.harness.stream().anyMatch(e -> String.valueOf(get(e, "ProcessInstanceID")).startsWith(pid)
                && "test.Debug".equals(get(e, "ProcessModelID")))), "events " + dbg.harness);
        } finally {
            assertEquals("Test Harness disabled.", get(invoke("wm.prt.debug:disableTestHarness", new Object[0][]), "Message"));
        }
        assertEquals("Test Harness disabled", get(invoke("wm.prt.debug:isTestHarnessEnabled", new Object[0][]), "Message"));
    }

    @Test
    void aStepLatchHoldsTheStepUntilItIsClosed() throws Exception {
        String pid = run("prttest:Debug", "latch", null, "S2");
        assertTrue(ran("latch", "S1", "S2"));
        invoke("wm.prt.debug:openStepLatch", new Object[][] {{"ProcessInstanceID", pid}, {"ProcessStepID", "S3"}});
        release("latch", "S2");
        assertTrue(await(() -> StepLatchCache.isStepLatched(pid, "S3")));
        assertEquals(List.of("S1", "S2"), dbg.ran.get("latch"));
        invoke("wm.prt.debug:closeStepLatch", new Object[][] {{"ProcessInstanceID", pid}, {"ProcessStepID", "S3"}});
        assertTrue(ran("latch", "S1", "S2", "S3"));
        assertTrue(await(() -> "2".equals(status(pid))));
    }

    @Test
    void theDiagnosticArchiveLandsInThePubFolder() throws Exception {
        String pid = run("prttest:Debug", "diag", null);
        assertTrue(await(() -> "2".equals(status(pid))));
        File pub = new File(TestServer.ROOT, "packages/WmPRT/pub");
        String name = (String) get(invoke("wm.prt.debug:getDiagnosticData",
            new Object[][] {{"InstanceId", pid}, {"InstanceIteration", "1"}}), "savedURL");
        assertEquals("test.Debug_" + pid + "_1.zip", name);
        try (ZipFile zip = new ZipFile(new File(pub, name))) {
            assertTrue(zip.getEntry("inspectDB.xml") != null && zip.getEntry("prt.cnf") != null);
        }
        name = (String) get(invoke("wm.prt.debug:getDiagnosticData", new Object[][] {{"InstanceId", pid}}), "savedURL");
        try (ZipFile zip = new ZipFile(new File(pub, name))) {
            assertTrue(zip.getEntry(pid + "_1.zip") != null);
        }
        assertFalse(new File(pub, pid + "_1.zip").exists(), "the part archive is removed");
        IData unknown = invoke("wm.prt.debug:getDiagnosticData", new Object[][] {{"InstanceId", "none"}, {"InstanceIteration", "1"}});
        assertEquals("ERROR", get(unknown, "status"));
        assertNull(get(unknown, "savedURL"));
    }

    static long debugRows(String pid) throws Exception {
        try (Connection conn = StorageJDBC.connectToProcessEngine();
             ResultSet rs = conn.createStatement().executeQuery("select (select count(*) from PRTDEBUGPROCESS where INSTANCEID = '"
                 + pid + "') + (select count(*) from PRTDEBUGSTEP where INSTANCEID = '" + pid + "')")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /** Debug rows of old and new, the old ones written daysOld days ago. */
    static void debugRows(String old, String recent, int daysOld) throws Exception {
        for (String pid : new String[] {old, recent}) {
            DebugStorageJDBC.saveProcessStatus(pid, 1L, 0L, 1);
            DebugStorageJDBC.saveStepStatus(pid, "S1", null, null, false, 1L, 0L, 1);
        }
        try (Connection conn = StorageJDBC.connectToProcessEngine()) {
            for (String table : new String[] {"PRTDEBUGPROCESS", "PRTDEBUGSTEP"}) {
                conn.createStatement().executeUpdate("update " + table + " set RECORDTIME = RECORDTIME - interval '"
                    + daysOld + " days' where INSTANCEID = '" + old + "'");
            }
        }
    }

    static String cleanup(Object[][] input) throws Exception {
        return (String) get(invoke("pub.prt.debugger:cleanupDebugTables", input), "message");
    }

    @Test
    void cleanupDebugTablesDeletesTheRowsBeforeTheDate() throws Exception {
        debugRows("dbg-old", "dbg-new", 5);
        String msg = cleanup(new Object[][] {{"daysBefore", "3"}});
        assertTrue(msg.startsWith("The debugger records written before "), msg);
        assertEquals(0, debugRows("dbg-old"));
        assertEquals(2, debugRows("dbg-new"));
        debugRows("dbg-old", "dbg-new", 5);
        cleanup(new Object[][] {{"daysBefore", "-6"}});
        assertEquals(2, debugRows("dbg-old"), "negative days are days ago too");
        // a date with its pattern wins over daysBefore
        cleanup(new Object[][] {{"beforeDate", "2001-01-01"}, {"datePattern", "yyyy-MM-dd"}, {"daysBefore", "3"}});
        assertEquals(2, debugRows("dbg-old"));
        cleanup(new Object[][] {{"daysBefore", "three"}});
        assertEquals(0, debugRows("dbg-old") + debugRows("dbg-new"), "a bad number means now");
        String none = "No cutoff date was found: give beforeDate with its datePattern, or daysBefore. No debugger records were deleted.";
        assertEquals(none, cleanup(new Object[0][]));
        assertEquals(none, cleanup(new Object[][] {{"beforeDate", "yesterday"}, {"datePattern", "yyyy-MM-dd"}}));
    }

    static IData[] getPipes(String pid, String... keys) throws Exception {
        return (IData[]) get(invoke("wm.prt.utility:getPipelineObject", new Object[][] {{"ProcessInstanceID", pid},
            {"StepID", "S2"}, {"PipelineKeys", keys}, {"TrackId", "1"}, {"AuditSuccess", "false"}}), "StepPipes");
    }

    static Object setValue(String pid, String key, String oldValue, String newValue) throws Exception {
        IData update = IDataFactory.create(new Object[][] {{"PipelineKey", key}, {"OldValue", oldValue},
            {"NewValue", newValue}, {"TrackId", "2"}});
        return get(invoke("wm.prt.utility:setPipelineValue", new Object[][] {{"ProcessInstanceID", pid},
            {"StepID", new String[] {"S2"}}, {"UpdateParameters", new IData[] {update}}, {"AuditNonSuccess", "true"}}), "Success");
    }

    @Test
    void theStoredStepPipelineIsReadAndChanged() throws Exception {
        String pid = run("prttest:Debug", "pipe", null);
        assertTrue(await(() -> "2".equals(status(pid))));
        assertTrue(await(() -> {
            try {
                return getPipes(pid, "Debug:id").length == 1;
            } catch (Exception e) {
                return false;
            }
        }));
        IData[] pipes = getPipes(pid, "Debug:id", "Debug:none");
        assertEquals(1, pipes.length);
        assertEquals("pipe", get(pipes[0], "PipelineOldValue"));
        assertEquals(Boolean.TRUE, setValue(pid, "Debug:id", "pipe", "edited"));
        assertEquals(Boolean.FALSE, setValue(pid, "Debug:id", "pipe", "again"), "the old value does not match");
        assertEquals("edited", get(getPipes(pid, "Debug:id")[0], "PipelineOldValue"));
        IData row = IDataFactory.create(new Object[][] {{"ProcessIteration", "1"}, {"StepID", "S2"},
            {"StepIteration", get(pipes[0], "StepIteration").toString()}, {"Status", get(pipes[0], "Status").toString()},
            {"PipelineKey", "Debug:id"}, {"NewValue", "object"}, {"TrackId", "3"}});
        assertEquals(Boolean.TRUE, get(invoke("wm.prt.utility:setPipelineObject", new Object[][] {{"ProcessInstanceID", pid},
            {"StepPipes", new IData[] {row}}}), "Success"));
        assertEquals("object", get(getPipes(pid, "Debug:id")[0], "PipelineOldValue"));
    }

    @Test
    void pipelinePathsNameTopLevelKeysOrDocumentsBeforeTheColon() {
        IData b = IDataFactory.create(new Object[][] {{"x", "deep"}, {"n", Integer.valueOf(5)}});
        IData pipe = IDataFactory.create(new Object[][] {{"x", "top"}, {"a", IDataFactory.create(new Object[][] {{"b", b}})}});
        assertEquals("top", PipelineUtils.findValueInPipeline(pipe, "x"));
        assertEquals("deep", PipelineUtils.findValueInPipeline(pipe, "a.b:x"));
        assertNull(PipelineUtils.findValueInPipeline(pipe, "a.b:y"));
        assertSame(PipelineUtils.NOMATCH, PipelineUtils.findAndUpdateValueInPipeline(pipe, "a.b:n", "5", "6"), "types differ");
        assertEquals(Integer.valueOf(5), PipelineUtils.findAndUpdateValueInPipeline(pipe, "a.b:n", Integer.valueOf(5), "6"));
        assertEquals("top", PipelineUtils.findAndUpdateValueInPipeline(pipe, "x", null, "new"));
        assertNull(PipelineUtils.findAndUpdateValueInPipeline(pipe, "y", null, "new"), "a missing key is not created");
        assertEquals("6", PipelineUtils.findValueInPipeline(pipe, "a.b:n"));
        assertEquals("new", PipelineUtils.findValueInPipeline(pipe, "x"));
        assertNull(PipelineUtils.findValueInPipeline(pipe, "y"));
    }
}
