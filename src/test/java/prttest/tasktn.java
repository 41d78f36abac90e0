package prttest;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The step service of the test packages PrtTestTasks and PrtTestTn: it records the step's ID under
 * its instance in ran, its pipeline under "instance/step" in pipes, and the instance under the id
 * of the Approval document, if the pipeline has one, in pids.
 */
public final class tasktn {

    public static final Map<String, List<String>> ran = new ConcurrentHashMap<>();
    public static final Map<String, IData> pipes = new ConcurrentHashMap<>();
    public static final Map<String, String> pids = new ConcurrentHashMap<>();

    public static void step(IData pipe) {
        IDataCursor c = pipe.getCursor();
        IData process = IDataUtil.getIData(c, "ProcessData");
        IData approval = IDataUtil.getIData(c, "Approval");
        c.destroy();
        IDataCursor d = process.getCursor();
        String pid = IDataUtil.getString(d, "ProcessInstanceID");
        String sid = IDataUtil.getString(d, "ProcessStepID");
        d.destroy();
        pipes.put(pid + "/" + sid, IDataUtil.deepClone(pipe));
        if (approval != null) {
            IDataCursor a = approval.getCursor();
            pids.put(IDataUtil.getString(a, "id"), pid);
            a.destroy();
        }
        ran.computeIfAbsent(pid, k -> new CopyOnWriteArrayList<>()).add(sid);
    }
}
