package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

/**
 * A transition out of a step (or out of the process, for cancel and process timeout): the step it
 * leads to, the fragment that holds that step and where the transition event is sent.
 */
public class PRTTransitionOutputDef implements IDataCodable {

    /** ID of the fragment that holds the target step; equal to the own fragment ID when the target is local. */
    public String targetServerId;
    public String targetStepId;
    /** Where the transition event is sent when it leaves this server. */
    public String destination;
    /**
     * Kind of an error transition: 2 the step's own, 1 and 4 its container's (1 is sent from the
     * container's start step), 3 the process-wide error track. 0 for other transitions.
     */
    public int type;

    public PRTTransitionOutputDef() {
    }

    @Override
    public IData getIData() {
        return IDataFactory.create(new Object[][]{{"targetServerId", targetServerId}, {"targetStepId", targetStepId},
            {"destination", destination}, {"type", Integer.valueOf(type)}});
    }

    /**
     * Missing keys keep the current values. type may be a number or its text.
     */
    @Override
    public void setIData(IData data) {
        IDataCursor dataCur = data.getCursor();

        if (dataCur.first("targetServerId")) {
            targetServerId = (String) dataCur.getValue();
        }
        if (dataCur.first("targetStepId")) {
            targetStepId = (String) dataCur.getValue();
        }
        if (dataCur.first("destination")) {
            destination = (String) dataCur.getValue();
        }
        type = IDataUtil.getInt(dataCur, "type", type);

        dataCur.destroy();
    }
}
