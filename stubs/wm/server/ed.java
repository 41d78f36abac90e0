// Stand-in for the host API: pushes document types to the messaging provider (kept in memory).
package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ed {
    private static final List<String> submitted = new ArrayList<>();

    /** nsNames (String[]): records each document type name. */
    public static void submitMany(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String[] names = IDataUtil.getStringArray(c, "nsNames");
        c.destroy();
        if (names == null) {
            throw new ServiceException("Missing input: nsNames");
        }
        synchronized (submitted) {
            submitted.addAll(Arrays.asList(names));
        }
    }

    /** Every document type name submitted so far, in order. */
    public static List<String> getSubmitted() {
        synchronized (submitted) {
            return new ArrayList<>(submitted);
        }
    }
}
