package com.wm.app.prt.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Metadata of a published document. The type id is the document type; the doc name is the name
 * under which the step receives the document in its pipeline.
 */
public class PublishedDocMetaData extends EventMetaData {

    private String docName;

    public PublishedDocMetaData() {

    }

    public PublishedDocMetaData(String docType, String docName) {
        setTypeId(docType);
        this.docName = docName;
    }

    public String getDocName() {
        return docName;
    }

    /**
     * The type id is also written under "docType", the key a restart reads it from.
     */
    @Override
    public IData getIData() {
        IData data = super.getIData();
        IDataCursor cur = data.getCursor();
        IDataUtil.put(cur, "docType", getTypeId());
        IDataUtil.put(cur, "docName", docName);
        cur.destroy();
        return data;
    }

    @Override
    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor cur = data.getCursor();
        if (cur.first("docType"))
            setTypeId((String) cur.getValue());
        if (cur.first("docName"))
            docName = (String) cur.getValue();
        cur.destroy();
    }
}
