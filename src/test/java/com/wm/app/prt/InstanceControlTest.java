/*
 * Drives instances of test.Control through the test server and checks suspend, resume, cancel,
 * restart, bulk control and deletion by their audited status and stored rows. The step services
 * fill the shared maps in control (gates, ran, pids, passed), keyed by the job id. The helpers
 * here publish jobs and read those maps back. status and rows query the monitor and debug services
 * with the process id and iteration taken out of the pid. Most tests start a gated instance so it
 * waits inside its first step, change it there, then open the gate and await the outcome.
 */
package com.wm.app.prt;

import static com.wm.app.prt.TestServer.await;
import static com.wm.app.prt.TestServer.get;
import static com.wm.app.prt.TestServer.invoke;
import static com.wm.app.prt.TestServer.publish;
import static com.wm.app.prt.storage.StorageRulesTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.storage.StorageProcLock;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import prttest.control;

/**
 * Instance control, bulk suspend and resume, deletion and the restart trigger on instances of
 * test.Control (package PrtTestControl): S1 (prttest.control:first, which waits while its
 * document's gate is closed), then S2 (second).
 * Statuses are the audited ones: 2 ended, 3 restarted, 4 suspended, 5 resumed, 6 cancelled.
 */
class InstanceControlTest {

    static {
        // Runs once when the class loads, before any helper can publish or invoke.
        TestServer.init();
    }

    /** Publishes a job; with a gate its first step waits until the gate opens. */
    static CountDownLatch start(String id, boolean gated) throws Exception {
        // A count of 1 holds the first step until countDown; a count of 0 makes the latch already
        // open, so the step runs straight through.
        CountDownLatch gate = new CountDownLatch(gated ? 1 : 0);
        // The gate is registered before publishing, so the first step finds it as soon as it runs.
        control.gates.put(id, gate);
        publish("prttest:Job", new Object[][] {{"id", id}});
        // Waits until the step has recorded the id, so pid(id) has a value once start returns.
        assertTrue(await(() -> control.ran.containsKey(id)), "no instance for " + id);
        return gate;
    }

    /**
     * The combined instance id the step recorded for this job; AuditLogging splits it into process
     * id and iteration.
     */
    static String pid(String id) {
        return control.pids.get(id);
    }

    static List<String> ran(String id) {
        // Gives an empty list instead of null for a job that never ran, so comparisons such as the
        // one for bulk3 work.
        return control.ran.getOrDefault(id, List.of());
    }

    static String status(String pid) {
        // Returns the audited status string, or null for an instance the service does not know (an
        // unknown iteration, for example).
        try {
            return (String) get(invoke("wm.prt.monitor:getProcessStatus", new Object[][] {
                {"InstanceId", AuditLogging.getProcessID(pid)},
                {"InstanceIteration", String.valueOf(AuditLogging.getIteration(pid))}}), "status");
        } catch (Exception e) {
            // A failing call returns the exception text instead of throwing, so await loops keep
            // polling and assertion messages show the error.
            return e.toString();
        }
    }

    static IData[] rows(String pid, String table) {
        try {
            // The table name is used as the key into the inspection output, so it must match the
            // output's names exactly.
            return (IData[]) get(invoke("wm.prt.debug:inspectDB", new Object[][] {
                {"InstanceId", AuditLogging.getProcessID(pid)},
                {"InstanceIteration", String.valueOf(AuditLogging.getIteration(pid))}}), table);
        } catch (Exception e) {
            // Wrapped as unchecked so the method can be called inside await lambdas.
            throw new IllegalStateException(e);
        }
    }

    static boolean ends(String id, String... steps) throws InterruptedException {
        // True only when the recorded steps equal the given ones exactly and in order, and the
        // status is "2" (ended). An extra step keeps it false until await gives up.
        return await(() -> List.of(steps).equals(ran(id)) && "2".equals(status(pid(id))));
    }

    /** Opens the gate and waits until the step after it is held by the suspended instance. */
    static void release(CountDownLatch gate, String id) throws InterruptedException {
        // S1 finishes. Because the instance is suspended, S2 is held as a PRTStepSuspension row
        // rather than run, and the assertion waits for that row.
        gate.countDown();
        assertTrue(await(() -> rows(pid(id), "PRTStepSuspension").length > 0), "S2 of " + id + " not held");
    }

    static IData change(String service, String pid, String action) throws Exception {
        // Both change services take the full combined pid. The action strings differ per service
        // and per test.
        return invoke(service, new Object[][] {{"ProcessInstanceID", pid}, {"Action", action}});
    }

    static void succeeds(IData out) {
        // The service's message becomes the failure text when the status is not SUCCESS.
        assertEquals("SUCCESS", get(out, "status"), (String) get(out, "message"));
    }

    @Test
    void anInstanceIsSuspendedResumedAndCancelledThroughBothServices() throws Exception {
        CountDownLatch gate = start("suspend", true);
        String pid = pid("suspend");
        // The suspend arrives as a published ChangeCommand carrying another server's id, and the
        // instance still reaches status 4.
        publish("wm.prt.status:ChangeCommand", new Object[][] {{"ProcessInstanceID", AuditLogging.getProcessID(pid)},
            {"ProcessIteration", "1"}, {"ProcessModelID", "test.Control"}, {"ProcessModelVersion", "1"},
            {"Action", "suspend"}, {"SERVERID", "another server"}});
        // An effectively final copy for the lambda, since pid is reassigned below.
        String suspended = pid;
        assertTrue(await(() -> "4".equals(status(suspended))));
        release(gate, "suspend");
        assertEquals(List.of("first"), ran("suspend"));
        // Action "2" through the admin service lets the held S2 run, so the instance ends after
        // first and second.
        succeeds(change("pub.prt.admin:changeProcessStatus", pid, "2"));
        assertTrue(ends("suspend", "first", "second"), "ran " + ran("suspend") + ", status " + status(pid));

        gate = start("cancel", true);
        pid = pid("cancel");
        // A stop sets the audited status to 6 (cancelled), while the instance's own PRTProcess row
        // shows 4.
        succeeds(change("wm.prt.monitor:changeProcessStatus", pid, "stop"));
        assertEquals("6", status(pid));
        assertEquals("4", get(rows(pid, "PRTProcess")[0], "status"));
        gate.countDown();
        // Once the gate opens, the first step passes it, but the cancelled instance never runs S2
        // and cannot be resumed.
        assertTrue(await(() -> control.passed.contains("cancel")));
        String cancelled = pid;
        assertThrows(ServiceException.class, () -> change("wm.prt.monitor:changeProcessStatus", cancelled, "resume"));
        assertEquals(List.of("first"), ran("cancel"));
        // Neither a queued nor a held step is left behind for the cancelled instance.
        assertEquals(0, rows(pid, "PRTStepQueue").length + rows(pid, "PRTStepSuspension").length);
    }

    /** Resumes of one instance that overlap each come back, and the instance runs on. */
    @Test
    void overlappingResumesOfOneInstanceAllReturn() throws Exception {
        // The instance is held at S1 by DebugServicesTest until the finally block releases it.
        String pid = DebugServicesTest.run("prttest:VDebug", "resumes", "60000", "S1");
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            // Appending ":1" turns the returned process id into the combined id of iteration 1.
            Callable<IData> resume = () -> change("wm.prt.monitor:changeProcessStatus", pid + ":1", "resume");
            for (int i = 0; i < 20; i++) {
                // Twenty rounds of two concurrent resumes. invokeAll cancels tasks still running
                // after 10 seconds, and get on a cancelled one throws, which fails the test.
                for (Future<IData> done : pool.invokeAll(List.of(resume, resume), 10, TimeUnit.SECONDS)) {
                    succeeds(done.get());
                }
            }
        } finally {
            // Runs on success and failure alike, so the pool stops and the held step is freed and
            // the instance can end.
            pool.shutdownNow();
            DebugServicesTest.release("resumes", "S1");
        }
        assertTrue(DebugServicesTest.ended(pid));
    }

    /**
     * A change of version while no version of the model is enabled, and a restartParent of a
     * completed agile instance without parent, change nothing and leave the instance unlocked.
     */
    @Test
    void changesThatLeaveTheInstanceAsItIsReleaseItsLock() throws Exception {
        CountDownLatch gate = start("version", true);
        Object[][] model = {{"ProcessModelID", "test.Control"}, {"ProcessModelVersion", "1"}};
        // With the only version disabled, changeVersion has nothing to move to, yet it must report
        // SUCCESS and leave the lock free.
        invoke("wm.prt.model:disableProcessForExecution", model);
        try {
            succeeds(change("wm.prt.monitor:changeProcessStatus", pid("version"), "changeVersion"));
        } finally {
            // Re-enabled in finally so later starts of test.Control are not left without an
            // enabled version.
            invoke("wm.prt.model:enableProcessForExecution", model);
        }
        assertFalse(StorageProcLock.isLocked(pid("version")));
        gate.countDown();
        assertTrue(ends("version", "first", "second"));

        start("agile", false);
        assertTrue(ends("agile", "first", "second"));
        // Marks the completed instance as agile (INSTANCETYPE 1) straight in the database. It has
        // no parent, so restartParent has nothing to restart.
        sql("update PRTPROCESS set INSTANCETYPE = 1 where INSTANCEID = ?", pid("agile"));
        succeeds(change("wm.prt.monitor:changeProcessStatus", pid("agile"), "restartParent"));
        assertFalse(StorageProcLock.isLocked(pid("agile")));
    }

    @Test
    void aRestartWaitsWhileTheRestartTriggerIsSuspendedThenRunsTheCompletedInstanceAgain() throws Exception {
        start("restart", false);
        assertTrue(ends("restart", "first", "second"));
        String pid = pid("restart");
        // Restarts from S2, iteration 1, with the pipeline S2 started with, as read from the audit
        // table.
        Object[][] restart = {{"ProcessInstanceID", pid}, {"Action", "restart"},
            {"RestartParameters", IDataFactory.create(new Object[][] {{"TargetStepID", "S2"},
                {"TargetStepIteration", "1"}, {"Pipeline", startPipeline(pid, "S2")}})}};
        JMSTriggerFacade trigger = new JMSTriggerFacade("wm.prt.status:RestartTrigger");

        assertEquals(Boolean.TRUE, get(invoke("wm.prt.support:suspendRestartTrigger", new Object[0][]), "Success"));
        assertTrue(!trigger.isEnabled());
        // While the trigger is suspended, the request still reports SUCCESS, but nothing runs
        // until the trigger is resumed.
        succeeds(invoke("wm.prt.monitor:changeProcessStatus", restart));
        assertEquals(List.of("first", "second"), ran("restart"));
        assertEquals(Boolean.TRUE, get(invoke("wm.prt.support:resumeRestartTrigger", new Object[0][]), "Success"));
        assertTrue(trigger.isEnabled());
        // After the resume, S2 runs once more, so the recorded steps become first, second, second.
        assertTrue(ends("restart", "first", "second", "second"), "ran " + ran("restart"));
        // The rerun records a new pid for the job: the same process id with iteration 2, while the
        // original iteration's status becomes 3 (restarted).
        assertEquals(AuditLogging.combineIds(AuditLogging.getProcessID(pid), 2), pid("restart"));
        assertEquals("3", status(pid));
    }

    /** The pipeline step sid of the instance started with, as its audit record keeps it. */
    static byte[] startPipeline(String pid, String sid) throws Exception {
        // Reads the audit table directly over JDBC, keeping only rows with STATUS 1 and
        // PIPELINEFLAG 1 for the given step.
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestServer.DATABASE, "postgres", "");
             PreparedStatement stmt = conn.prepareStatement("select PIPELINE from PRA_PROCESS_STEP where INSTANCEID = ?"
                 + " and STEPID = ? and STATUS = 1 and PIPELINEFLAG = 1")) {
            stmt.setString(1, AuditLogging.getProcessID(pid));
            stmt.setString(2, sid);
            ResultSet rs = stmt.executeQuery();
            // Fails when no such row exists; otherwise the first row's bytes are returned, and
            // closing the statement closes the result set.
            assertTrue(rs.next(), "no pipeline for " + sid);
            return rs.getBytes(1);
        }
    }

    @Test
    void allModelsAreSuspendedAndResumedByModelAndByInstanceList() throws Exception {
        CountDownLatch gate1 = start("bulk1", true);
        CountDownLatch gate2 = start("bulk2", true);
        try {
            // SuspendAll suspends both gated instances, and the model as well: bulk3, published
            // afterwards, does not run until everything is resumed.
            IData out = invoke("pub.prt.admin:suspendProcesses", new Object[][] {{"SuspendAll", "true"}});
            assertEquals("true", get(out, "success"), (String) get(out, "message"));
            assertEquals("4", status(pid("bulk1")));
            assertEquals("4", status(pid("bulk2")));
            // Published directly rather than through start, since start would wait for a run that
            // never comes while suspended.
            publish("prttest:Job", new Object[][] {{"id", "bulk3"}});
            release(gate1, "bulk1");
            release(gate2, "bulk2");

            // An unknown pid beside a real one: resumeAll must still resume bulk1 and leave bulk2
            // suspended.
            List<String> pids = new ArrayList<>(List.of("nosuch:1", pid("bulk1")));
            invoke("wm.prt.status:resumeAll", new Object[][] {{"pids", pids}});
            assertTrue(ends("bulk1", "first", "second"));
            assertEquals("4", status(pid("bulk2")));
            assertEquals(List.of(), ran("bulk3"));
        } finally {
            // Resuming by model and then all in finally leaves nothing suspended for later tests;
            // bulk2 and bulk3 then run to their end.
            IData out = invoke("pub.prt.admin:resumeProcesses", new Object[][] {{"ProcessModelID", "test.Control"}});
            assertEquals("true", get(out, "success"), (String) get(out, "message"));
            invoke("pub.prt.admin:resumeProcesses", new Object[][] {{"ResumeAll", "true"}});
        }
        assertTrue(ends("bulk2", "first", "second"));
        assertTrue(ends("bulk3", "first", "second"));
    }

    @Test
    void deletingAnInstanceRemovesItsRowsAndCrossReferences() throws Exception {
        start("delete", false);
        assertTrue(ends("delete", "first", "second"));
        String pid = pid("delete");
        // The correlation creates a cross-reference, so deletion must also clear WmPRTXref and
        // make the lookup come back empty.
        invoke("pub.prt.correlate:establishCorrelation", new Object[][] {{"ProcessInstanceID", pid},
            {"ProcessCorrelationID", "conv-delete"}});
        Object[][] input = {{"ProcessInstanceID", AuditLogging.getProcessID(pid)},
            {"ProcessIteration", String.valueOf(AuditLogging.getIteration(pid))}};
        assertEquals("true", get(invoke("pub.prt.admin:deleteProcess", input), "success"));
        for (String table : new String[] {"PRTProcess", "PRTInstanceIter", "WmPRTXref"}) {
            assertEquals(0, rows(pid, table).length, table);
        }
        assertNull(get(invoke("pub.prt.correlate:lookupCorrelation", new Object[][] {{"ProcessCorrelationID", "conv-delete"}}),
            "ProcessInstanceID"));
        // A second delete of the same instance reports "false" rather than throwing.
        assertEquals("false", get(invoke("pub.prt.admin:deleteProcess", input), "success"));
    }

    @Test
    void unknownInstancesModelsAndActionsAreRefused() throws Exception {
        // An unknown pid is answered with an ERROR status and a "not found" message, not an
        // exception.
        IData out = change("wm.prt.monitor:changeProcessStatus", "nosuch", "suspend");
        assertEquals("ERROR", get(out, "status"));
        assertTrue(((String) get(out, "message")).contains("not found"), (String) get(out, "message"));
        // With model id and version given, the message names the pid as "nosuch:1", so iteration 1
        // is assumed.
        out = invoke("wm.prt.monitor:changeProcessStatus", new Object[][] {{"ProcessInstanceID", "nosuch"},
            {"Action", "suspend"}, {"ProcessModelID", "test.Control"}, {"ProcessModelVersion", "1"}});
        assertEquals("ERROR", get(out, "status"));
        assertTrue(((String) get(out, "message")).contains("nosuch:1"), (String) get(out, "message"));

        start("refused", false);
        assertTrue(ends("refused", "first", "second"));
        String pid = pid("refused");
        // An unknown model on an existing instance is reported as ERROR naming that model.
        out = invoke("pub.prt.admin:changeProcessStatus", new Object[][] {{"ProcessInstanceID", pid},
            {"Action", "suspend"}, {"ProcessModelID", "no.Model"}, {"ProcessModelVersion", "1"}});
        assertEquals("ERROR", get(out, "status"));
        assertTrue(((String) get(out, "message")).contains("no.Model"), (String) get(out, "message"));
        out = change("pub.prt.admin:changeProcessStatus", pid, "restart");
        assertEquals("ERROR", get(out, "status"));
        assertTrue(((String) get(out, "message")).contains("restart"), (String) get(out, "message"));
        // Some refusals throw instead of returning ERROR: a suspend of the completed instance
        // through either service, a restart through the monitor service, and a non-numeric
        // iteration.
        assertThrows(ServiceException.class, () -> change("pub.prt.admin:changeProcessStatus", pid, "suspend"));
        assertThrows(ServiceException.class, () -> change("wm.prt.monitor:changeProcessStatus", pid, "restart"));
        assertThrows(ServiceException.class, () -> invoke("wm.prt.monitor:changeProcessStatus", new Object[][] {
            {"ProcessInstanceID", pid}, {"ProcessIteration", "x"}, {"Action", "suspend"}}));
        assertNull(status(AuditLogging.combineIds(AuditLogging.getProcessID(pid), 9)));

        // A bulk suspend for an unknown model answers success "false" with the model named in the
        // message.
        out = invoke("pub.prt.admin:suspendProcesses", new Object[][] {{"ProcessModelID", "no.Model"}});
        assertEquals("false", get(out, "success"));
        assertTrue(((String) get(out, "message")).contains("no.Model"), (String) get(out, "message"));
    }
}
