package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * An error handler attached to the boundary of another step; it catches that step's failure.
 * <p>
 * Keys of its record in a fragment file, besides those of BaseStep: attachedToStepId (the step
 * whose failure or join timeout it catches; a Subprocess step's boundary event also catches the
 * failures of the steps its inline subprocess holds), cancelActivity (true/false) and
 * transitions (taken when it catches a failure, with the failing step's pipeline).
 */
public class BoundaryErrorEvent extends BaseStep {

    private boolean cancelActivity;
    private String attachedToStepId;

    public BoundaryErrorEvent() {
    }

    /** True when catching the error cancels the step it is attached to, dropping its queued events. */
    public boolean isCancelActivity() { return cancelActivity; }

    /** ID of the step the event is attached to, in the same fragment. */
    public String getAttachedToStepId() { return attachedToStepId; }

    @Override
    public IData getIData() {
        IData data = super.getIData();
        IDataCursor dataCur = data.getCursor();
        IDataUtil.put(dataCur, "cancelActivity", Boolean.valueOf(cancelActivity));
        IDataUtil.put(dataCur, "attachedToStepId", attachedToStepId);
        dataCur.destroy();
        return data;
    }

    @Override
    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor dataCur = data.getCursor();
        if (dataCur.first("cancelActivity")) {
            cancelActivity = IDataUtil.getBoolean(dataCur, "cancelActivity");
        }
        if (dataCur.first("attachedToStepId")) {
            attachedToStepId = (String) dataCur.getValue();
        }
        dataCur.destroy();
    }
}
