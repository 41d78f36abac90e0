// Stand-in for the host API: the server's triggers. A trigger subscribes to document types; a
// document published locally is handed to every subscribed trigger, which invokes its service
// with the document in the pipeline under its type name. A trigger whose processing is suspended
// (or a JMS trigger that is disabled) keeps the documents and hands them on when resumed.
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TriggerFacade {
    private static final Map<String, TriggerFacade> triggers = new LinkedHashMap<>();

    private final String name;
    private final List<String> documentTypes;
    private final NSName service;
    private final boolean jms;
    private boolean processingSuspended;
    private boolean retrievalSuspended;
    private final List<Object[]> held = new ArrayList<>();

    private TriggerFacade(String name, List<String> documentTypes, String service, boolean jms) {
        this.name = name;
        this.documentTypes = documentTypes;
        this.service = NSName.create(service);
        this.jms = jms;
    }

    public TriggerFacade(String name) throws ServiceException {
        TriggerFacade trigger = find(name);
        if (trigger == null || trigger.jms) {
            throw new ServiceException("Trigger " + name + " does not exist");
        }
        this.name = trigger.name;
        this.documentTypes = trigger.documentTypes;
        this.service = trigger.service;
        this.jms = false;
    }

    public static synchronized void register(String name, List<String> documentTypes, String service, boolean jms) {
        triggers.put(name, new TriggerFacade(name, documentTypes, service, jms));
    }

    public static synchronized TriggerFacade find(String name) {
        return triggers.get(name);
    }

    public static synchronized List<String> getDocumentTypes() {
        List<String> types = new ArrayList<>();
        for (TriggerFacade trigger : triggers.values()) {
            types.addAll(trigger.documentTypes);
        }
        return types;
    }

    /** Hands the document to every trigger subscribed to its type; returns how many there were. */
    public static int publishLocal(String documentType, IData document) {
        List<TriggerFacade> subscribers = new ArrayList<>();
        synchronized (TriggerFacade.class) {
            for (TriggerFacade trigger : triggers.values()) {
                if (trigger.documentTypes.contains(documentType)) {
                    subscribers.add(trigger);
                }
            }
        }
        for (TriggerFacade trigger : subscribers) {
            trigger.receive(documentType, document);
        }
        return subscribers.size();
    }

    private void receive(String documentType, IData document) {
        synchronized (this) {
            if (processingSuspended || retrievalSuspended) {
                held.add(new Object[] {documentType, document});
                return;
            }
        }
        ThreadManager.runTarget((Runnable) () -> {
            IData pipe = IDataFactory.create(new Object[][] {{documentType, document}});
            Session session = new Session(name);
            session.setUser(UserManager.getUser("Administrator"));
            InvokeState state = new InvokeState();
            state.setSession(session);
            state.setUser(session.getUser());
            state.setTrigger(name, jms);
            InvokeState.setCurrentState(state);
            try {
                Service.doInvoke(service, pipe);
            } catch (Exception e) {
                System.err.println("Trigger " + name + " failed in " + service + ": " + e);
            }
        });
    }

    private TriggerFacade state() {
        return find(name);
    }

    private void suspend(boolean processing, boolean retrieval) {
        TriggerFacade state = state();
        List<Object[]> resumed = new ArrayList<>();
        synchronized (state) {
            state.processingSuspended = processing;
            state.retrievalSuspended = retrieval;
            if (!processing && !retrieval) {
                resumed.addAll(state.held);
                state.held.clear();
            }
        }
        for (Object[] doc : resumed) {
            state.receive((String) doc[0], (IData) doc[1]);
        }
    }

    public boolean isJms() {
        return jms;
    }

    public String getTriggerName() {
        return name;
    }

    public boolean isExecuteEnabled() {
        return true;
    }

    /**
     * Fixed to false in this stub; a real trigger reports whether in-doubt detection is configured
     * for it.
     */
    public boolean isInDoubtDetection() {
        return false;
    }

    /**
     * Always null in this stub, where a real trigger gives its configured resolver service.
     */
    public NSName getResolverServiceName() {
        return null;
    }

    public boolean isProcessingSuspended() {
        return state().processingSuspended;
    }

    /**
     * This stub ignores applyNow and persist, so the change applies at once and lives only in
     * memory, where the host uses them to choose when it applies and whether it is saved.
     */
    public void setProcessingSuspended(boolean suspended, boolean applyNow, boolean persist) {
        suspend(suspended, state().retrievalSuspended);
    }

    /**
     * As with processing, applyNow and persist are ignored here.
     */
    public void setRetrievalSuspended(boolean suspended, boolean applyNow, boolean persist) {
        suspend(state().processingSuspended, suspended);
    }

    /** Disabled JMS triggers hold their documents, like suspended ones. */
    public static void setEnabled(String name, boolean enabled) {
        find(name).suspend(!enabled, !enabled);
    }
}
