package com.wm.app.prt.event;

import java.util.Objects;

/**
 * The key of an event in its step's queue: the event type and the subprocess index, step
 * iteration and model id (-1, -1 and null for an event that does not come back from a
 * subprocess). These are the EVENTTYPE, SUBPROCESSINDEX, SUBPROCESSSTEPITER and SUBPROCESSMODELID
 * columns of PRTSTEPQUEUE. Two identifiers are equal when all four parts are.
 */
public class EventIdentifier {

    private final String eventType;
    private final int subprocessIndex;
    private final int subprocessStepIter;
    private final String subprocessModelId;

    public EventIdentifier(String eventType, int subprocessIndex, int subprocessStepIter, String subprocessModelId) {
        this.eventType = eventType;
        this.subprocessIndex = subprocessIndex;
        this.subprocessStepIter = subprocessStepIter;
        this.subprocessModelId = subprocessModelId;
    }

    /**
     * The event type is the type id of the event's metadata, as the metadata gives it (for
     * SubprocessTransitionMetaData, with the step iteration appended).
     */
    public static EventIdentifier createEventIdentifier(Event evt) {
        return new EventIdentifier(evt.getMetaData().getTypeId(), evt.getSubprocessIndex(),
            evt.getSubprocessStepIter(), evt.getSubprocessModelId());
    }

    public String getEventType() {
        return eventType;
    }

    public int getSubprocessIndex() {
        return subprocessIndex;
    }

    public int getSubprocessStepIter() {
        return subprocessStepIter;
    }

    public String getSubprocessModelId() {
        return subprocessModelId;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof EventIdentifier))
            return false;
        EventIdentifier id = (EventIdentifier) other;
        return Objects.equals(eventType, id.eventType) && subprocessIndex == id.subprocessIndex
            && subprocessStepIter == id.subprocessStepIter && Objects.equals(subprocessModelId, id.subprocessModelId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(eventType, subprocessIndex, subprocessStepIter, subprocessModelId);
    }

    /**
     * The event type alone: join expressions find an event by looking for this text in their own
     * string form.
     */
    @Override
    public String toString() {
        return eventType;
    }
}
