// Stand-in for the analytics API: a step event, or business data of a step, sent to the collector.
package com.webmethods.common.mapi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Carries one step event. The setters store values unchecked, and getTimestamp is the only getter.
 * addBusinessData appends each Event in call order to a list that toString prints after the other
 * fields.
 */
public class StepControlOperation {
    private StepControlOperationType operation;
    private ProcessInstanceId processInstanceId;
    private String processInstanceDisplayName;
    private int processIteration;
    private String stepExternalId;
    private int stepIteration;
    private Date timestamp;
    private ProcessInstanceId parentProcessInstanceId;
    private final List<Event> businessData = new ArrayList<>();

    public void setOperation(StepControlOperationType operation) {
        this.operation = operation;
    }

    public void setProcessInstanceId(ProcessInstanceId processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public void setProcessInstanceDisplayName(String processInstanceDisplayName) {
        this.processInstanceDisplayName = processInstanceDisplayName;
    }

    public void setProcessIteration(int processIteration) {
        this.processIteration = processIteration;
    }

    public void setStepExternalId(String stepExternalId) {
        this.stepExternalId = stepExternalId;
    }

    public void setStepIteration(int stepIteration) {
        this.stepIteration = stepIteration;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setParentProcessInstanceId(ProcessInstanceId parentProcessInstanceId) {
        this.parentProcessInstanceId = parentProcessInstanceId;
    }

    public void addBusinessData(Event event) {
        businessData.add(event);
    }

    @Override
    public String toString() {
        return "StepControlOperation[operation=" + operation + ", processInstanceId=" + processInstanceId
                + ", displayName=" + processInstanceDisplayName + ", processIteration=" + processIteration
                + ", stepExternalId=" + stepExternalId + ", stepIteration=" + stepIteration
                + ", timestamp=" + timestamp + ", parentProcessInstanceId=" + parentProcessInstanceId
                + ", businessData=" + businessData + "]";
    }
}
