// Stand-in for the task engine: its public task client services, over the in-memory TaskList.
package pub.task;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class taskclient {
    /**
     * TaskSearchQuery {MaxResults, Terms[] {Fields[], Operator, Value[]}} => Tasks[] {TaskID,
     * TaskInfo, CallbackService, CallbackData}, copies of the matching tasks (an empty list when none
     * match).
     */
    public static void searchTasks(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            IData query = IDataUtil.getIData(c, "TaskSearchQuery");
            if (query == null) {
                throw new ServiceException("Missing input: TaskSearchQuery");
            }
            IDataCursor qc = query.getCursor();
            int maxResults = IDataUtil.getInt(qc, "MaxResults", 0);
            IData[] terms = IDataUtil.getIDataArray(qc, "Terms");
            qc.destroy();
            IDataUtil.put(c, "Tasks", TaskList.search(terms, maxResults));
        } catch (IllegalArgumentException e) {
            throw new ServiceException(e.getMessage());
        } finally {
            c.destroy();
        }
    }

    /**
     * TaskInfo {name, processInstanceID}, CallbackService, CallbackData => taskID: queues a new
     * active task.
     */
    public static void queueTask(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            IData info = IDataUtil.getIData(c, "TaskInfo");
            if (info == null) {
                throw new ServiceException("Missing input: TaskInfo");
            }
            IDataCursor ic = info.getCursor();
            String name = IDataUtil.getString(ic, "name");
            String pid = IDataUtil.getString(ic, "processInstanceID");
            ic.destroy();
            IData callbackData = IDataUtil.getIData(c, "CallbackData");
            IDataUtil.put(c, "taskID", TaskList.addTask(name, pid, IDataUtil.getString(c, "CallbackService"),
                    callbackData == null ? null : IDataUtil.deepClone(callbackData)));
        } finally {
            c.destroy();
        }
    }

    /**
     * taskID, status (optional, default completed: how the task ended, e.g. failed), errorMessage
     * (optional): ends the task and invokes its callback service with TaskCompletionInfo {taskID,
     * status, errorMessage} and CallbackData. A task ended before is called back again, as a
     * redelivered completion would be.
     */
    public static void completeTask(IData pipeline) throws Exception {
        IDataCursor c = pipeline.getCursor();
        String taskID = IDataUtil.getString(c, "taskID");
        String status = IDataUtil.getString(c, "status");
        String errorMessage = IDataUtil.getString(c, "errorMessage");
        c.destroy();
        status = (status == null) ? "completed" : status;
        IData task = TaskList.complete(taskID, status);
        if (task == null) {
            throw new ServiceException("No task with ID " + taskID);
        }
        IDataCursor tc = task.getCursor();
        String service = IDataUtil.getString(tc, "CallbackService");
        IData callbackData = IDataUtil.getIData(tc, "CallbackData");
        tc.destroy();
        if (service != null) {
            int colon = service.indexOf(':');
            Service.doInvoke(service.substring(0, colon), service.substring(colon + 1), IDataFactory.create(new Object[][] {
                    {"TaskCompletionInfo", IDataFactory.create(new Object[][] {{"taskID", taskID}, {"status", status},
                            {"errorMessage", errorMessage}})},
                    {"CallbackData", callbackData}}));
        }
    }

    /** taskID, TaskInfo: sets the fields given in TaskInfo (such as priority) on the task. */
    public static void updateTask(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            String taskID = IDataUtil.getString(c, "taskID");
            IData taskInfo = IDataUtil.getIData(c, "TaskInfo");
            if (taskID == null || taskInfo == null) {
                throw new ServiceException("Missing input: taskID and TaskInfo are required");
            }
            if (!TaskList.update(taskID, taskInfo)) {
                throw new ServiceException("No task with ID " + taskID);
            }
        } finally {
            c.destroy();
        }
    }
}
