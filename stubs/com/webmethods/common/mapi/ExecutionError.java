// Stand-in for the analytics API: a failed or timed-out step sent to the collector.
package com.webmethods.common.mapi;

import java.util.Date;

/**
 * Holds the fields of one step error. Each setter only stores its argument, with no checks, and
 * toString lists every field, showing null for any never set and 0 for an unset stepIteration.
 */
public class ExecutionError {
    private String type;
    private ProcessInstanceId processInstanceId;
    private String processInstanceDisplayName;
    private String stepName;
    private short stepIteration;
    private Date timestamp;
    private String message;
    private ProcessInstanceId parentProcessInstanceId;

    public void setType(String type) {
        this.type = type;
    }

    public void setProcessInstanceId(ProcessInstanceId processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public void setProcessInstanceDisplayName(String processInstanceDisplayName) {
        this.processInstanceDisplayName = processInstanceDisplayName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public void setStepIteration(short stepIteration) {
        this.stepIteration = stepIteration;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setParentProcessInstanceId(ProcessInstanceId parentProcessInstanceId) {
        this.parentProcessInstanceId = parentProcessInstanceId;
    }

    @Override
    public String toString() {
        return "ExecutionError[type=" + type + ", processInstanceId=" + processInstanceId
                + ", displayName=" + processInstanceDisplayName + ", stepName=" + stepName
                + ", stepIteration=" + stepIteration + ", timestamp=" + timestamp + ", message=" + message
                + ", parentProcessInstanceId=" + parentProcessInstanceId + "]";
    }
}
