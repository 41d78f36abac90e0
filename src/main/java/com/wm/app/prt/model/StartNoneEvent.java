package com.wm.app.prt.model;

/**
 * A start step without a trigger document: it takes the whole pipeline as its input.
 */
public class StartNoneEvent extends BaseStep {

    public StartNoneEvent() {
    }
}
