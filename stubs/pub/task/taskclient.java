// Stand-in for the task engine: its public task client services, over the in-memory TaskList.
package pub.task;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class taskclient {
    /**
     * TaskSearchQuery {MaxResults, Terms[] {Fields[], Operator, Value[]}} => Tasks[] {TaskID,
     * TaskInfo}, copies of the matching tasks (an empty list when none match).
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
