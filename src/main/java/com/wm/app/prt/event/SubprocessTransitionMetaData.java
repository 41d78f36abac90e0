/*
 * Extends transition metadata with a subprocess step iteration number that changes the type id and
 * survives an IData round trip. The value -1 means no iteration is set: getTypeId then returns the
 * plain inherited id, and otherwise it appends ":" and the iteration. getTransitionTypeId always
 * returns the plain id. getIData writes the iteration as a string under "subprocessStepIter", and
 * setIData parses it back.
 */
package com.wm.app.prt.event;

import com.wm.app.prt.ProcessException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

public class SubprocessTransitionMetaData extends TransitionMetaData {
    
    /**
     * -1 is the sentinel that getTypeId checks to leave the id without a suffix.
     */
    private int subprocessStepIter = -1;
    
    public SubprocessTransitionMetaData() throws ProcessException {
        
    }
    
    public int getSubprocessStepIter() {
        return subprocessStepIter;
    }
    
    public void setSubprocessStepIter(int iter) {
        this.subprocessStepIter = iter;
    }
    
    @Override
    public String getTypeId() {
        if (subprocessStepIter == -1)
            return super.getTypeId();
        // For an inherited id "M1" and iteration 3, this returns "M1:3".
        return super.getTypeId()+":"+subprocessStepIter;
    }
    
    // Used to get type id without subprocess step iteration <MID>:(Iter)
    public String getTransitionTypeId() {
        return super.getTypeId();
    }
    
    @Override
    public IData getIData()
    {
        IData data = super.getIData();

        IDataCursor dataCur = data.getCursor();
        // The iteration is stored as a decimal string, even when it is -1, so setIData can parse
        // it back unchanged.
        dataCur.insertAfter("subprocessStepIter", Integer.toString(subprocessStepIter));  
        dataCur.destroy();  
        
        return data;  
    }
    
    @Override
    public void setIData(IData data)
    {
        super.setIData(data);
        IDataCursor dataCur = data.getCursor();
        if (dataCur.first("subprocessStepIter")) {
            // If the key is missing, the current value is kept; a non-numeric string makes
            // parseInt throw NumberFormatException.
            subprocessStepIter = Integer.parseInt((String) dataCur.getValue());
        }
        dataCur.destroy();
    }

}
