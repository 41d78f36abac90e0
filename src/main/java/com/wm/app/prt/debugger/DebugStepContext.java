package com.wm.app.prt.debugger;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * What the debugger needs to run a held step later: the inputs of wm.prt.dispatch:dispatchStep.
 * getIData gives them under that service's input names (ProcessInstanceID, ProcessModelID,
 * ProcessModelVersion, TargetStepID, UseOptimizeVolatileTracking, InputExec, Event,
 * LoopIteration, StepIteration, TimeoutType), so the document can be passed to the service as
 * its pipeline; DebugController stores it in that form.
 */
public class DebugStepContext {

	private String processId;
	private String modelId;
	private String modelVersion;
	private String targetStepId;
	private boolean useOptVolTracking;
	private boolean inputExec;
	/** The event that reached the step, or null when the step runs without one (a timeout). */
	private Object event;
	private String loopIteration;
	private String stepIteration;
	/** The kind of timeout that fired at the step, e.g. "joinTimeout"; null for none. */
	private String timeoutType;

	public DebugStepContext() {
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}

	public void setTargetStepId(String targetStepId) {
		this.targetStepId = targetStepId;
	}

	public void setUseOptVolTracking(boolean useOptVolTracking) {
		this.useOptVolTracking = useOptVolTracking;
	}

	public void setInputExec(boolean inputExec) {
		this.inputExec = inputExec;
	}

	public void setEvent(Object event) {
		this.event = event;
	}

	public void setLoopIteration(String loopIteration) {
		this.loopIteration = loopIteration;
	}

	public void setStepIteration(String stepIteration) {
		this.stepIteration = stepIteration;
	}

	public void setTimeoutType(String timeoutType) {
		this.timeoutType = timeoutType;
	}

	/**
	 * The dispatchStep pipeline for this step. Flags are Booleans; a null event or timeout type
	 * is left out.
	 */
	public IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		IDataUtil.put(cursor, "ProcessInstanceID", processId);
		IDataUtil.put(cursor, "ProcessModelID", modelId);
		IDataUtil.put(cursor, "ProcessModelVersion", modelVersion);
		IDataUtil.put(cursor, "TargetStepID", targetStepId);
		IDataUtil.put(cursor, "UseOptimizeVolatileTracking", Boolean.valueOf(useOptVolTracking));
		IDataUtil.put(cursor, "InputExec", Boolean.valueOf(inputExec));
		if (event != null) {
			IDataUtil.put(cursor, "Event", event);
		}
		IDataUtil.put(cursor, "LoopIteration", loopIteration);
		IDataUtil.put(cursor, "StepIteration", stepIteration);
		if (timeoutType != null) {
			IDataUtil.put(cursor, "TimeoutType", timeoutType);
		}
		cursor.destroy();
		return data;
	}
}
