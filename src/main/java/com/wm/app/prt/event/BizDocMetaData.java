package com.wm.app.prt.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Metadata of a trading-partner document. The type id is the id of its document type; the doc
 * name is the pipeline key under which the step receives the document (with its InternalID).
 */
public class BizDocMetaData extends EventMetaData {

    private String docName;

    public BizDocMetaData() {

    }

    public BizDocMetaData(String docTypeId, String docName) {
        setTypeId(docTypeId);
        this.docName = docName;
    }

    public String getDocName() {
        return docName;
    }

    @Override
    public IData getIData() {
        IData data = super.getIData();
        IDataCursor cur = data.getCursor();
        IDataUtil.put(cur, "docName", docName);
        cur.destroy();
        return data;
    }

    @Override
    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor cur = data.getCursor();
        if (cur.first("docName"))
            docName = (String) cur.getValue();
        cur.destroy();
    }
}
