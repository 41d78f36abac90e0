package prttest;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The services of the test package PrtTestEvents. hold records the instance of its job in pids
 * and keeps it running until the job's gate is opened (at most 20 seconds).
 */
public final class events {

    public static final Map<String, String> pids = new ConcurrentHashMap<>();
    private static final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();

    private static String get(IData doc, String key) {
        IDataCursor c = doc.getCursor();
        String value = IDataUtil.getString(c, key);
        c.destroy();
        return value;
    }

    public static void hold(IData pipe) throws InterruptedException {
        IDataCursor c = pipe.getCursor();
        String id = get(IDataUtil.getIData(c, "Job"), "id");
        IData process = IDataUtil.getIData(c, "ProcessData");
        c.destroy();
        pids.put(id, get(process, "ProcessInstanceID") + ":" + get(process, "ProcessIteration"));
        System.out.println("events: job " + id + " is instance " + pids.get(id));
        gates.computeIfAbsent(id, k -> new CountDownLatch(1)).await(20, TimeUnit.SECONDS);
    }

    public static void after(IData pipe) {
    }

    /** Opens the gate of the job id. */
    public static void open(IData pipe) {
        gates.computeIfAbsent(get(pipe, "id"), k -> new CountDownLatch(1)).countDown();
    }
}
