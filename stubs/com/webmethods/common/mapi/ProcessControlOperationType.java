// Stand-in for the analytics API: what happened to a process instance.
package com.webmethods.common.mapi;

public enum ProcessControlOperationType {
    START, STOP, CANCEL, SUSPEND, RESUME
}
