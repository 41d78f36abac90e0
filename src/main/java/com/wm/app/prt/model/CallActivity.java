package com.wm.app.prt.model;

/**
 * A step that starts another process model and waits for it to return.
 */
public class CallActivity extends BaseStep {

    public CallActivity() {
    }
}
