// Stand-in for the analytics API: the receiver of process and step events.
package com.webmethods.common.mapi;

import com.wm.optimize.webservicedca.InvalidProcessEvent;

public interface IProcessDataCollector {
    void pushProcessControlOperation(ProcessControlOperation operation) throws InvalidProcessEvent;

    void pushStepControlOperation(StepControlOperation operation) throws InvalidProcessEvent;

    void pushExecutionError(ExecutionError error) throws InvalidProcessEvent;
}
