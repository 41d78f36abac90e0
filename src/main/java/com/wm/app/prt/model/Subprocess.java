package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * A step that runs a subprocess, an instance of its own whose cached state is cleaned up when it ends.
 * <p>
 * Keys of a Subprocess record in a fragment file, besides those of BaseStep:
 * <ul>
 * <li>subprocessModelId: for a referenced subprocess, the model started (its enabled version);
 * the subprocess instance starts at subprocessStartStepId, or at the first start step without
 * input documents of that model. Without a model ID the subprocess is inline: its steps are
 * those of this fragment whose containerId is this step's ID, and it starts at
 * subprocessStartStepId or at the step "&lt;stepId&gt;_Start". The inline subprocess ends at its
 * end step (subEnd true), whose subprocessTransition leads back into this instance.</li>
 * <li>waitForReturn (true/false, default true): for a referenced subprocess, the step waits for
 * the subprocess to end before it takes its transitions. An inline subprocess always returns
 * through its end step's transition.</li>
 * <li>requiredDocs (string list): for a referenced subprocess that the step waits for, the
 * documents (pipeline keys) that the subprocess hands back: the step that ends it returns each
 * from its pipeline into this step's, and fails when one is not there.</li>
 * </ul>
 */
public class Subprocess extends BaseStep {

    private String subprocessModelId;
    private String subprocessStartStepId;
    private boolean waitForReturn = true;
    private String[] requiredDocs;

    public Subprocess() {
    }

    /** The model of a referenced subprocess; null for an inline one. */
    public String getSubprocessModelId() { return subprocessModelId; }

    public String getSubprocessStartStepId() { return subprocessStartStepId; }

    public boolean isWaitForReturn() { return waitForReturn; }

    /** The documents a referenced subprocess hands back to the step; null for none. */
    public String[] getRequiredDocs() { return requiredDocs; }

    /** True for an inline subprocess, whose steps sit in this fragment. */
    public boolean isInline() { return subprocessModelId == null || subprocessModelId.length() == 0; }

    @Override
    public IData getIData() {
        IData data = super.getIData();
        IDataCursor dataCur = data.getCursor();
        IDataUtil.put(dataCur, "subprocessModelId", subprocessModelId);
        IDataUtil.put(dataCur, "subprocessStartStepId", subprocessStartStepId);
        IDataUtil.put(dataCur, "waitForReturn", Boolean.valueOf(waitForReturn));
        IDataUtil.put(dataCur, "requiredDocs", requiredDocs);
        dataCur.destroy();
        return data;
    }

    @Override
    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor dataCur = data.getCursor();
        if (dataCur.first("subprocessModelId")) {
            subprocessModelId = (String) dataCur.getValue();
        }
        if (dataCur.first("subprocessStartStepId")) {
            subprocessStartStepId = (String) dataCur.getValue();
        }
        if (dataCur.first("waitForReturn")) {
            waitForReturn = IDataUtil.getBoolean(dataCur, "waitForReturn");
        }
        if (dataCur.first("requiredDocs")) {
            requiredDocs = (String[]) dataCur.getValue();
        }
        dataCur.destroy();
    }
}
