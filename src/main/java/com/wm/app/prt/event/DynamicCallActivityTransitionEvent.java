package com.wm.app.prt.event;

/**
 * The transition a dynamically called process sends back to the call activity that started it.
 * Its metadata is stored beside the event in the step queue, so the step can read it without
 * decoding the event.
 */
public class DynamicCallActivityTransitionEvent extends TransitionEvent {

    /**
     * For decoding; setIData then supplies the metadata.
     */
    public DynamicCallActivityTransitionEvent() {

    }

    public DynamicCallActivityTransitionEvent(SubprocessTransitionMetaData md, int subprocessIndex, String subprocessModelId) {
        super(md);
        this.subprocessIndex = subprocessIndex;
        this.subprocessModelId = subprocessModelId;
    }
}
