package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

/**
 * A transition out of a step (or out of the process, for cancel and process timeout): the step it
 * leads to, the fragment that holds that step and where the transition event is sent.
 * <p>
 * Keys of a transition record in a fragment file:
 * <ul>
 * <li>targetStepId: the step the transition leads to (required).</li>
 * <li>targetServerId: the fragment ID of that step; its own fragment when omitted.</li>
 * <li>destination: the document type the transition is published as when it is not handed to
 * the target step directly (default wm.prt.dispatch:Transition, which the package's own trigger
 * receives).</li>
 * <li>type: the kind of an error transition (see below); 0 otherwise.</li>
 * <li>condition: a PRTExpressionEval condition over the pipeline of the completing step, e.g.
 * "%Order/amount% &gt; 100"; the transition is taken only when it holds. Without one the
 * transition is always taken.</li>
 * <li>otherwise (true/false): the transition is taken only when none of the step's transitions
 * that have a condition is taken.</li>
 * </ul>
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
    /** Condition (PRTExpressionEval syntax) under which the transition is taken; null for always. */
    public String condition;
    /** True for the transition taken when no conditional transition of the step holds. */
    public boolean otherwise;

    public PRTTransitionOutputDef() {
    }

    @Override
    public IData getIData() {
        return IDataFactory.create(new Object[][]{{"targetServerId", targetServerId}, {"targetStepId", targetStepId},
            {"destination", destination}, {"type", Integer.valueOf(type)}, {"condition", condition},
            {"otherwise", Boolean.valueOf(otherwise)}});
    }

    /**
     * Missing keys keep the current values. type may be a number or its text, otherwise a Boolean
     * or its text.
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
        if (dataCur.first("condition")) {
            condition = (String) dataCur.getValue();
        }
        if (dataCur.first("otherwise")) {
            otherwise = IDataUtil.getBoolean(dataCur, "otherwise");
        }

        dataCur.destroy();
    }
}
