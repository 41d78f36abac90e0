package com.wm.app.prt.event;

/**
 * The transition a dynamic subprocess sends back to the step that started it. Its metadata is
 * stored beside the event in the step queue, so the step can read it without decoding the event.
 */
public class DynamicSubprocessTransitionEvent extends TransitionEvent {

    /**
     * For decoding; setIData then supplies the metadata.
     */
    public DynamicSubprocessTransitionEvent() {

    }

    public DynamicSubprocessTransitionEvent(SubprocessTransitionMetaData md, int subprocessIndex, String subprocessModelId) {
        super(md);
        this.subprocessIndex = subprocessIndex;
        this.subprocessModelId = subprocessModelId;
    }
}
