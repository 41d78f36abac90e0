// Stand-in for the analytics API: a process instance event sent to the collector.
package com.webmethods.common.mapi;

import java.util.Date;

/**
 * Carries one process instance event as plain fields. The setters store values unchecked, and
 * toString writes all eight in declaration order, so an unset field shows as null, or 0 for
 * processIteration.
 */
public class ProcessControlOperation {
    private ProcessControlOperationType operation;
    private ProcessInstanceId processInstanceId;
    private String processInstanceDisplayName;
    private String processExternalId;
    private int processIteration;
    private Date timestamp;
    private ProcessInstanceId parentProcessInstanceId;
    private String parentProcessExternalId;

    public void setOperation(ProcessControlOperationType operation) {
        this.operation = operation;
    }

    public void setProcessInstanceId(ProcessInstanceId processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public void setProcessInstanceDisplayName(String processInstanceDisplayName) {
        this.processInstanceDisplayName = processInstanceDisplayName;
    }

    public void setProcessExternalId(String processExternalId) {
        this.processExternalId = processExternalId;
    }

    public void setProcessIteration(int processIteration) {
        this.processIteration = processIteration;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setParentProcessInstanceId(ProcessInstanceId parentProcessInstanceId) {
        this.parentProcessInstanceId = parentProcessInstanceId;
    }

    public void setParentProcessExternalId(String parentProcessExternalId) {
        this.parentProcessExternalId = parentProcessExternalId;
    }

    @Override
    public String toString() {
        return "ProcessControlOperation[operation=" + operation + ", processInstanceId=" + processInstanceId
                + ", displayName=" + processInstanceDisplayName + ", processExternalId=" + processExternalId
                + ", processIteration=" + processIteration + ", timestamp=" + timestamp
                + ", parentProcessInstanceId=" + parentProcessInstanceId
                + ", parentProcessExternalId=" + parentProcessExternalId + "]";
    }
}
