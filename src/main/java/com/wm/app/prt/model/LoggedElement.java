package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * Represents a element field that needs to be logged for audit
 */
public class LoggedElement implements IDataCodable {

    private String name;
    private String alias;
    private boolean collection;

    /**
     * Default constructor, needed for conversion
     */
    public LoggedElement() {

    }

    /**
     * @param name
     * @param alias
     * @param collection
     */
    public LoggedElement(String name, String alias, boolean collection) {
        this.name = name;
        this.alias = alias;
        this.collection = collection;
    }

    /**
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name sets name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return alias
     */
    public String getAlias() {
        return alias;
    }

    /**
     * @param alias sets alias
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * @return collection
     */
    public boolean isCollection() {
        return collection;
    }

    /**
     * @param collection sets collection
     */
    public void setCollection(boolean collection) {
        this.collection = collection;
    }

    /**
     * Get the IData representation of this object
     *
     * @return an IData object that represents this object
     */
    @Override
    public IData getIData() {
        // collection is written as the string "true" or "false"; setIData parses it back.
        return IDataFactory.create(new Object[][]{{"name", name}, {"alias", alias}, {"collection", collection ? "true" : "false"}});
    }

    /**
     * set the IData object to represent this object
     *
     * @param data - an IData object that represents this object
     */
    public void setIData(IData data) {
        IDataCursor dataCur = data.getCursor();

        // Missing keys keep the current values.
        if (dataCur.first("name")) {
            name = (String) dataCur.getValue();
        }
        if (dataCur.first("alias")) {
            alias = (String) dataCur.getValue();
        }
        if (dataCur.first("collection")) {
            // Boolean.parseBoolean gives true only for "true", ignoring case; null and any other
            // text give false.
            collection = Boolean.parseBoolean((String) dataCur.getValue());
        }

        dataCur.destroy();

        // alias falls back to name, which can be null, when no alias was set before or read here.
        if (alias == null) {
            alias = name;
        }
    }


}
