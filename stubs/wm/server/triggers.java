// Stand-in for the host API: the settings of the server's triggers.
package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class triggers {
    /** triggerName => triggerName, executeEnabled ("true" or "false"). */
    public static void getProperties(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            String name = IDataUtil.getString(c, "triggerName");
            TriggerFacade trigger = name == null ? null : TriggerFacade.find(name);
            if (trigger == null) {
                throw new ServiceException("Trigger " + name + " does not exist");
            }
            IDataUtil.put(c, "triggerName", trigger.getTriggerName());
            IDataUtil.put(c, "executeEnabled", String.valueOf(trigger.isExecuteEnabled()));
        } finally {
            c.destroy();
        }
    }
}
