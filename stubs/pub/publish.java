// Stand-in for the host API: the host's publish service. Publishing is local to this server: the
// document goes to every trigger subscribed to its type.
package pub;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public final class publish {
    /** Inputs documentTypeName and document; the document is delivered asynchronously. */
    public static void publish(IData pipeline) throws ServiceException {
        IDataCursor cursor = pipeline.getCursor();
        String type = IDataUtil.getString(cursor, "documentTypeName");
        IData document = IDataUtil.getIData(cursor, "document");
        cursor.destroy();
        if (type == null) {
            throw new ServiceException("Missing input documentTypeName");
        }
        TriggerFacade.publishLocal(type, document);
    }
}
