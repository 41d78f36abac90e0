// Stand-in for the host API: event routing; each event sent is kept in memory.
package pub.event;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public class routing {
    private static final List<IData> sent = new ArrayList<>();

    /** documentTypeName, event, createOptions (optional): records a copy of them. */
    public static void send(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String type = IDataUtil.getString(c, "documentTypeName");
        IData event = IDataUtil.getIData(c, "event");
        String[] options = IDataUtil.getStringArray(c, "createOptions");
        c.destroy();
        if (type == null || event == null) {
            throw new ServiceException("Missing input: documentTypeName and event are required");
        }
        IData record = IDataFactory.create(new Object[][] {
                {"documentTypeName", type}, {"event", event}, {"createOptions", options}});
        synchronized (sent) {
            sent.add(IDataUtil.deepClone(record));
        }
    }

    /** Every event sent so far, in order, each as {documentTypeName, event, createOptions}. */
    public static List<IData> getSentEvents() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }
}
