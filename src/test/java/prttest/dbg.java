package prttest;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The services of the test package PrtTestDebug. step records the step under the id of its Debug
 * document (ran) with the instance (pids) and waits while the gate id/step is closed; harness
 * keeps the test-harness events.
 */
public final class dbg {

    public static final Map<String, List<String>> ran = new ConcurrentHashMap<>();
    public static final Map<String, String> pids = new ConcurrentHashMap<>();
    public static final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();
    public static final List<IData> harness = new CopyOnWriteArrayList<>();

    public static void step(IData pipe) throws Exception {
        IDataCursor c = pipe.getCursor();
        String id = IDataUtil.getString(IDataUtil.getIData(c, "Debug").getCursor(), "id");
        IDataCursor d = IDataUtil.getIData(c, "ProcessData").getCursor();
        String step = IDataUtil.getString(d, "ProcessStepID");
        pids.put(id, IDataUtil.getString(d, "ProcessInstanceID"));
        ran.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(step);
        CountDownLatch gate = gates.get(id + "/" + step);
        if (gate != null) {
            gate.await(20, TimeUnit.SECONDS);
        }
    }

    public static void harness(IData pipe) {
        harness.add(IDataUtil.getIData(pipe.getCursor(), "wm.prt.debug:TestHarnessEvent"));
    }
}
