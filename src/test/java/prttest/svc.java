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
 * The services of the test package PrtTest: the steps of its processes. Each records its own name
 * under the order id in ran, and the instance of the order in pids, so a test can see which steps
 * ran for which order.
 */
public final class svc {

    public static final Map<String, List<String>> ran = new ConcurrentHashMap<>();
    public static final Map<String, String> pids = new ConcurrentHashMap<>();
    public static final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();

    private static String record(IData pipe, String step) {
        IDataCursor c = pipe.getCursor();
        IData order = IDataUtil.getIData(c, "Order");
        c.destroy();
        IDataCursor o = order.getCursor();
        String id = IDataUtil.getString(o, "id");
        o.destroy();
        ran.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(step);
        IDataCursor p = pipe.getCursor();
        IData process = IDataUtil.getIData(p, "ProcessData");
        p.destroy();
        IDataCursor d = process.getCursor();
        pids.put(id, IDataUtil.getString(d, "ProcessInstanceID") + ":" + IDataUtil.getString(d, "ProcessIteration"));
        d.destroy();
        return id;
    }

    private static String field(IData pipe, String key) {
        IDataCursor c = pipe.getCursor();
        IData order = IDataUtil.getIData(c, "Order");
        c.destroy();
        IDataCursor o = order.getCursor();
        String value = IDataUtil.getString(o, key);
        o.destroy();
        return value;
    }

    /** Fails for an order without an amount; marks the pipeline as checked. */
    public static void check(IData pipe) throws Exception {
        record(pipe, "check");
        if (field(pipe, "amount") == null) {
            throw new Exception("order without amount");
        }
        IDataCursor c = pipe.getCursor();
        IDataUtil.put(c, "checked", "yes");
        c.destroy();
    }

    /** Waits while the order's gate, if it has one, is closed (at most 20 seconds). */
    public static void big(IData pipe) throws Exception {
        String id = record(pipe, "big");
        CountDownLatch gate = gates.get(id);
        if (gate != null) {
            gate.await(20, TimeUnit.SECONDS);
        }
    }

    /** Fails for the amount 13; needs the pipeline that check left. */
    public static void small(IData pipe) throws Exception {
        record(pipe, "small");
        IDataCursor c = pipe.getCursor();
        String checked = IDataUtil.getString(c, "checked");
        c.destroy();
        if ("13".equals(field(pipe, "amount")) || !"yes".equals(checked)) {
            throw new Exception("unlucky order");
        }
    }

    public static void onError(IData pipe) {
        record(pipe, "onError");
    }

    /** Records the rule output approved that the step sees. */
    public static void approved(IData pipe) {
        IDataCursor c = pipe.getCursor();
        String approved = IDataUtil.getString(c, "approved");
        c.destroy();
        record(pipe, "approved:" + approved);
    }

    /** Puts the order's CallActivityModels, if it has them, into the pipeline. */
    public static void models(IData pipe) {
        record(pipe, "models");
        IDataCursor c = pipe.getCursor();
        IData order = IDataUtil.getIData(c, "Order");
        IDataCursor o = order.getCursor();
        IData[] models = IDataUtil.getIDataArray(o, "CallActivityModels");
        o.destroy();
        if (models != null) {
            IDataUtil.put(c, "CallActivityModels", models);
        }
        c.destroy();
    }

    /** A called process: leaves child_ and its model in the pipeline it returns. */
    public static void child(IData pipe) {
        record(pipe, "child");
        IDataCursor c = pipe.getCursor();
        IData process = IDataUtil.getIData(c, "ProcessData");
        IDataCursor d = process.getCursor();
        IDataUtil.put(c, "child_" + IDataUtil.getString(d, "ProcessModelID"), "yes");
        d.destroy();
        c.destroy();
    }

    /** Records how many called processes left their mark in the pipeline. */
    public static void called(IData pipe) {
        int children = 0;
        IDataCursor c = pipe.getCursor();
        while (c.next()) {
            children += c.getKey().startsWith("child_") ? 1 : 0;
        }
        c.destroy();
        record(pipe, "called:" + children);
    }
}
