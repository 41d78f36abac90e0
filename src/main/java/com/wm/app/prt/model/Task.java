package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * A step that runs a service, with optional services that map the pipeline into and out of it.
 * <p>
 * Keys of a Task record in a fragment file, besides those of BaseStep:
 * <ul>
 * <li>service: the service the step runs with its pipeline, "folder:service"; without it the
 * step only maps and passes its pipeline on.</li>
 * <li>inputMappingService, outputMappingService: services run with the pipeline before and
 * after the service (the input mapping is skipped when a restart asks the step not to run its
 * input).</li>
 * <li>retryCount: how many more times the service runs after it fails with a runtime error of
 * the server (default 0), and retryInterval: the milliseconds between the tries (default
 * 1000).</li>
 * </ul>
 */
public class Task extends BaseStep {

    private String inputMappingService = null;
    private String outputMappingService = null;
    private String service = null;
    private int retryCount = 0;
    private long retryInterval = 1000L;

    public Task() {
    }

    public String getStepType() { return "Task"; }

    public String getInputMappingService() { return inputMappingService; }

    public String getOutputMappingService() { return outputMappingService; }

    /** The service the step runs, or null. */
    public String getService() { return service; }

    public int getRetryCount() { return retryCount; }

    public long getRetryInterval() { return retryInterval; }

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
        IDataUtil.put(dataCur, "service", service);
        IDataUtil.put(dataCur, "retryCount", Integer.valueOf(retryCount));
        IDataUtil.put(dataCur, "retryInterval", Long.valueOf(retryInterval));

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
        if (dataCur.first("service")) {
            service = (String) dataCur.getValue();
        }
        retryCount = IDataUtil.getInt(dataCur, "retryCount", retryCount);
        if (dataCur.first("retryInterval")) {
            Object value = dataCur.getValue();
            if (value instanceof Number) {
                retryInterval = ((Number) value).longValue();
            }
            else if (value instanceof String && ((String) value).trim().length() > 0) {
                retryInterval = Long.parseLong(((String) value).trim());
            }
        }

        dataCur.destroy();
    }
}
