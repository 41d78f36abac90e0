package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * A step that starts another process model and waits for it to return.
 * <p>
 * Keys of a CallActivity record in a fragment file, besides those of BaseStep:
 * <ul>
 * <li>calledModelId: the model started; the version enabled for execution runs, unless
 * calledModelVersion names one.</li>
 * <li>calledStartStepId: the start step of the called model the new instance starts at; the
 * first start step without input documents (or the first start step) of its first fragment
 * when omitted.</li>
 * <li>waitForReturn (true/false, default true): the step waits until the called instance ends
 * and then takes its transitions with the called instance's final pipeline; otherwise it takes
 * them at once.</li>
 * <li>dynamic (true/false, default false): the called models come from the pipeline instead, its
 * document list CallActivityModels holding one entry per process to call, each with
 * calledModelId (required, no two alike), calledModelVersion and calledStartStepId as above;
 * one instance of each starts, and a step that waits goes on when all of them have
 * returned.</li>
 * </ul>
 */
public class CallActivity extends BaseStep {

    private String calledModelId;
    private String calledModelVersion;
    private String calledStartStepId;
    private boolean waitForReturn = true;
    private boolean dynamic;

    public CallActivity() {
    }

    public String getCalledModelId() { return calledModelId; }

    public String getCalledModelVersion() { return calledModelVersion; }

    public String getCalledStartStepId() { return calledStartStepId; }

    public boolean isWaitForReturn() { return waitForReturn; }

    public boolean isDynamic() { return dynamic; }

    @Override
    public IData getIData() {
        IData data = super.getIData();
        IDataCursor dataCur = data.getCursor();
        IDataUtil.put(dataCur, "calledModelId", calledModelId);
        IDataUtil.put(dataCur, "calledModelVersion", calledModelVersion);
        IDataUtil.put(dataCur, "calledStartStepId", calledStartStepId);
        IDataUtil.put(dataCur, "waitForReturn", Boolean.valueOf(waitForReturn));
        IDataUtil.put(dataCur, "dynamic", Boolean.valueOf(dynamic));
        dataCur.destroy();
        return data;
    }

    @Override
    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor dataCur = data.getCursor();
        if (dataCur.first("calledModelId")) {
            calledModelId = (String) dataCur.getValue();
        }
        if (dataCur.first("calledModelVersion")) {
            calledModelVersion = (String) dataCur.getValue();
        }
        if (dataCur.first("calledStartStepId")) {
            calledStartStepId = (String) dataCur.getValue();
        }
        if (dataCur.first("waitForReturn")) {
            waitForReturn = IDataUtil.getBoolean(dataCur, "waitForReturn");
        }
        if (dataCur.first("dynamic")) {
            dynamic = IDataUtil.getBoolean(dataCur, "dynamic");
        }
        dataCur.destroy();
    }
}
