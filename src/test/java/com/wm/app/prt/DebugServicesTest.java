/*
 * These helpers start, hold, release and query engine instances, and the other test classes import
 * them. The tests here cover the debug, diagnostic and pipeline services. The static block starts
 * the shared TestServer once, before any helper is used. `run` puts one CountDownLatch per gated
 * step into `dbg.gates` under the key id/step, publishes the document, and waits until `dbg.pids`
 * maps the id to an instance id. `release` opens a latch, and `ran` compares the exact ordered
 * list of steps that `dbg` recorded. The tests cover the test harness, inspectDB, restarting and
 * shutting down the timer thread, step latches, diagnostic archives, debug-table cleanup and
 * editing of stored pipelines.
 */
package com.wm.app.prt;

import static com.wm.app.prt.TestServer.await;
import static com.wm.app.prt.TestServer.get;
import static com.wm.app.prt.storage.StorageRulesTest.sql;
import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.prt.event.TransitionEvent;
import com.wm.app.prt.storage.DebugStorageJDBC;
import com.wm.app.prt.storage.cache.StepLatchCache;
import com.wm.app.prt.util.DiagnosticData;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.PipelineUtils;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.timer.TimerThread;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import prttest.dbg;

/** Pipeline editing, debugging and diagnostics on instances the engine ran. */
public class DebugServicesTest {

    static {
        TestServer.init();
    }

    /** Invokes the service with the input given as key, value, key, value, ... */
    public static IData call(String service, Object... input) throws Exception {
        // Integer division drops a trailing unpaired argument, so five inputs make two pairs.
        Object[][] pairs = new Object[input.length / 2][];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = new Object[] {input[2 * i], input[2 * i + 1]};
        }
        return TestServer.invoke(service, pairs);
    }

    /** Publishes a Debug (or VDebug) document; the steps named in gated wait until released. */
    public static String run(String type, String id, Object timeout, String... gated) throws Exception {
        for (String step : gated) {
            // Gates are registered before publishing, because otherwise a gated step could run
            // before its latch exists.
            dbg.gates.put(id + "/" + step, new CountDownLatch(1));
        }
        TestServer.publish(type, new Object[][] {{"id", id}, {"timeout", timeout}});
        assertTrue(await(() -> dbg.pids.containsKey(id)), "no instance for " + id);
        return dbg.pids.get(id);
    }

    public static void release(String id, String step) {
        // The gate is removed as it is opened, so each registered gate can be released only once.
        dbg.gates.remove(id + "/" + step).countDown();
    }

    public static boolean ran(String id, String... steps) throws InterruptedException {
        // The match is exact and ordered: ran("x", "S1") stays false once S2 has also run.
        return await(() -> List.of(steps).equals(dbg.ran.get(id)));
    }

    /** Waits until the latest audited status of the instance is 2 (ended). */
    public static boolean ended(String pid) throws InterruptedException {
        return await(() -> {
            try {
                // Only iteration 1 is asked for. An exception counts as not ended, so polling goes
                // on.
                return "2".equals(get(call("wm.prt.monitor:getProcessStatus", "InstanceId", pid, "InstanceIteration", "1"), "status"));
            } catch (Exception e) {
                return false;
            }
        });
    }

    static IData[] rows(IData inspected, String table) {
        return (IData[]) get(inspected, table);
    }

    public static String timerStatus() {
        // The preemptive timeout makes a hung status call fail the test after 10 seconds instead
        // of blocking it.
        return (String) get(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> call("wm.prt.debug:getTimerStatus")), "Status");
    }

    /** The live threads that run the timer loop. */
    static long timerLoops() {
        // Counts the threads whose stack includes `TimerThread.run`, which shows whether a timer
        // loop outlived a restart or shutdown.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
            frame -> frame.getClassName().equals(TimerThread.class.getName()) && frame.getMethodName().equals("run"))).count();
    }

    @Test
    void theDebugServicesReportAndHoldAnInstanceOfTheEngine() throws Exception {
        String enabled = "Test Harness enabled; sleepBeforePublish: 0";
        String pid;
        try {
            assertEquals(enabled, get(call("wm.prt.debug:enableTestHarness"), "Message"));
            assertEquals(enabled, get(call("wm.prt.debug:isTestHarnessEnabled"), "Message"));
            // With a 30000 timeout and S2 gated, the instance stays alive with a timer entry on S2
            // for the inspect and timer checks below.
            pid = run("prttest:Debug", "debug", "30000", "S2");
            assertTrue(ran("debug", "S1", "S2"));
            IData db = call("wm.prt.debug:inspectDB", "InstanceId", pid, "InstanceIteration", "1");
            // The stored instance id carries its iteration, as pid:1.
            assertEquals(pid + ":1", get(rows(db, "PRTProcess")[0], "instanceid"));
            assertEquals("test.Debug", get(rows(db, "PRTProcess")[0], "modelid"));
            assertEquals("S2", get(rows(db, "PRTTimerEntry")[0], "stepid"));
            assertTrue(get(rows(db, "PRTTimerEntry")[0], "pipeline") instanceof IData, "decoded pipeline");
            assertEquals("1", get(rows(db, "PRA_Process")[0], "status"));

            String status = timerStatus();
            assertTrue(status.startsWith("Timer Thread is running.") && status.contains(pid), status);
            IData out = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> call("wm.prt.debug:restartTimerThread"));
            assertEquals("Timer Thread restarted.", get(out, "Message"));
            assertTrue(timerStatus().contains(pid));
            // A restart must leave exactly one loop, not the old one running beside the new one.
            assertEquals(1, timerLoops(), "timer loops after a restart");
            TimerThread ended = TimerThread.getInProcess();
            ended.shutdown();
            try {
                assertTrue(await(() -> timerLoops() == 0), "a timer loop still runs");
                assertTrue(ended.getTimerStatus().startsWith("Timer Thread is dead!"), ended.getTimerStatus());
            } finally {
                // A new timer thread is installed in finally so that the remaining steps and later
                // tests have one.
                TimerThread.initialiseInProcess(new Properties());
            }

            // The latch on S3 is opened before S2 is released, so S3 is held as soon as the
            // instance reaches it.
            call("wm.prt.debug:openStepLatch", "ProcessInstanceID", pid, "ProcessStepID", "S3");
            release("debug", "S2");
            assertTrue(await(() -> StepLatchCache.isStepLatched(pid, "S3")));
            // S3 is latched but has not run, so the recorded steps are still S1 and S2.
            assertEquals(List.of("S1", "S2"), dbg.ran.get("debug"));
            // Closing the latch lets S3 run and the instance finish.
            call("wm.prt.debug:closeStepLatch", "ProcessInstanceID", pid, "ProcessStepID", "S3");
            assertTrue(ran("debug", "S1", "S2", "S3"));
            assertTrue(ended(pid));
            // The harness events are matched by prefix, because the instance id they carry may
            // have more after the pid.
            assertTrue(await(() -> dbg.harness.stream().anyMatch(e -> String.valueOf(get(e, "ProcessInstanceID")).startsWith(pid)
                && "test.Debug".equals(get(e, "ProcessModelID")))));
        } finally {
            // The harness is disabled in finally so that a failure does not leave it on for later
            // tests.
            assertEquals("Test Harness disabled.", get(call("wm.prt.debug:disableTestHarness"), "Message"));
        }
        assertEquals("Test Harness disabled", get(call("wm.prt.debug:isTestHarnessEnabled"), "Message"));

        File pub = new File(TestServer.ROOT, "packages/WmPRT/pub");
        // With an iteration, the archive is named model_pid_iteration.zip in the package's pub
        // folder and holds inspectDB.xml and prt.cnf.
        String name = (String) get(call("wm.prt.debug:getDiagnosticData", "InstanceId", pid, "InstanceIteration", "1"), "savedURL");
        assertEquals("test.Debug_" + pid + "_1.zip", name);
        try (ZipFile zip = new ZipFile(new File(pub, name))) {
            assertTrue(zip.getEntry("inspectDB.xml") != null && zip.getEntry("prt.cnf") != null);
        }
        // Without an iteration, an outer archive wraps one inner archive per iteration, here
        // pid_1.zip, and that inner file is removed from pub afterwards.
        name = (String) get(call("wm.prt.debug:getDiagnosticData", "InstanceId", pid), "savedURL");
        try (ZipFile zip = new ZipFile(new File(pub, name))) {
            assertTrue(zip.getEntry(pid + "_1.zip") != null);
        }
        assertFalse(new File(pub, pid + "_1.zip").exists(), "the part archive is removed");
        // An unknown instance gives status ERROR and no file name.
        IData unknown = call("wm.prt.debug:getDiagnosticData", "InstanceId", "none", "InstanceIteration", "1");
        assertEquals("ERROR", get(unknown, "status"));
        assertNull(get(unknown, "savedURL"));
    }

    @Test
    void theDiagnosticArchiveKeepsEveryError() throws Exception {
        File file = new File(TestServer.ROOT, "errors.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Two calls on the same stream must both leave an entry, read back in the order
            // written.
            DiagnosticData.addErrors("first", out);
            DiagnosticData.addErrors("second", out);
        }
        List<String> errors = new ArrayList<>();
        try (ZipFile zip = new ZipFile(file)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                errors.add(new String(zip.getInputStream(entry).readAllBytes()));
            }
        }
        assertEquals(List.of("first", "second"), errors);
    }

    static int debugRows(String pid) throws Exception {
        // Counts the rows of one instance in both debug tables. Each addDebugRows call adds one
        // row per table, so 2 means both rows are present.
        return sql("select (select count(*) from PRTDEBUGPROCESS where INSTANCEID = ?)"
            + " + (select count(*) from PRTDEBUGSTEP where INSTANCEID = ?)", pid, pid);
    }

    /** Those of old are five days old. */
    static void addDebugRows(String old, String recent) throws Exception {
        // Both instances get one process row and one step row, and then only the old one's
        // RECORDTIME is moved back five days.
        for (String pid : new String[] {old, recent}) {
            DebugStorageJDBC.saveProcessStatus(pid, 1L, 0L, 1);
            DebugStorageJDBC.saveStepStatus(pid, "S1", null, null, false, 1L, 0L, 1);
        }
        for (String table : new String[] {"PRTDEBUGPROCESS", "PRTDEBUGSTEP"}) {
            sql("update " + table + " set RECORDTIME = RECORDTIME - interval '5 days' where INSTANCEID = ?", old);
        }
    }

    static String cleanup(Object... input) throws Exception {
        return (String) get(call("pub.prt.debugger:cleanupDebugTables", input), "message");
    }

    @Test
    void cleanupDebugTablesDeletesTheRowsBeforeTheDate() throws Exception {
        addDebugRows("dbg-old", "dbg-new");
        // A cutoff of 3 days ago deletes the 5-day-old rows and keeps the new ones.
        assertTrue(cleanup("daysBefore", "3").startsWith("The debugger records written before "));
        assertEquals(0, debugRows("dbg-old"));
        assertEquals(2, debugRows("dbg-new"));
        addDebugRows("dbg-old", "dbg-new");
        // -6 is read as six days ago, so the 5-day-old rows are newer than the cutoff and stay.
        cleanup("daysBefore", "-6");
        assertEquals(2, debugRows("dbg-old"), "negative days are days ago too");
        // The 2001 cutoff keeps every row, even though daysBefore 3 alone would delete the old
        // ones.
        cleanup("beforeDate", "2001-01-01", "datePattern", "yyyy-MM-dd", "daysBefore", "3");
        assertEquals(2, debugRows("dbg-old"), "a date with its pattern wins over daysBefore");
        // An unparseable number makes the cutoff now, so every row is deleted.
        cleanup("daysBefore", "three");
        assertEquals(0, debugRows("dbg-old") + debugRows("dbg-new"), "a bad number means now");
        String none = "No cutoff date was found: give beforeDate with its datePattern, or daysBefore. No debugger records were deleted.";
        assertEquals(none, cleanup());
        // A date that does not fit its pattern, with no daysBefore, is treated like no input at
        // all.
        assertEquals(none, cleanup("beforeDate", "yesterday", "datePattern", "yyyy-MM-dd"));
    }

    static IData[] getPipes(String pid) throws Exception {
        // Reads the stored pipeline of step S2 for two keys, one of which the Debug document does
        // not have.
        return rows(call("wm.prt.utility:getPipelineObject", "ProcessInstanceID", pid, "StepID", "S2",
            "PipelineKeys", new String[] {"Debug:id", "Debug:none"}, "TrackId", "1", "AuditSuccess", "false"), "StepPipes");
    }

    static Object setValue(String pid, String oldValue) throws Exception {
        // The update applies only if OldValue equals the stored value. With "other" it reports
        // false and the value stays "pipe".
        IData update = IDataFactory.create(new Object[][] {{"PipelineKey", "Debug:id"}, {"OldValue", oldValue},
            {"NewValue", "edited"}, {"TrackId", "2"}});
        return get(call("wm.prt.utility:setPipelineValue", "ProcessInstanceID", pid, "StepID", new String[] {"S2"},
            "UpdateParameters", new IData[] {update}, "AuditNonSuccess", "true"), "Success");
    }

    @Test
    void theStoredStepPipelineIsReadAndChanged() throws Exception {
        String pid = run("prttest:Debug", "pipe", null);
        assertTrue(ended(pid));
        IData[] pipes = getPipes(pid);
        assertEquals(1, pipes.length);
        assertEquals("pipe", get(pipes[0], "PipelineOldValue"));
        assertEquals(Boolean.FALSE, setValue(pid, "other"), "the old value does not match");
        assertEquals("pipe", get(getPipes(pid)[0], "PipelineOldValue"));
        assertEquals(Boolean.TRUE, setValue(pid, "pipe"));
        assertEquals("edited", get(getPipes(pid)[0], "PipelineOldValue"));
        // The stored pipeline is named by process iteration, step, step iteration and status, the
        // last two copied from the row read earlier.
        IData row = IDataFactory.create(new Object[][] {{"ProcessIteration", "1"}, {"StepID", "S2"},
            {"StepIteration", get(pipes[0], "StepIteration").toString()}, {"Status", get(pipes[0], "Status").toString()},
            {"PipelineKey", "Debug:id"}, {"NewValue", "object"}, {"TrackId", "3"}});
        assertEquals(Boolean.TRUE, get(call("wm.prt.utility:setPipelineObject", "ProcessInstanceID", pid,
            "StepPipes", new IData[] {row}), "Success"));
        assertEquals("object", get(getPipes(pid)[0], "PipelineOldValue"));

        IData queued = IDataFactory.create(new Object[][] {{"Debug", IDataFactory.create(new Object[][] {{"id", "queued"}})}});
        // A binary-encoded transition event from S2 to S3 is put straight into the step queue at
        // position 0, so that queued events can be edited.
        AdminTest.sql("insert into PRTSTEPQUEUE (INSTANCEID, STEPID, POS, EVENTTYPE, EVENTDATA) values (?, 'S3', 0, 'S2', ?)", pid + ":1",
            IDataCodingUtil.wrappedBinEncode(new TransitionEvent(pid + ":1", null, "S2", "S3", queued, false, true)));
        try {
            // The queued event is named by iteration, step, queue position and event type.
            IData event = IDataFactory.create(new Object[][] {{"ProcessIteration", "1"}, {"StepID", "S3"}, {"Pos", "0"},
                {"EventType", "S2"}, {"PipelineKey", "Debug:id"}, {"NewValue", "event"}, {"TrackId", "4"}});
            assertEquals(Boolean.TRUE, get(call("wm.prt.utility:setPipelineObject", "ProcessInstanceID", pid, "StepPipes", new IData[0],
                "StepEvents", new IData[] {event}), "Success"), "an event without the optional sub-process keys");
            IData[] events = rows(call("wm.prt.utility:getPipelineObject", "ProcessInstanceID", pid, "StepID", "S3",
                "PipelineKeys", new String[] {"Debug:id"}, "TrackId", "5", "AuditSuccess", "false"), "StepEvents");
            assertEquals("event", get(events[0], "PipelineOldValue"));
        } finally {
            // The queue row is deleted in finally so that it cannot outlive the test.
            AdminTest.sql("delete from PRTSTEPQUEUE where INSTANCEID = ?", pid + ":1");
        }
    }

    @Test
    void pipelinePathsNameTopLevelKeysOrDocumentsBeforeTheColon() {
        // The document b is nested as a.b, and both the top level and b have a key x, which shows
        // where each path looks.
        IData b = IDataFactory.create(new Object[][] {{"x", "deep"}, {"n", 5}});
        IData pipe = IDataFactory.create(new Object[][] {{"x", "top"}, {"a", IDataFactory.create(new Object[][] {{"b", b}})}});
        // The part before the colon is a dotted document path and the part after it is the key, so
        // a.b:x finds "deep", not "top".
        assertEquals("deep", PipelineUtils.findValueInPipeline(pipe, "a.b:x"));
        assertNull(PipelineUtils.findValueInPipeline(pipe, "a.b:y"));
        assertNull(PipelineUtils.findValueInPipeline(pipe, "a.z.b:x"), "a missing document ends the path");
        // With document z missing, nothing is found and nothing is written, so the result is null.
        assertNull(PipelineUtils.findAndUpdateValueInPipeline(pipe, "z:x", null, "lost"));
        // The given old value "5" is a String but the stored value is the Integer 5, so the result
        // is NOMATCH rather than null.
        assertSame(PipelineUtils.NOMATCH, PipelineUtils.findAndUpdateValueInPipeline(pipe, "a.b:n", "5", "6"), "types differ");
        // On a match, the old value 5 is returned and "6" is stored in its place.
        assertEquals(5, PipelineUtils.findAndUpdateValueInPipeline(pipe, "a.b:n", 5, "6"));
        // Without a colon the key is looked up at the top level, so x gives "top".
        assertEquals("top", PipelineUtils.findAndUpdateValueInPipeline(pipe, "x", null, "new"));
        assertNull(PipelineUtils.findAndUpdateValueInPipeline(pipe, "y", null, "new"), "a missing key is not created");
        // Confirms that the earlier update stored the String "6".
        assertEquals("6", PipelineUtils.findValueInPipeline(pipe, "a.b:n"));
    }
}
