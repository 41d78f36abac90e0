// Stand-in for the host API: the JMS trigger that started an invocation.
package com.wm.app.b2b.server.jms;

public class JMSInvokeState {
    private final String triggerName;

    public JMSInvokeState(String triggerName) {
        this.triggerName = triggerName;
    }

    public String getJMSTriggerName() {
        return triggerName;
    }
}
