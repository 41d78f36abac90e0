package com.wm.app.prt.model;

/**
 * An end step that terminates the whole instance when it is reached.
 */
public class EndTerminateEvent extends BaseStep {

    public EndTerminateEvent() {
    }
}
