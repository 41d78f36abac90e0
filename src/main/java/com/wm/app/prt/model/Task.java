package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * A step that runs a service, with optional services that map the pipeline into and out of it.
 */
public class Task extends BaseStep {

    private String inputMappingService = null;
    private String outputMappingService = null;

    public Task() {
    }

    public String getStepType() { return "Task"; }

    public String getInputMappingService() { return inputMappingService; }

    public String getOutputMappingService() { return outputMappingService; }

    public void setInputMappingService(String inputMappingService) {
        this.inputMappingService = inputMappingService;
    }

    public void setOutputMappingService(String outputMappingService) {
        this.outputMappingService = outputMappingService;
    }

    /**
     * See com.wm.util.coder.IDataCodable.getIData()
     */
    @Override
    public IData getIData() {
        IData data = super.getIData();
        IDataCursor dataCur = data.getCursor();

        IDataUtil.put(dataCur, "inputMappingService", inputMappingService);
        IDataUtil.put(dataCur, "outputMappingService", outputMappingService);

        dataCur.destroy();
        return data;
    }

    /**
     * Populates this Task from the given IData; missing keys keep the current values.
     */
    @Override
    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor dataCur = data.getCursor();

        if (dataCur.first("inputMappingService")) {
            inputMappingService = (String) dataCur.getValue();
        }
        if (dataCur.first("outputMappingService")) {
            outputMappingService = (String) dataCur.getValue();
        }

        dataCur.destroy();
    }
}
