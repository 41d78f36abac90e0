package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * An error handler attached to the boundary of another step; it catches that step's failure.
 */
public class BoundaryErrorEvent extends BaseStep {

    private boolean cancelActivity;

    public BoundaryErrorEvent() {
    }

    /** True when catching the error cancels the step it is attached to, dropping its queued events. */
    public boolean isCancelActivity() { return cancelActivity; }

    @Override
    public IData getIData() {
        IData data = super.getIData();
        IDataCursor dataCur = data.getCursor();
        IDataUtil.put(dataCur, "cancelActivity", Boolean.valueOf(cancelActivity));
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
        dataCur.destroy();
    }
}
