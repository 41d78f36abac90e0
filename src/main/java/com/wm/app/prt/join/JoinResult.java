package com.wm.app.prt.join;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of evaluating a join expression against the events queued for a step.
 * <ul>
 * <li>satisfied or not yet satisfied (the start state): a satisfied join lets the step run now;
 * one that is not yet satisfied waits for more events.</li>
 * <li>matches: the event identifiers the step consumes when the join is satisfied.</li>
 * <li>drops: the event identifiers to discard, e.g. events of the losing branches of an
 * exclusive-or; they are meant for removal whether or not the join is satisfied.</li>
 * <li>state dirty: the evaluation changed the step's join state map, so it must be saved.</li>
 * </ul>
 * An event is never both a match and a drop: a match removes it from the drops, and a drop that
 * is already a match is ignored by the copy methods.
 */
public class JoinResult {
    private boolean satisfied;
    private final List matches = new ArrayList();
    private final List drops = new ArrayList();
    private boolean stateDirty;

    public JoinResult() {
    }

    /** The live list of matched event identifiers. */
    public List getMatches() {
        return matches;
    }

    /** The live list of dropped event identifiers. */
    public List getDrops() {
        return drops;
    }

    public void setSatisfied() {
        satisfied = true;
    }

    public void setNotYetSatisfied() {
        satisfied = false;
    }

    public boolean isSatisfied() {
        return satisfied;
    }

    public boolean isNotYetSatisfied() {
        return !satisfied;
    }

    public void setStateDirty(boolean stateDirty) {
        this.stateDirty = stateDirty;
    }

    public boolean isStateDirty() {
        return stateDirty;
    }

    /**
     * Adds the other result's matches as matches and its drops as drops, and keeps its dirty
     * flag. The satisfied flag is not copied.
     */
    public void copyAll(JoinResult other) {
        for (int i = 0; i < other.matches.size(); i++) {
            addMatch(other.matches.get(i));
        }
        copyDrops(other);
    }

    /**
     * Adds both the matches and the drops of the other result as drops, and keeps its dirty flag.
     */
    public void copyAllAsDrops(JoinResult other) {
        for (int i = 0; i < other.matches.size(); i++) {
            addDrop(other.matches.get(i));
        }
        copyDrops(other);
    }

    /** Adds only the other result's drops, and keeps its dirty flag. */
    void copyDrops(JoinResult other) {
        for (int i = 0; i < other.drops.size(); i++) {
            addDrop(other.drops.get(i));
        }
        if (other.stateDirty) {
            stateDirty = true;
        }
    }

    private void addMatch(Object event) {
        drops.remove(event);
        if (!matches.contains(event)) {
            matches.add(event);
        }
    }

    private void addDrop(Object event) {
        if (!matches.contains(event) && !drops.contains(event)) {
            drops.add(event);
        }
    }

    @Override
    public String toString() {
        return (satisfied ? "satisfied" : "not yet satisfied") + " matches=" + matches + " drops=" + drops
            + (stateDirty ? " (state dirty)" : "");
    }
}
