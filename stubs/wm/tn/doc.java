// Stand-in for the trading-partner server: its document services.
package wm.tn;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class doc {
    /** internalId => bizdoc: the stored business document with that internal ID. */
    public static void view(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            String internalId = IDataUtil.getString(c, "internalId");
            if (internalId == null) {
                throw new ServiceException("Missing input: internalId");
            }
            BizDocEnvelope bizdoc = BizDocStore.getDocument(internalId);
            if (bizdoc == null) {
                throw new ServiceException("No business document with internal ID " + internalId);
            }
            IDataUtil.put(c, "bizdoc", bizdoc);
        } finally {
            c.destroy();
        }
    }
}
