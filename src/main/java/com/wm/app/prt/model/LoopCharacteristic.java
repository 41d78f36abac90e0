/*
 * Abstract base for loop settings. Its IData form is empty, and setIData ignores its input.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

public abstract class LoopCharacteristic implements IDataCodable {

    @Override
    public IData getIData() {
        return (IDataFactory.create());
    }
    
    public void setIData(IData data) {
        
    }
}
