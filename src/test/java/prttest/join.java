/*
 * Each call appends the ProcessStepID from ProcessData to the list under the Split document's id,
 * so tests can read which steps one run executed and in what order.
 */
package prttest;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The step service of the test package PrtTestJoin: records each step that ran under the run id. */
public final class join {

    /**
     * The concurrent map and copy-on-write lists let steps that run in parallel append without
     * losing entries.
     */
    public static final Map<String, List<String>> ran = new ConcurrentHashMap<>();

    public static void step(IData pipe) {
        IDataCursor c = pipe.getCursor();
        IData split = IDataUtil.getIData(c, "Split");
        IData process = IDataUtil.getIData(c, "ProcessData");
        c.destroy();
        IDataCursor s = split.getCursor();
        String id = IDataUtil.getString(s, "id");
        s.destroy();
        IDataCursor p = process.getCursor();
        ran.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(IDataUtil.getString(p, "ProcessStepID"));
        p.destroy();
    }
}
