// Stand-in for the analytics API: what happened to a process step.
package com.webmethods.common.mapi;

public enum StepControlOperationType {
    START, STOP, LOG_BUSINESS_DATA
}
