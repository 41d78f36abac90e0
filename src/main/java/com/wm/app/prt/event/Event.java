package com.wm.app.prt.event;

import com.wm.app.prt.ProcessException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

/**
 * An event waiting in a step's queue: its metadata (type, instance, target step, track count),
 * the model it belongs to and the data the step receives. The instance, the target step and the
 * track count live in the metadata, so an event rebuilt from metadata goes where the original went.
 * Events are stored whole through IDataCodingUtil.wrappedBinEncode.
 */
public abstract class Event implements IDataCodable {

    protected EventMetaData metaData;
    private String modelId;
    private String modelVersion;

    protected Event(EventMetaData metaData) {
        this.metaData = metaData;
    }

    public EventMetaData getMetaData() {
        return metaData;
    }

    public String getInstanceId() {
        return metaData.getInstanceId();
    }

    public void setInstanceId(String instanceId) {
        metaData.setInstanceId(instanceId);
    }

    public String getTargetStepId() {
        return metaData.getStepId();
    }

    public int getTrackCount() {
        return metaData.getTrackCount();
    }

    /**
     * The metadata decides which counts it accepts.
     */
    public void setTrackCount(int trackCount) throws ProcessException {
        metaData.setTrackCount(trackCount);
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    /**
     * -1: only a transition that comes back from a subprocess has a subprocess index.
     */
    public int getSubprocessIndex() {
        return -1;
    }

    /**
     * -1: only a transition that comes back from a subprocess has a subprocess step iteration.
     */
    public int getSubprocessStepIter() {
        return -1;
    }

    /**
     * null: only a transition that comes back from a subprocess has a subprocess model id.
     */
    public String getSubprocessModelId() {
        return null;
    }

    /**
     * The data the target step receives. It is the event's own document, not a copy.
     */
    protected abstract IData getData();

    /**
     * The data the event carries to its step, or null for a null event. Changes made to it are
     * kept when the event is encoded again.
     */
    public static IData getEventData(Event evt) {
        return (evt == null) ? null : evt.getData();
    }

    @Override
    public IData getIData() {
        IData data = IDataFactory.create();
        IDataCursor cur = data.getCursor();
        IDataUtil.put(cur, "metaData", metaData);
        IDataUtil.put(cur, "modelId", modelId);
        IDataUtil.put(cur, "modelVersion", modelVersion);
        cur.destroy();
        return data;
    }

    /**
     * A key that is absent leaves its field unchanged.
     */
    @Override
    public void setIData(IData data) {
        IDataCursor cur = data.getCursor();
        if (cur.first("metaData"))
            metaData = (EventMetaData) cur.getValue();
        if (cur.first("modelId"))
            modelId = (String) cur.getValue();
        if (cur.first("modelVersion"))
            modelVersion = (String) cur.getValue();
        cur.destroy();
    }
}
