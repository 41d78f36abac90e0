// Stand-in for the host API: named latches shared by all threads of the server.
package pub.synchronization;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * A latch is named by appId and canonicalKey. It is closed until openLatch opens it, and closed
 * again by closeLatch; closing a latch that is not open changes nothing. objectId names who opened
 * it.
 */
public class latch {
    private static final Map<String, String> open = new HashMap<>();

    /** appId, canonicalKey, objectId: opens the latch. */
    public static void openLatch(IData pipeline) throws ServiceException {
        String name = name(pipeline);
        IDataCursor c = pipeline.getCursor();
        String objectId = IDataUtil.getString(c, "objectId");
        c.destroy();
        synchronized (open) {
            open.put(name, objectId);
        }
    }

    /** appId, canonicalKey, objectId: closes the latch. */
    public static void closeLatch(IData pipeline) throws ServiceException {
        String name = name(pipeline);
        synchronized (open) {
            open.remove(name);
        }
    }

    /** appId, canonicalKey => isLatchClosed (Boolean). */
    public static void isLatchClosed(IData pipeline) throws ServiceException {
        String name = name(pipeline);
        boolean closed;
        synchronized (open) {
            closed = !open.containsKey(name);
        }
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "isLatchClosed", Boolean.valueOf(closed));
        c.destroy();
    }

    private static String name(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String appId = IDataUtil.getString(c, "appId");
        String canonicalKey = IDataUtil.getString(c, "canonicalKey");
        c.destroy();
        if (canonicalKey == null) {
            throw new ServiceException("Missing input: canonicalKey");
        }
        return appId + "/" + canonicalKey;
    }
}
