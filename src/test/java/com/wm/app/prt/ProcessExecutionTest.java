/*
 * Runs process models end to end on the shared TestServer. Each test publishes documents keyed by
 * an order id, then polls until the prttest.svc services have recorded the expected steps in
 * svc.ran and the monitor service reports the expected status. svc.pids maps an order to its
 * instance ID, and status splits that ID into process ID and iteration. Latches in svc.gates hold
 * a step so that a timeout can fire first. rows reads the audit and timer tables straight from the
 * test database.
 */
package com.wm.app.prt;

import static com.wm.app.prt.TestServer.await;
import static com.wm.app.prt.TestServer.get;
import static com.wm.app.prt.TestServer.invoke;
import static com.wm.app.prt.TestServer.publish;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.prt.audit.AuditLogging;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.jupiter.api.Test;
import prttest.svc;

/**
 * A published document starts an instance of test.Order, which runs to its end; one of
 * test.Call calls test.Called (step big) from its call activity CA.
 */
class ProcessExecutionTest {

    static {
        // Touching TestServer runs its static setup, so the server is up before any test
        // publishes.
        TestServer.init();
    }

    /** The latest audited status of the order's instance (2 ended, 8 failed). */
    static String status(String order) {
        // Any failure, such as an order whose pid is not recorded yet, yields null, so await keeps
        // polling instead of failing.
        try {
            String pid = svc.pids.get(order);
            // The monitor takes the process ID and the iteration separately, both split from the
            // combined pid.
            IData out = invoke("wm.prt.monitor:getProcessStatus", new Object[][] {
                {"InstanceId", AuditLogging.getProcessID(pid)},
                {"InstanceIteration", String.valueOf(AuditLogging.getIteration(pid))}});
            return (String) get(out, "status");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Both the exact step list, order included, and the status must hold in the same poll; an
     * extra or reordered step fails it.
     */
    static boolean ends(String order, String status, String... steps) throws InterruptedException {
        return await(() -> List.of(steps).equals(svc.ran.get(order)) && status.equals(status(order)));
    }

    @Test
    void theConditionChoosesTheBranchAndTheInstanceCompletes() throws Exception {
        // Amount 250 takes the big branch and 50 the small one.
        publish("prttest:Order", new Object[][] {{"id", "big"}, {"amount", "250"}});
        publish("prttest:Order", new Object[][] {{"id", "small"}, {"amount", "50"}});
        assertTrue(ends("big", "2", "check", "big"), "ran " + svc.ran.get("big"));
        assertTrue(ends("small", "2", "check", "small"), "ran " + svc.ran.get("small"));
    }

    @Test
    void aFailingStepWithoutErrorTransitionFailsTheInstance() throws Exception {
        // Runs check and then small, but ends failed (8) because the failing step has no error
        // transition.
        publish("prttest:Order", new Object[][] {{"id", "unlucky"}, {"amount", "13"}});
        assertTrue(ends("unlucky", "8", "check", "small"), "ran " + svc.ran.get("unlucky") + " " + status("unlucky"));
    }

    @Test
    void aFailingStepTakesItsErrorTransition() throws Exception {
        // Without an amount, check still runs and the instance goes on through onError, ending as
        // 2 rather than 8.
        publish("prttest:Order", new Object[][] {{"id", "noamount"}});
        assertTrue(ends("noamount", "2", "check", "onError"), "ran " + svc.ran.get("noamount"));
    }

    @Test
    void aStepThatOutlivesItsTimeoutTakesTheTimeoutTransition() throws Exception {
        // The latch blocks the slow order's step until the test counts it down.
        CountDownLatch gate = new CountDownLatch(1);
        svc.gates.put("slow", gate);
        publish("prttest:Order", new Object[][] {{"id", "slow"}, {"amount", "500"}});
        // onError is recorded while big is still blocked, which shows the timeout transition fired
        // before the step returned.
        assertTrue(await(() -> List.of("check", "big", "onError").equals(svc.ran.get("slow"))), "ran " + svc.ran.get("slow"));
        // Releasing big lets its late return complete; the next asserts check that this added no
        // step.
        gate.countDown();
        assertTrue(ends("slow", "2", "check", "big", "onError"), "status " + status("slow"));
        assertEquals(List.of("check", "big", "onError"), svc.ran.get("slow"));
    }

    @Test
    void aBusinessRuleTaskPassesItsRuleOutputsToTheNextStep() throws Exception {
        publish("prttest:RuleOrder", new Object[][] {{"id", "ruled"}, {"amount", "250"}});
        assertTrue(ends("ruled", "2", "check", "approved:yes"), "ran " + svc.ran.get("ruled") + " " + status("ruled"));
    }

    @Test
    void aDynamicCallActivityGoesOnWhenEveryCalledProcessReturned() throws Exception {
        // Two different called models run and join; dyndup names test.DynA twice, and that
        // instance fails after only "models" ran.
        publish("prttest:DynOrder", new Object[][] {{"id", "dyn"}, {"CallActivityModels", new IData[] {
            IDataFactory.create(new Object[][] {{"calledModelId", "test.DynA"}}),
            IDataFactory.create(new Object[][] {{"calledModelId", "test.DynB"}})}}});
        publish("prttest:DynOrder", new Object[][] {{"id", "dyndup"}, {"CallActivityModels", new IData[] {
            IDataFactory.create(new Object[][] {{"calledModelId", "test.DynA"}}),
            IDataFactory.create(new Object[][] {{"calledModelId", "test.DynA"}})}}});
        // called:2 is recorded only after both children returned.
        assertTrue(ends("dyn", "2", "models", "child", "child", "called:2"), "ran " + svc.ran.get("dyn") + " " + status("dyn"));
        assertTrue(ends("dyndup", "8", "models"), "ran " + svc.ran.get("dyndup") + " " + status("dyndup"));
    }

    @Test
    void aStepWithoutLiveTransitionTakesItsErrorTransition() throws Exception {
        publish("prttest:RuleOrder", new Object[][] {{"id", "nogate"}, {"amount", "50"}});
        assertTrue(ends("nogate", "2", "check", "onError"), "ran " + svc.ran.get("nogate") + " " + status("nogate"));
    }

    @Test
    void aSubprocessStepGoesOnWithTheDocumentItRequiresAndTheSubprocessFailsWithoutIt() throws Exception {
        // 250 runs the subprocess with the document it requires; 50 leaves the subprocess without
        // it.
        publish("prttest:ReqOrder", new Object[][] {{"id", "req"}, {"amount", "250"}});
        publish("prttest:ReqOrder", new Object[][] {{"id", "noreq"}, {"amount", "50"}});
        assertTrue(ends("req", "2", "check", "child", "called:1"), "ran " + svc.ran.get("req") + " " + status("req"));
        // status of the subprocess, whose step recorded the order last
        assertTrue(ends("noreq", "8", "check", "child"), "ran " + svc.ran.get("noreq") + " " + status("noreq"));
    }

    @Test
    void aCallActivityWhoseCalledProcessOutlivesItsTimeoutTakesTheTimeoutTransition() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        svc.gates.put("slowcall", gate);
        // test.Call reaches big through the call activity, and the latch holds it there past the
        // timeout.
        publish("prttest:Call", new Object[][] {{"id", "slowcall"}, {"amount", "50"}});
        assertTrue(await(() -> List.of("check", "big", "onError").equals(svc.ran.get("slowcall"))), "ran " + svc.ran.get("slowcall"));
        gate.countDown();
        assertTrue(ends("slowcall", "2", "check", "big", "onError"), "status " + status("slowcall"));
    }

    @Test
    void theReturnOfACalledProcessEndsTheIterationItsStepWaitedIn() throws Exception {
        publish("prttest:Call", new Object[][] {{"id", "quickcall"}, {"amount", "50"}});
        assertTrue(ends("quickcall", "2", "check", "big", "small"), "ran " + svc.ran.get("quickcall"));
        String pid = svc.pids.get("quickcall");
        // started, ended and waiting (audit status 1, 2, 16), all in iteration 1; no timer left
        assertEquals(List.of("1:1", "1:2", "1:16"), rows("select STEPITERATION || ':' || STATUS from PRA_PROCESS_STEP"
            + " where INSTANCEID = ? and STEPID = 'CA' order by STATUS", AuditLogging.getProcessID(pid)));
        // Timer rows are keyed by the full pid, not the split process ID.
        assertEquals(List.of("0"), rows("select count(*) from PRTTIMERENTRY where INSTANCEID = ?", pid));
    }

    static List<String> rows(String sql, String param) throws Exception {
        // Opens a new connection per call to the database TestServer created; try-with-resources
        // closes the statement with its result set and the connection.
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestServer.DATABASE, "postgres", "");
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // The SQL must hold exactly one placeholder.
            stmt.setString(1, param);
            ResultSet rs = stmt.executeQuery();
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
            return rows;
        }
    }
}
