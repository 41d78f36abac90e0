// Stand-in for the host API: a JMS trigger, enabled or disabled.
package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade;
import com.wm.lang.ns.NSName;

public class JMSTriggerFacade {
    private final String name;

    public JMSTriggerFacade(String name) throws ServiceException {
        TriggerFacade trigger = TriggerFacade.find(name);
        if (trigger == null || !trigger.isJms()) {
            throw new ServiceException("JMS trigger " + name + " does not exist");
        }
        this.name = name;
    }

    /**
     * This stub always gives false; the host reports the trigger's own in-doubt setting.
     */
    public boolean getInDoubtDetection() {
        return false;
    }

    public NSName getResolverServiceName() {
        return null;
    }

    public boolean isEnabled() {
        return !TriggerFacade.find(name).isProcessingSuspended();
    }

    public void disableTrigger() {
        TriggerFacade.setEnabled(name, false);
    }

    public void enableTrigger() {
        TriggerFacade.setEnabled(name, true);
    }
}
