// Stand-in for the task engine: its internal task client service, over the in-memory task list.
package wm.task;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import pub.task.TaskList;

public class taskclient {
    /**
     * ProcessInstanceID, Control (suspend, resume, complete, cancel, fail) => TaskIDs, the IDs of
     * the tasks of that process instance whose status changed.
     */
    public static void controlTasks(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            String pid = IDataUtil.getString(c, "ProcessInstanceID");
            String control = IDataUtil.getString(c, "Control");
            if (pid == null || control == null) {
                throw new ServiceException("Missing input: ProcessInstanceID and Control are required");
            }
            IDataUtil.put(c, "TaskIDs", TaskList.control(pid, control).toArray(new String[0]));
        } catch (IllegalArgumentException e) {
            throw new ServiceException(e.getMessage());
        } finally {
            c.destroy();
        }
    }
}
