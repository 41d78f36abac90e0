// Stand-in for the host API: the state of the invocation running on the current thread.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.jms.JMSInvokeState;
import java.util.Map;

public class InvokeState {
    private static final ThreadLocal<InvokeState> current = new ThreadLocal<>();

    private User user;
    private Session session;
    private ErrorInfo errorInfo;
    private ProtocolInfoIf protocolInfo;
    private JMSInvokeState jmsState;

    public static InvokeState getCurrentState() {
        return current.get();
    }

    public static void setCurrentState(InvokeState state) {
        current.set(state);
    }

    public static Session getCurrentSession() {
        InvokeState state = current.get();
        return state == null ? null : state.getSession();
    }

    /** A state running as the given user in the given session. */
    static InvokeState of(Session session) {
        InvokeState state = new InvokeState();
        state.setSession(session);
        state.setUser(session == null ? null : session.getUser());
        return state;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public ErrorInfo getErrorInfoFormatted() {
        return errorInfo;
    }

    void setErrorInfo(ErrorInfo info) {
        errorInfo = info;
    }

    public ProtocolInfoIf getProtocolInfoIf() {
        return protocolInfo;
    }

    /** Marks the invocation as started by the named trigger. */
    public void setTrigger(String triggerName, boolean jms) {
        if (jms) {
            jmsState = new JMSInvokeState(triggerName);
            protocolInfo = null;
        } else {
            protocolInfo = Map.of("trgr", (Object) triggerName)::get;
            jmsState = null;
        }
    }

    public JMSInvokeState getJMSInvokeState() {
        return jmsState;
    }
}
