/*
 * Carries a published document to its step: getData hands the step the stored content itself, not
 * a copy, and getIData and setIData add it under "content" beside the fields Event encodes. A
 * decoded event thus gets its content back with its metadata.
 */
package com.wm.app.prt.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * A published document addressed to a step; its content is the document itself.
 */
public class PublishedDocEvent extends Event {

    private IData content;

    public PublishedDocEvent() {
        super(new PublishedDocMetaData());
    }

    /**
     * Content stays null until setContent or setIData supplies it.
     */
    public PublishedDocEvent(PublishedDocMetaData md) {
        super(md);
    }

    public IData getContent() {
        return content;
    }

    public void setContent(IData content) {
        this.content = content;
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
        cur.destroy();
        return data;
    }

    @Override
    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor cur = data.getCursor();
        // Without a "content" key, the current content is kept.
        if (cur.first("content"))
            content = (IData) cur.getValue();
        cur.destroy();
    }
}
