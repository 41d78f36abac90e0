package com.wm.app.prt.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * A trading-partner document addressed to a step of a model. The content is the document the
 * step receives; the conversation id ties the document to its instance; the roles (the role
 * information of the document's sender and receiver and the attributes its step input names)
 * reach the step's ProcessData as Roles.
 */
public class BizDocEvent extends Event {

    private IData content;
    private String conversationId;
    private IData roles;

    public BizDocEvent() {
        super(new BizDocMetaData());
    }

    public BizDocEvent(BizDocMetaData md, IData content) {
        super(md);
        this.content = content;
    }

    /**
     * Replaces the metadata, and with it the instance, target step and track count.
     */
    public void setMetaData(BizDocMetaData md) {
        this.metaData = md;
    }

    public IData getContent() {
        return content;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public IData getRoles() {
        return roles;
    }

    public void setRoles(IData roles) {
        this.roles = roles;
    }

    @Override
    protected IData getData() {
        return content;
    }

    @Override
    public IData getIData() {
        IData data = super.getIData();
        IDataCursor cur = data.getCursor();
        IDataUtil.put(cur, "content", content);
        IDataUtil.put(cur, "conversationId", conversationId);
        IDataUtil.put(cur, "roles", roles);
        cur.destroy();
        return data;
    }

    @Override
    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor cur = data.getCursor();
        if (cur.first("content"))
            content = (IData) cur.getValue();
        if (cur.first("conversationId"))
            conversationId = (String) cur.getValue();
        if (cur.first("roles"))
            roles = (IData) cur.getValue();
        cur.destroy();
    }
}
