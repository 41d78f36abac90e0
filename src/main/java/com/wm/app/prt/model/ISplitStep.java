package com.wm.app.prt.model;

/**
 * Marks a step that runs in two halves: its input mapping before it waits for work done outside
 * the step, its output mapping after. A boundary timer attached to such a step keeps its timer
 * entry across the two halves.
 */
public interface ISplitStep {
}
