/*
 * These tests check the engine's background work: an in-memory timer firing, the storage cleaner
 * purging finished instances, and per-instance log files. They use the helpers of
 * DebugServicesTest. `run` publishes a document whose gated steps wait until `release` opens them,
 * and `ran` and `ended` poll until the engine catches up. The cleaner test restarts the cleaner
 * with one-unit interval and expiry settings, and restores the defaults in a finally block so that
 * later tests get the normal cleaner.
 */
package com.wm.app.prt;

import static com.wm.app.prt.DebugServicesTest.call;
import static com.wm.app.prt.DebugServicesTest.ended;
import static com.wm.app.prt.DebugServicesTest.ran;
import static com.wm.app.prt.DebugServicesTest.release;
import static com.wm.app.prt.DebugServicesTest.run;
import static com.wm.app.prt.DebugServicesTest.timerStatus;
import static com.wm.app.prt.TestServer.await;
import static com.wm.app.prt.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.prt.storage.StorageCleaner;
import com.wm.data.IData;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.jupiter.api.Test;

/** The timer thread, the storage cleaner and instance logging. */
class BackgroundWorkTest {

    @Test
    void anExpiredInMemoryTimerTakesItsTimeoutTransition() throws Exception {
        // The document carries a 1500 timeout and S1 is gated, so the instance sits in S1 with a
        // pending in-memory timer.
        String pid = run("prttest:VDebug", "vtimeout", "1500", "S1");
        assertTrue(ran("vtimeout", "S1"));
        assertTrue(timerStatus().contains(pid), "the pending timer is listed");
        // While S1 is still held, S9 joins the run list, so the timer's timeout transition fired
        // without waiting for S1.
        assertTrue(ran("vtimeout", "S1", "S9"));
        // Opening the gate lets the held S1 finish so that the instance can end.
        release("vtimeout", "S1");
        assertTrue(ended(pid));
    }

    /**
     * Sums the row counts that inspectDB returns for the instance across the named tables, so 0
     * means the instance is gone from all of them.
     */
    static int rows(String pid, String... tables) throws Exception {
        IData db = call("wm.prt.debug:inspectDB", "InstanceId", pid);
        int rows = 0;
        for (String table : tables) {
            rows += ((IData[]) get(db, table)).length;
        }
        return rows;
    }

    @Test
    void theCleanerRemovesCompletedInstancesEveryInterval() throws Exception {
        Properties props = new Properties();
        props.setProperty("watt.prt.cleanInterval", "1");
        props.setProperty("watt.prt.processExpire", "1");
        // The cleaner is stopped before init so that it restarts with the short interval and
        // expiry given here.
        StorageCleaner.stop();
        StorageCleaner.init(props);
        try {
            // This instance is held at S2, so it is still running when the cleaner passes.
            String running = run("prttest:Debug", "unclean", null, "S2");
            String done = run("prttest:Debug", "clean", null);
            assertTrue(ended(done));
            // The cleaner works on its own schedule, so the test polls. A failed inspect counts as
            // not yet removed.
            assertTrue(await(() -> {
                try {
                    return rows(done, "PRTProcess", "PRTStepState", "PRTInstanceIter", "WmPRTStore") == 0;
                } catch (Exception e) {
                    return false;
                }
            }), "the completed instance is removed");
            assertEquals(1, rows(running, "PRTProcess"), "a running instance stays");
            release("unclean", "S2");
        } finally {
            // Restarting with empty properties puts the cleaner back on its defaults for the other
            // tests.
            StorageCleaner.stop();
            StorageCleaner.init(new Properties());
        }
    }

    /**
     * Builds the service name from the prefix, for example enable gives
     * `wm.prt.model:enableProcessForInstanceLogging`, always for model test.Debug version 1.
     */
    static Object logging(String service) throws Exception {
        return get(call("wm.prt.model:" + service + "ProcessForInstanceLogging",
            "ProcessModelID", "test.Debug", "ProcessModelVersion", "1"), "status");
    }

    @Test
    void anInstanceOfAModelWithLoggingEnabledGetsItsLog() throws Exception {
        File log = new File(TestServer.ROOT, "packages/WmPRT/log");
        try {
            assertEquals("SUCCESS", logging("enable"));
            String pid = run("prttest:Debug", "logged", null);
            assertTrue(ended(pid));
            String text = Files.readString(new File(log, pid + ".log").toPath());
            assertTrue(text.contains("step S3: iteration 1 completed"), text);
        } finally {
            // Logging is disabled in finally so that a failed assertion does not leave later
            // instances logged.
            assertEquals("SUCCESS", logging("disable"));
        }
        // Once logging is disabled, a new instance must end without writing a log file.
        String pid = run("prttest:Debug", "unlogged", null);
        assertTrue(ended(pid));
        assertFalse(new File(log, pid + ".log").exists());
    }
}
