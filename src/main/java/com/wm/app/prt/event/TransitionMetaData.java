package com.wm.app.prt.event;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Metadata of a transition from one step to another. The type id is the id of the source step.
 * A transition always counts as one unit of work, and it holds the pipeline it carries, so that a
 * restart can send it again.
 */
public class TransitionMetaData extends EventMetaData {

    /**
     * A dead-path transition is enqueued like any other but adds nothing to the track count.
     */
    private boolean deadPath;
    private IData pipe;

    public TransitionMetaData() {
        trackCount = 1;
    }

    public boolean isDeadPath() {
        return deadPath;
    }

    public void setDeadPath(boolean deadPath) {
        this.deadPath = deadPath;
    }

    public IData getPipe() {
        return pipe;
    }

    public void setPipe(IData pipe) {
        this.pipe = pipe;
    }

    /**
     * Only 1 is accepted; any other count throws EXC_EVT_WRONGV2.
     */
    @Override
    public void setTrackCount(int trackCount) throws ProcessException {
        if (trackCount != 1) {
            throw new ProcessException(PRTExceptionConstants.EXC_EVT_WRONGV2, String.valueOf(trackCount));
        }
        this.trackCount = trackCount;
    }

    @Override
    public IData getIData() {
        IData data = super.getIData();
        IDataCursor cur = data.getCursor();
        IDataUtil.put(cur, "deadPath", Boolean.valueOf(deadPath));
        IDataUtil.put(cur, "pipe", pipe);
        cur.destroy();
        return data;
    }

    @Override
    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor cur = data.getCursor();
        if (cur.first("deadPath"))
            deadPath = IDataUtil.getBoolean(cur, "deadPath");
        if (cur.first("pipe"))
            pipe = (IData) cur.getValue();
        cur.destroy();
    }
}
