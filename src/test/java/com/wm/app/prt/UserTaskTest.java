package com.wm.app.prt;

import static com.wm.app.prt.TestServer.await;
import static com.wm.app.prt.TestServer.get;
import static com.wm.app.prt.TestServer.invoke;
import static com.wm.app.prt.TestServer.publish;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import java.util.List;
import org.junit.jupiter.api.Test;
import prttest.tasktn;

/**
 * The user tasks of test.Approval (S1, the user task PRETDE_A, POSTTDE_A, the user task B,
 * S9) in the task engine stand-in, their completion callbacks and their control.
 */
class UserTaskTest {

    static {
        TestServer.init();
    }

    /** The task of the step of the instance that handles the Approval document id, or null. */
    static IData task(String id, String step) {
        try {
            String pid = tasktn.pids.get(id);
            IData out = invoke("pub.task.taskclient:searchTasks", new Object[][] {{"TaskSearchQuery",
                IDataFactory.create(new Object[][] {{"Terms", new IData[] {term("processInstanceID", pid), term("name", step)}}})}});
            IData[] tasks = (IData[]) get(out, "Tasks");
            return pid == null || tasks.length == 0 ? null : tasks[0];
        } catch (Exception e) {
            return null;
        }
    }

    static IData term(String field, String value) {
        return IDataFactory.create(new Object[][] {{"Fields", new String[] {field}}, {"Operator", "="}, {"Value", new String[] {value}}});
    }

    static String info(IData task, String key) {
        return (String) get((IData) get(task, "TaskInfo"), key);
    }

    /** The task engine completes the task and calls its callback service. */
    static void complete(IData task) throws Exception {
        invoke("pub.task.taskclient:completeTask", new Object[][] {{"taskID", get(task, "TaskID")}});
    }

    static Object[][] instance(String pid) {
        return new Object[][] {{"InstanceId", pid}, {"InstanceIteration", "1"}};
    }

    static String status(String pid) {
        try {
            return (String) get(invoke("wm.prt.monitor:getProcessStatus", instance(pid)), "status");
        } catch (Exception e) {
            return null;
        }
    }

    /** The restarts recorded against repeated callbacks. */
    static int restarts(String pid) throws Exception {
        return ((IData[]) get(invoke("wm.prt.debug:inspectDB", instance(pid)), "PRTUUIDPIDXref")).length;
    }

    static void change(String pid, String action) throws Exception {
        IData out = invoke("wm.prt.monitor:changeProcessStatus", new Object[][] {{"ProcessInstanceID", pid + ":1"},
            {"ProcessModelID", "test.Approval"}, {"ProcessModelVersion", "1"}, {"Action", action}});
        assertEquals("SUCCESS", get(out, "status"), action + ": " + get(out, "message"));
    }

    /**
     * The task of PRETDE_A restarts POSTTDE_A with PRETDE_A's pipeline, once; the task of B, whose
     * ID has no PRETDE_ prefix, restarts B itself, which then goes on to S9.
     */
    @Test
    void aCompletedTaskRestartsItsPostStepOnce() throws Exception {
        publish("prttest:Approval", new Object[][] {{"id", "done"}});
        assertTrue(await(() -> task("done", "PRETDE_A") != null));
        String pid = tasktn.pids.get("done");
        IData first = task("done", "PRETDE_A");
        complete(first);
        complete(first);
        assertEquals(1, restarts(pid));
        assertTrue(await(() -> task("done", "B") != null), "ran " + tasktn.ran.get(pid));
        IData post = tasktn.pipes.get(pid + "/POSTTDE_A");
        assertEquals("done", get((IData) get(post, "Approval"), "id"));
        assertEquals(get(first, "TaskID"), get((IData) get(post, "TaskCompletionInfo"), "taskID"));
        complete(task("done", "B"));
        assertTrue(await(() -> "2".equals(status(pid))), "status " + status(pid));
        assertEquals(List.of("S1", "POSTTDE_A", "S9"), tasktn.ran.get(pid));
    }

    /**
     * Priority, suspend, resume and cancel reach the instance's task; the callback of a cancelled
     * instance restarts nothing.
     */
    @Test
    void controlOfTheInstanceReachesItsTask() throws Exception {
        publish("prttest:Approval", new Object[][] {{"id", "control"}});
        assertTrue(await(() -> task("control", "PRETDE_A") != null));
        String pid = tasktn.pids.get("control");
        IData out = invoke("wm.prt.monitor:changeProcessPriority", new Object[][] {{"ProcessInstanceID", pid}, {"Priority", "HIGH"}});
        assertArrayEquals(new String[] {"PRETDE_A (" + get(task("control", "PRETDE_A"), "TaskID") + ")"},
            (String[]) get(out, "EscalatedTasks"));
        assertEquals("high", info(task("control", "PRETDE_A"), "priority"));
        out = invoke("wm.prt.monitor:changeProcessPriority", new Object[][] {{"ProcessInstanceID", pid + ":1"}, {"Priority", "LOW"}});
        assertEquals(1, ((String[]) get(out, "EscalatedTasks")).length);
        assertEquals("low", info(task("control", "PRETDE_A"), "priority"));
        change(pid, "suspend");
        assertEquals("suspended", info(task("control", "PRETDE_A"), "status"));
        change(pid, "resume");
        assertEquals("active", info(task("control", "PRETDE_A"), "status"));
        change(pid, "cancel");
        assertEquals("cancelled", info(task("control", "PRETDE_A"), "status"));
        complete(task("control", "PRETDE_A"));
        assertEquals(0, restarts(pid));
    }
}
