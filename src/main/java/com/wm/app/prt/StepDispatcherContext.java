package com.wm.app.prt;

import com.wm.app.prt.event.Event;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.StepState;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;

import java.util.List;

/**
 * What one run of a step works with: the instance (pid, a combined id), the step and its
 * fragment, the model's quality of service, the instance's stack, the step iteration the run
 * consumed, and whether the instance runs in the debugger. The pid may be switched for a moment
 * (setPid) when an inline subprocess sends its return transition into its parent instance.
 */
public class StepDispatcherContext {

	private String pid;
	private final String sid;
	private final BaseStep stepDef;
	private final PRTFragmentDef frag;
	private final QualityOfService qos;
	private final ProcessData stack;
	private final int stepIter;
	private final boolean debug;
	private final boolean inputExec;
	private boolean instanceCompleted;

	public StepDispatcherContext(String pid, BaseStep stepDef, PRTFragmentDef frag, QualityOfService qos,
			ProcessData stack, int stepIter, boolean inputExec) {
		this.pid = pid;
		this.sid = stepDef.getStepId();
		this.stepDef = stepDef;
		this.frag = frag;
		this.qos = qos;
		this.stack = stack;
		this.stepIter = stepIter;
		this.debug = stack != null && stack.isDebug();
		this.inputExec = inputExec;
	}

	/**
	 * The pipeline step sid would run with now: the data of the events at the head of its queue
	 * (which stay queued) with ProcessData for the given step state's iteration. A timeout that
	 * fires while the step waits sends this pipeline on.
	 */
	public static IData getPipe(String pid, String sid, QualityOfService qos, StepState stepState, PRTFragmentDef frag)
			throws ProcessException {
		BaseStep stepDef = frag.getStep(sid);
		boolean volatileQueue = (stepDef != null) ? qos.optimizeVolatileTracking(stepDef) : qos.isVolatileTracking();
		List<Event> events = Storage.getStepEventData(pid, sid, null, null, volatileQueue);
		StepPipeline sp = new StepPipeline();
		for (Event evt : events) {
			sp.addEventData(evt);
		}
		int stepIter = (stepState != null) ? stepState.getTryCount() : 1;
		int loopIter = (stepState != null) ? stepState.getLoopCounter() : 0;
		sp.setProcessData(pid, sid, stepIter, loopIter, frag);
		sp.setLastEvents(events);
		return sp.getPipe();
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getSid() {
		return sid;
	}

	public BaseStep getStepDef() {
		return stepDef;
	}

	public PRTFragmentDef getFrag() {
		return frag;
	}

	public ModelIdentifier getModelIdentifier() {
		return frag.getModelIdentifier();
	}

	public QualityOfService getQos() {
		return qos;
	}

	public ProcessData getStack() {
		return stack;
	}

	public int getStepIter() {
		return stepIter;
	}

	public boolean isDebug() {
		return debug;
	}

	/** Whether the step runs its input mapping (a restart may ask it not to). */
	public boolean isInputExec() {
		return inputExec;
	}

	/** Set when the run's track count update completed the instance. */
	public void setInstanceCompleted(boolean instanceCompleted) {
		this.instanceCompleted = instanceCompleted;
	}

	public boolean isInstanceCompleted() {
		return instanceCompleted;
	}
}
