// Stand-in for the task engine: its tasks, kept in memory and shared by its services.
package pub.task;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each task is a document {TaskID, TaskInfo, CallbackService, CallbackData}; TaskInfo holds name,
 * status, priority and processInstanceID. Status is one of active, suspended, completed, cancelled,
 * failed. When a task is completed (or ends failed through completeTask), the engine invokes its
 * CallbackService (if it has one) with TaskCompletionInfo {taskID, status, errorMessage} and its
 * CallbackData.
 */
public final class TaskList {
    private static final Map<String, IData> tasks = new LinkedHashMap<>();
    private static long nextId = 1;

    private TaskList() {
    }

    /**
     * Adds an active task of normal priority for the process instance, with the service to call
     * back and the data to give it when the task is completed (both may be null), and returns its
     * task ID.
     */
    public static synchronized String addTask(String name, String processInstanceID, String callbackService,
            IData callbackData) {
        String taskID = String.valueOf(nextId++);
        IData info = IDataFactory.create(new Object[][] {
                {"name", name}, {"status", "active"}, {"priority", "normal"},
                {"processInstanceID", processInstanceID}});
        tasks.put(taskID, IDataFactory.create(new Object[][] {{"TaskID", taskID}, {"TaskInfo", info},
                {"CallbackService", callbackService}, {"CallbackData", callbackData}}));
        return taskID;
    }

    /** A copy of the task, or null when there is no task with that ID. */
    public static synchronized IData getTask(String taskID) {
        IData task = tasks.get(taskID);
        return task == null ? null : IDataUtil.deepClone(task);
    }

    /**
     * Copies of the tasks that match every term, at most maxResults of them (0: no limit). A term
     * {Fields, Operator, Value} matches when a TaskInfo field it names equals ("=") or differs from
     * ("!=") one of its values.
     */
    public static synchronized IData[] search(IData[] terms, int maxResults) {
        List<IData> found = new ArrayList<>();
        for (IData task : tasks.values()) {
            if (maxResults > 0 && found.size() >= maxResults) {
                break;
            }
            boolean all = true;
            for (IData term : terms == null ? new IData[0] : terms) {
                all &= matches(info(task), term);
            }
            if (all) {
                found.add(IDataUtil.deepClone(task));
            }
        }
        return found.toArray(new IData[0]);
    }

    private static boolean matches(IData info, IData term) {
        IDataCursor c = term.getCursor();
        String[] fields = IDataUtil.getStringArray(c, "Fields");
        String operator = IDataUtil.getString(c, "Operator");
        String[] values = IDataUtil.getStringArray(c, "Value");
        c.destroy();
        if (!"=".equals(operator) && !"!=".equals(operator)) {
            throw new IllegalArgumentException("Unknown search operator: " + operator);
        }
        boolean equal = false;
        for (String field : fields == null ? new String[0] : fields) {
            String actual = get(info, field);
            for (String value : values == null ? new String[0] : values) {
                equal |= value != null && value.equals(actual);
            }
        }
        return "=".equals(operator) == equal;
    }

    /** Sets each field given in changes on the task's TaskInfo; false when there is no such task. */
    public static synchronized boolean update(String taskID, IData changes) {
        IData task = tasks.get(taskID);
        if (task == null) {
            return false;
        }
        IDataUtil.merge(IDataUtil.deepClone(changes), info(task));
        return true;
    }

    /**
     * Applies the control to the tasks of the process instance: suspend (active ones), resume
     * (suspended ones), complete, cancel or fail (those still active or suspended). Returns the IDs
     * of the tasks changed.
     */
    public static synchronized List<String> control(String processInstanceID, String control) {
        String from;
        String to;
        switch (control) {
        case "suspend": from = "active"; to = "suspended"; break;
        case "resume": from = "suspended"; to = "active"; break;
        case "complete": from = null; to = "completed"; break;
        case "cancel": from = null; to = "cancelled"; break;
        case "fail": from = null; to = "failed"; break;
        default: throw new IllegalArgumentException("Unknown task control: " + control);
        }
        List<String> changed = new ArrayList<>();
        for (Map.Entry<String, IData> e : tasks.entrySet()) {
            IData info = info(e.getValue());
            String status = get(info, "status");
            boolean open = "active".equals(status) || "suspended".equals(status);
            if (processInstanceID.equals(get(info, "processInstanceID"))
                    && (from == null ? open : from.equals(status))) {
                IDataCursor c = info.getCursor();
                IDataUtil.put(c, "status", to);
                c.destroy();
                changed.add(e.getKey());
            }
        }
        return changed;
    }

    /**
     * Gives the task the status it ended with (completed, or e.g. failed), whatever its status
     * was, and returns a copy of it (null when there is no task with that ID).
     */
    public static synchronized IData complete(String taskID, String status) {
        IData task = tasks.get(taskID);
        if (task == null) {
            return null;
        }
        IDataCursor c = info(task).getCursor();
        IDataUtil.put(c, "status", status);
        c.destroy();
        return IDataUtil.deepClone(task);
    }

    private static IData info(IData task) {
        IDataCursor c = task.getCursor();
        IData info = IDataUtil.getIData(c, "TaskInfo");
        c.destroy();
        return info;
    }

    private static String get(IData doc, String key) {
        IDataCursor c = doc.getCursor();
        Object value = IDataUtil.get(c, key);
        c.destroy();
        return value == null ? null : value.toString();
    }
}
