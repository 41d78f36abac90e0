package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * A published document a step receives: the document type it subscribes to, the name the document
 * has in the step's pipeline and the filter the subscription applies.
 */
public class PRTPublishedDocInputDef implements IDataCodable {

    public String docName;
    public String docType;
    public String filter;

    public PRTPublishedDocInputDef() {
    }

    public String getDocName() {
        return docName;
    }

    /**
     * The keys are capitalised ("DocumentName", "DocumentType", "Filter"); PRTBizDocInputDef reads the
     * same keys.
     */
    @Override
    public IData getIData() {
        return IDataFactory.create(new Object[][]{{"DocumentName", docName}, {"DocumentType", docType}, {"Filter", filter}});
    }

    /**
     * Missing keys keep the current values.
     */
    @Override
    public void setIData(IData data) {
        IDataCursor dataCur = data.getCursor();

        if (dataCur.first("DocumentName")) {
            docName = (String) dataCur.getValue();
        }
        if (dataCur.first("DocumentType")) {
            docType = (String) dataCur.getValue();
        }
        if (dataCur.first("Filter")) {
            filter = (String) dataCur.getValue();
        }

        dataCur.destroy();
    }
}
