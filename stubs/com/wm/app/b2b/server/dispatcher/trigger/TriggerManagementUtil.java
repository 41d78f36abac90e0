// Stand-in for the host API: reports the state of a trigger.
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

public class TriggerManagementUtil {
    private final TriggerFacade trigger;

    public TriggerManagementUtil(String name) throws ServiceException {
        trigger = TriggerFacade.find(name);
        if (trigger == null) {
            throw new ServiceException("Trigger " + name + " does not exist");
        }
    }

    public IData getRetrievalAndProcessingStatusAsData() {
        String state = trigger.isProcessingSuspended() ? "suspended" : "active";
        // Here retrievalState repeats the processing state, unlike the host, which reports
        // retrieval separately.
        return IDataFactory.create(new Object[][] {{"triggerName", trigger.getTriggerName()},
            {"retrievalState", state}, {"processingState", state}});
    }
}
