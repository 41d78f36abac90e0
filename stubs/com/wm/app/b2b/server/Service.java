// Stand-in for the host API: invokes services by name. A service "a.b.c:svc" is the public static
// method svc(IData) of class a.b.c (svc(Values) where that is its form), found on the class path.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class Service {
    /** The session of invocations that start on a thread with none, such as the host's console. */
    private static final Session defaultSession = newDefaultSession();

    private static Session newDefaultSession() {
        Session session = new Session("Default");
        session.setUser(UserManager.getUser("Administrator"));
        return session;
    }

    /** The method of the service, or null when the server has no such service. */
    public static Method findService(NSName name) {
        if (name.getNodeName() == null) {
            return null;
        }
        try {
            Class<?> folder = Class.forName(name.getInterfaceName(), false, ServerClassLoader.getCurrent());
            for (Method m : folder.getMethods()) {
                if (m.getName().equals(name.getNodeName()) && Modifier.isStatic(m.getModifiers())
                        && m.getParameterCount() == 1 && IData.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    return m;
                }
            }
        } catch (ClassNotFoundException | LinkageError e) {
            // not a service folder of this server
        }
        return null;
    }

    public static IData doInvoke(String ifc, String svc, IData pipe) throws Exception {
        return doInvoke(NSName.create(ifc + ":" + svc), pipe);
    }

    public static IData doInvoke(NSName name, IData pipe) throws Exception {
        InvokeState state = InvokeState.getCurrentState();
        if (state == null || state.getSession() == null) {
            return doInvoke(name, defaultSession, pipe);
        }
        Method method = findService(name);
        if (method == null) {
            throw new ServiceException("Service " + name + " not found");
        }
        if (pipe == null) {
            pipe = new Values();
        }
        Object input = pipe;
        if (method.getParameterTypes()[0] == Values.class && !(pipe instanceof Values)) {
            Values values = new Values();
            IDataUtil.merge(pipe, values);
            input = values;
        }
        state.setErrorInfo(null);
        try {
            Object result = method.invoke(null, input);
            return result instanceof IData ? (IData) result : (IData) input;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            state.setErrorInfo(new ErrorInfo(cause, state, pipe));
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw (Error) cause;
        }
    }

    /** Invokes the service on this thread as the given session, then restores the thread's state. */
    public static IData doInvoke(NSName name, Session session, IData pipe) throws Exception {
        InvokeState saved = InvokeState.getCurrentState();
        InvokeState.setCurrentState(InvokeState.of(session == null ? defaultSession : session));
        try {
            return doInvoke(name, pipe);
        } finally {
            InvokeState.setCurrentState(saved);
        }
    }

    public static ServiceThread doThreadInvoke(NSName name, IData pipe) {
        ServiceThread thread = new ServiceThread(name, getSession(), pipe);
        ThreadManager.runTarget(thread);
        return thread;
    }

    public static ServiceThread doThreadInvoke(String ifc, String svc, IData pipe) {
        return doThreadInvoke(NSName.create(ifc + ":" + svc), pipe);
    }

    public static Session getSession() {
        return InvokeState.getCurrentSession();
    }

    public static User getUser() {
        InvokeState state = InvokeState.getCurrentState();
        return state == null ? null : state.getUser();
    }

    /** Ends the session: its context is dropped. */
    public static void desistContext(Session session) {
        StateManager.deleteContext(session.getSessionID());
    }
}
