package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/** 
 * Specifies the structure of an input parameter or output parameter for a business rule.
 * @see BusinessRuleTask
 */
public class BusinessRuleParameter implements IDataCodable {
    private String parameterName = null;
    private String className = null;

    public BusinessRuleParameter() {
    }

    public BusinessRuleParameter(String parameterName, String className) {
        this.parameterName = parameterName;
        this.className = className;
    }

    /** Constructs a parameter without a class name; the class name can be set later.
     * @param parameterName
     */
    public BusinessRuleParameter(String parameterName) {
        this.parameterName = parameterName;
        this.className = null;
    }

    // Accessors
	public String getParameterName() { return this.parameterName; }
    public String getClassName() { return this.className; }
    
    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }
    public void setClassName(String className) {
        this.className = className;
    }

	/**
	 * See com.wm.util.coder.IDataCodable.getIData()
	 */
	@Override
	public IData getIData() {
		// A new IData is built on each call, so the result shares nothing with earlier calls.
		IData data = IDataFactory.create();
		IDataCursor dataCur = data.getCursor();

		// Both keys are inserted even when their values are null.
		dataCur.insertAfter("parameterName", parameterName);
		dataCur.insertAfter("className", this.className);

		dataCur.destroy();

		return data;
	}

	/**
	 * Populates this BusinessRuleParameter object from the given 
     * IData object.
	 */
	public void setIData(IData data) {
		IDataCursor dataCur = data.getCursor();

		// Missing keys leave the field unchanged, so reusing an object can keep earlier values.
		if(dataCur.first("parameterName"))
			parameterName = (String)dataCur.getValue();

        if(dataCur.first("className"))
            className = (String)dataCur.getValue();

		dataCur.destroy();
	}

}
