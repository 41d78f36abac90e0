package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * A timer attached to the boundary of another step; it fires while that step runs.
 * <p>
 * Keys of its record in a fragment file, besides those of BaseStep: attachedToStepId, stepTimeout
 * (how long after the attached step starts the timer fires, as BaseStep's stepTimeout) and
 * transitions (taken when it fires, with the attached step's pipeline; the attached step goes
 * on).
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
