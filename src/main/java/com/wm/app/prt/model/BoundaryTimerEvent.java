package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * A timer attached to the boundary of another step; it fires while that step runs.
 */
public class BoundaryTimerEvent extends BaseStep {

    private String attachedToStepId;

    public BoundaryTimerEvent() {
    }

    /** ID of the step the timer is attached to, in the same fragment. */
    public String getAttachedToStepId() { return attachedToStepId; }

    @Override
    public IData getIData() {
        IData data = super.getIData();
        IDataCursor dataCur = data.getCursor();
        IDataUtil.put(dataCur, "attachedToStepId", attachedToStepId);
        dataCur.destroy();
        return data;
    }

    @Override
    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor dataCur = data.getCursor();
        if (dataCur.first("attachedToStepId")) {
            attachedToStepId = (String) dataCur.getValue();
        }
        dataCur.destroy();
    }
}
