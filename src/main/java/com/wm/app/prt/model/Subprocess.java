package com.wm.app.prt.model;

/**
 * A step that runs a subprocess, an instance of its own whose cached state is cleaned up when it ends.
 */
public class Subprocess extends BaseStep {

    public Subprocess() {
    }
}
