package com.wm.app.prt.model;

/**
 * A step done by a person through the task engine. Its "PRETDE_" step creates the task and its
 * "POSTTDE_" step resumes the process once the task is completed; storage marks it running through
 * a step lock even outside a cluster.
 */
public class UserTask extends BaseStep {

    public UserTask() {
    }
}
