package com.wm.app.prt.event;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

/**
 * What describes an event apart from its content: its type id (the EVENTTYPE of its step queue
 * row), the instance and step it is addressed to, and its track count. A restart rebuilds events
 * from the metadata kept under /ProcessData/LastEvents, so the metadata alone must say where an
 * event goes.
 */
public abstract class EventMetaData implements IDataCodable {

    private String typeId;
    private String instanceId;
    private String stepId;
    /**
     * 1 when the event counts as one unit of work of its instance, 0 when it does not.
     */
    protected int trackCount;

    public EventMetaData() {

    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * The id of the step the event is addressed to.
     */
    public String getStepId() {
        return stepId;
    }

    public void setStepId(String stepId) {
        this.stepId = stepId;
    }

    public int getTrackCount() {
        return trackCount;
    }

    /**
     * Only 0 and 1 are accepted; any other count throws EXC_EVT_WRONGV and keeps the old one.
     */
    public void setTrackCount(int trackCount) throws ProcessException {
        if (trackCount != 0 && trackCount != 1) {
            throw new ProcessException(PRTExceptionConstants.EXC_EVT_WRONGV, String.valueOf(trackCount));
        }
        this.trackCount = trackCount;
    }

    /**
     * Writes the stored type id, not getTypeId(), which a subclass may decorate: otherwise each
     * round trip would add the decoration again.
     */
    @Override
    public IData getIData() {
        IData data = IDataFactory.create();
        IDataCursor cur = data.getCursor();
        IDataUtil.put(cur, "typeId", typeId);
        IDataUtil.put(cur, "instanceId", instanceId);
        IDataUtil.put(cur, "stepId", stepId);
        IDataUtil.put(cur, "trackCount", Integer.valueOf(trackCount));
        cur.destroy();
        return data;
    }

    /**
     * A key that is absent leaves its field unchanged. The track count is taken as stored, without
     * the checks of setTrackCount.
     */
    @Override
    public void setIData(IData data) {
        IDataCursor cur = data.getCursor();
        if (cur.first("typeId"))
            typeId = (String) cur.getValue();
        if (cur.first("instanceId"))
            instanceId = (String) cur.getValue();
        if (cur.first("stepId"))
            stepId = (String) cur.getValue();
        trackCount = IDataUtil.getInt(cur, "trackCount", trackCount);
        cur.destroy();
    }
}
