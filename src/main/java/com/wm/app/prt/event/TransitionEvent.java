package com.wm.app.prt.event;

import com.wm.app.prt.model.ModelIdentifier;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * A transition into a step. Its pipeline is held by its TransitionMetaData. A transition that
 * comes back from a subprocess also carries the subprocess keys of its step queue row.
 */
public class TransitionEvent extends Event {

    /**
     * "_PRT_PRIVATE_PIPELINE_" marks user tasks and POSTTDE_ steps; otherwise the server that sent
     * the transition, or null.
     */
    private String sourceServerId;
    /**
     * Whether the target step runs its input; true unless the sender says otherwise.
     */
    private boolean inputExec = true;
    protected int subprocessIndex = -1;
    protected String subprocessModelId;

    public TransitionEvent() {
        super(new TransitionMetaData());
    }

    /**
     * A transition rebuilt from metadata (a restart takes it from the pipeline it then gives the
     * event): the event holds a copy of the metadata, so that the pipeline never holds itself.
     */
    public TransitionEvent(TransitionMetaData md) {
        super(copyOf(md));
    }

    private static TransitionMetaData copyOf(TransitionMetaData md) {
        try {
            TransitionMetaData copy = md.getClass().getDeclaredConstructor().newInstance();
            copy.setIData(md.getIData());
            return copy;
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A transition of instance pid from step sourceStepId (its type id) to step targetStepId.
     */
    public TransitionEvent(String pid, ModelIdentifier modelIdentifier, String sourceStepId, String targetStepId,
            IData pipe, boolean deadPath, boolean inputExec) {
        super(new TransitionMetaData());
        TransitionMetaData md = (TransitionMetaData) metaData;
        md.setTypeId(sourceStepId);
        md.setInstanceId(pid);
        md.setStepId(targetStepId);
        md.setPipe(pipe);
        md.setDeadPath(deadPath);
        if (modelIdentifier != null) {
            setModelId(modelIdentifier.getModelId());
            setModelVersion(modelIdentifier.getModelVersion());
        }
        this.inputExec = inputExec;
    }

    public IData getPipe() {
        return ((TransitionMetaData) metaData).getPipe();
    }

    public void setPipe(IData pipe) {
        ((TransitionMetaData) metaData).setPipe(pipe);
    }

    public String getSourceServerId() {
        return sourceServerId;
    }

    public void setSourceServerId(String sourceServerId) {
        this.sourceServerId = sourceServerId;
    }

    public boolean isInputExec() {
        return inputExec;
    }

    @Override
    public int getSubprocessIndex() {
        return subprocessIndex;
    }

    /**
     * The iteration held by SubprocessTransitionMetaData, or -1 for any other metadata.
     */
    @Override
    public int getSubprocessStepIter() {
        if (metaData instanceof SubprocessTransitionMetaData)
            return ((SubprocessTransitionMetaData) metaData).getSubprocessStepIter();
        return -1;
    }

    @Override
    public String getSubprocessModelId() {
        return subprocessModelId;
    }

    @Override
    protected IData getData() {
        return getPipe();
    }

    @Override
    public IData getIData() {
        IData data = super.getIData();
        IDataCursor cur = data.getCursor();
        IDataUtil.put(cur, "sourceServerId", sourceServerId);
        IDataUtil.put(cur, "inputExec", Boolean.valueOf(inputExec));
        IDataUtil.put(cur, "subprocessIndex", Integer.valueOf(subprocessIndex));
        IDataUtil.put(cur, "subprocessModelId", subprocessModelId);
        cur.destroy();
        return data;
    }

    @Override
    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor cur = data.getCursor();
        if (cur.first("sourceServerId"))
            sourceServerId = (String) cur.getValue();
        if (cur.first("inputExec"))
            inputExec = IDataUtil.getBoolean(cur, "inputExec");
        subprocessIndex = IDataUtil.getInt(cur, "subprocessIndex", subprocessIndex);
        if (cur.first("subprocessModelId"))
            subprocessModelId = (String) cur.getValue();
        cur.destroy();
    }
}
