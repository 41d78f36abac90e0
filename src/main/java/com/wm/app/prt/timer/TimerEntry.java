package com.wm.app.prt.timer;

import com.wm.app.prt.model.ModelIdentifier;
import com.wm.data.IData;

import java.util.Date;

/**
 * A stored timer (a PRTTIMERENTRY row or its in-memory copy): the instance and step it belongs
 * to, when it expires and which kind of timeout it is (one of the Timeout *_TIMEOUT_TYPE
 * codes). A process timer has no step ID. Only step timers carry the step pipeline.
 */
public class TimerEntry {

	private String processId;
	private String stepId;
	private int stepIter;
	private Date expires;
	private int timeoutType;
	private IData pipe;
	private ModelIdentifier modelIdentifier;

	public TimerEntry() {
	}

	public TimerEntry(String processId, String stepId, Integer stepIter,
			ModelIdentifier modelIdentifier, Date expires, Integer timeoutType) {
		this.processId = processId;
		this.stepId = stepId;
		setStepIter(stepIter);
		this.modelIdentifier = modelIdentifier;
		this.expires = expires;
		this.timeoutType = (timeoutType == null) ? 0 : timeoutType.intValue();
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getStepId() {
		return stepId;
	}

	public void setStepId(String stepId) {
		this.stepId = stepId;
	}

	public int getStepIter() {
		return stepIter;
	}

	/** A null iteration is kept as 0, the value a NULL STEPITERATION column reads as. */
	public void setStepIter(Integer stepIter) {
		this.stepIter = (stepIter == null) ? 0 : stepIter.intValue();
	}

	public Date getExpires() {
		return expires;
	}

	public void setExpires(Date expires) {
		this.expires = expires;
	}

	public int getTimeoutType() {
		return timeoutType;
	}

	public void setTimeoutType(int timeoutType) {
		this.timeoutType = timeoutType;
	}

	public IData getPipe() {
		return pipe;
	}

	public void setPipe(IData pipe) {
		this.pipe = pipe;
	}

	public ModelIdentifier getModelIdentifier() {
		return modelIdentifier;
	}

	public void setModelIdentifier(ModelIdentifier modelIdentifier) {
		this.modelIdentifier = modelIdentifier;
	}

	/** One line for the timer status page, for example "PID=p1:1,SID=S2,ITER=1,Type=3,Expires=...". */
	public String toString() {
		return "PID=" + processId + ",SID=" + stepId + ",ITER=" + stepIter
			+ ",Type=" + timeoutType + ",Expires=" + expires
			+ (modelIdentifier != null ? ",Model=" + modelIdentifier : "");
	}
}
