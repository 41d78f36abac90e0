package com.wm.app.prt.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * A trading-partner document addressed to a step of a model. The content is the document the
 * step receives; the conversation id ties the document to its instance.
 */
public class BizDocEvent extends Event {

    private IData content;
    private String conversationId;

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
        cur.destroy();
    }
}
