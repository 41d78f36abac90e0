package prttest;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The services of the test package PrtTestControl, the steps of test.Control: each records its
 * name under the document's id in ran and the instance in pids (and prints both). The first step
 * waits while the id's gate is closed (then notes the id in passed), or, without a gate, the
 * document's "wait" milliseconds.
 */
public final class control {

    public static final Map<String, List<String>> ran = new ConcurrentHashMap<>();
    public static final Map<String, String> pids = new ConcurrentHashMap<>();
    public static final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();
    /** The ids whose first step got through its gate. */
    public static final Set<String> passed = ConcurrentHashMap.newKeySet();

    private static String record(IData pipe, String step) {
        IDataCursor c = pipe.getCursor();
        IData doc = IDataUtil.getIData(c, "Job");
        IData process = IDataUtil.getIData(c, "ProcessData");
        c.destroy();
        IDataCursor d = doc.getCursor();
        String id = IDataUtil.getString(d, "id");
        d.destroy();
        IDataCursor p = process.getCursor();
        String pid = IDataUtil.getString(p, "ProcessInstanceID") + ":" + IDataUtil.getString(p, "ProcessIteration");
        p.destroy();
        pids.put(id, pid);
        ran.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(step);
        System.out.println("control: " + id + " " + pid + " ran " + step);
        return id;
    }

    public static void first(IData pipe) throws Exception {
        String id = record(pipe, "first");
        CountDownLatch gate = gates.get(id);
        if (gate != null) {
            gate.await(20, TimeUnit.SECONDS);
            passed.add(id);
            return;
        }
        IDataCursor c = pipe.getCursor();
        IDataCursor d = IDataUtil.getIData(c, "Job").getCursor();
        c.destroy();
        String wait = IDataUtil.getString(d, "wait");
        d.destroy();
        if (wait != null) {
            Thread.sleep(Long.parseLong(wait));
        }
    }

    public static void second(IData pipe) {
        record(pipe, "second");
    }
}
