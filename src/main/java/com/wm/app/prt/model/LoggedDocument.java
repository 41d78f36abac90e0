package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a Document field that needs to be logged for audit
 */
public final class LoggedDocument extends LoggedElement {
    /**
     * Audit entry for a document field; nested fields are LoggedElements and may themselves be
     * LoggedDocuments.
     */
    private String docType;
    private String eventTypeIdPrefix;
    private String eventTypeIdNamespace;
    private String eventTypeIdLocal;
    private List<LoggedElement> fields;

    /**
     * Default constructor, needed for conversion
     */
    public LoggedDocument() {

    }

    /**
     * @param name
     * @param alias
     * @param collection
     * @param docTypeId
     * @param eventTypeIdNamespace
     * @param eventTypeIdLocal
     * @param fields
     */
    public LoggedDocument(String name, String alias, boolean collection, String docTypeId, String eventTypeIdNamespace, String eventTypeIdLocal, List<LoggedElement> fields) {
        super(name, alias, collection);

        // The docTypeId argument is stored as docType and written under the key "docType".
        this.docType = docTypeId;
        // This constructor has no prefix, so the prefix stays null; getIData still puts the key
        // with a null value.
        this.eventTypeIdPrefix = null;
        this.eventTypeIdNamespace = eventTypeIdNamespace;
        this.eventTypeIdLocal = eventTypeIdLocal;
        this.fields = fields;
    }

    /**
     * @param name
     * @param alias
     * @param collection
     * @param docTypeId
     * @param eventTypeIdPrefix
     * @param eventTypeIdNamespace
     * @param eventTypeIdLocal
     * @param fields
     */
    public LoggedDocument(String name, String alias, boolean collection, String docTypeId, String eventTypeIdPrefix, String eventTypeIdNamespace, String eventTypeIdLocal, List<LoggedElement> fields) {
        super(name, alias, collection);

        this.docType = docTypeId;
        this.eventTypeIdPrefix = eventTypeIdPrefix;
        this.eventTypeIdNamespace = eventTypeIdNamespace;
        this.eventTypeIdLocal = eventTypeIdLocal;
        this.fields = fields;
    }
    /**
     * @return docTypeId
     */
    public String getDocType() {
        return docType;
    }

    /**
     * @param docType Sets DocType
     */
    public void setDocType(String docType) {
        this.docType = docType;
    }

    /**
     * @return eventTypeIdPrefix
     */
    public String getEventTypeIdPrefix() {
        return eventTypeIdPrefix;
    }

    /**
     * @param eventTypeIdPrefix sets eventTypeIdPrefix
     */
    public void setEventTypeIdPrefix(String eventTypeIdPrefix) {
        this.eventTypeIdPrefix = eventTypeIdPrefix;
    }

    /**
     * @return eventTypeIdNamespace
     */
    public String getEventTypeIdNamespace() {
        return eventTypeIdNamespace;
    }

    /**
     * @param eventTypeIdNamespace sets eventTypeIdNamespace
     */
    public void setEventTypeIdNamespace(String eventTypeIdNamespace) {
        this.eventTypeIdNamespace = eventTypeIdNamespace;
    }

    public String getEventTypeIdLocal() {
        return eventTypeIdLocal;
    }

    /**
     * @param eventTypeIdLocal sets eventTypeIdLocal
     */
    public void setEventTypeIdLocal(String eventTypeIdLocal) {
        this.eventTypeIdLocal = eventTypeIdLocal;
    }

    /**
     * @return fields
     */
    public List<LoggedElement> getFields() {
        return fields;
    }

    /**
     * @param fields sets fields
     */
    public void setFields(List<LoggedElement> fields) {
        this.fields = fields;
    }

    /**
     * Get the IData representation of this object
     *
     * @return an IData object that represents this object
     */
    @Override
    public IData getIData() {
        // Extends LoggedElement's document, which holds name, alias and collection.
        IData data = super.getIData();
        IDataCursor dataCur = data.getCursor();

        IDataUtil.put(dataCur, "docType", docType);
        IDataUtil.put(dataCur, "eventTypeIdPrefix", eventTypeIdPrefix);
        IDataUtil.put(dataCur, "eventTypeIdNamespace", eventTypeIdNamespace);
        IDataUtil.put(dataCur, "eventTypeIdLocal", eventTypeIdLocal);

        // A null list writes no "fields" key, so setIData on that document keeps whatever fields
        // the reader already had.
        if (fields != null) {
            // A presized array lets toArray fill it instead of allocating another.
            LoggedElement[] dataArray = new LoggedElement[fields.size()];
            IDataUtil.put(dataCur, "fields", fields.toArray(dataArray));
        }

        dataCur.destroy();
        return data;
    }

    /**
     * set the IData object to represent this object
     *
     * @param data - an IData object that represents this object
     */
    @Override
    public void setIData(IData data) {
        // super.setIData runs first and already defaults alias to name.
        super.setIData(data);
        IDataCursor dataCur = data.getCursor();

        if (dataCur.first("docType")) {
            docType = (String) dataCur.getValue();
        }

        if (dataCur.first("eventTypeIdPrefix")) {
            eventTypeIdPrefix = (String) dataCur.getValue();
        }

        if (dataCur.first("eventTypeIdNamespace")) {
            eventTypeIdNamespace = (String) dataCur.getValue();
        }

        if (dataCur.first("eventTypeIdLocal")) {
            eventTypeIdLocal = (String) dataCur.getValue();
        }

        // A present key always replaces the list, with an empty list when the stored value is
        // null.
        if (dataCur.first("fields")) {
            Object[] fieldsArray = (Object[]) dataCur.getValue();

            fields = new ArrayList<>();

            if (fieldsArray != null) {
                for (int i = 0; i < fieldsArray.length; i++) {
                    // Elements must already be LoggedElement objects; anything else throws
                    // ClassCastException.
                    fields.add((LoggedElement) fieldsArray[i]);
                }
            }
        }

        dataCur.destroy();
    }


}
