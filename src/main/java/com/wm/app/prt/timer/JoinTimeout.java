/*
 * Sets up and fires timeouts for join steps. createJoinTimer stores a TimerEntry for a relative
 * timeout, or reuses the stored one for the same step iteration, and passes it to start, which
 * schedules it for its expiry date. When the timer fires, pop confirms the entry is still in
 * storage, may park the step in the debugger, and otherwise calls the inherited
 * invokeHandleTimeout with "joinTimeout". handle runs while the step is locked. It removes the
 * entry, increments the try count, and then moves the pipeline along a timeout transition, a
 * boundary error event or an error transition, or fails the instance.
 */
package com.wm.app.prt.timer;

import com.wm.app.prt.BoundaryEventHandler;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ExceptionTransition;
import com.wm.app.prt.InstanceManager;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.StepDispatcherAgent;
import com.wm.app.prt.StepDispatcherContext;
import com.wm.app.prt.StepPipeline;
import com.wm.app.prt.audit.AuditStep;
import com.wm.app.prt.debugger.DebugController;
import com.wm.app.prt.debugger.DebugStepContext;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryErrorEvent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.storage.StepState;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.util.ArrayUtils;

import java.util.Date;

public class JoinTimeout extends Timeout {
	
	/**
	 * Step whose join timeout this timer covers; together with processId and stepIter it
	 * identifies the stored timer entry.
	 */
	private final String stepId;
	
	/**
	 * Step iteration the timer entry was created for, so that a later iteration's entry is not
	 * mistaken for this one.
	 */
	private final Integer stepIter;
	
	private final Date expires;

	public JoinTimeout(String processId, ModelIdentifier modelIdentifier,
			String stepId, Integer stepIter, Date expires) {
		super(processId, modelIdentifier);
		this.stepId = stepId;
		this.stepIter = stepIter;
		this.expires = expires;
	}

	/**
	 * Rebuilds a timeout from a stored entry, copying its process, model, step, iteration and
	 * expiry.
	 */
	public JoinTimeout(TimerEntry entry) {
		this(entry.getProcessId(), entry.getModelIdentifier(), entry.getStepId(), 
				entry.getStepIter(), entry.getExpires());
	}
	
	public String toString() {
		return super.toString() + ",Type=Join, SID=" + this.stepId 
			+ ",ITER=" + this.stepIter + ",Expires=" + this.expires;
	}
	
	public Date getExpires() {
		return this.expires;
	}
	
	/**
	 * Synchronized on the class, so concurrent starts log and schedule one at a time.
	 */
	public static synchronized void start(TimerEntry entry) {
		ModelIdentifier mid = entry.getModelIdentifier();
    	String pid = entry.getProcessId();
    	String sid = entry.getStepId();
    	MessageLogger.logExecution(mid, pid, 5, 
    			124, pid, sid, entry.getExpires().toString());
    	schedule(entry.getExpires());
	}

	public synchronized void pop() {
    	MessageLogger.logExecution(this.modelIdentifier, this.processId,
			5, 1303, this.processId, this.stepId);
		try {
			// If the stored entry is gone, the timeout is dropped without logging or handling.
			if (!Storage.hasTimerEntry(this.processId, 
			        this.stepId, this.stepIter,
			        Storage.getModelQoS(this.modelIdentifier).isVolatileTracking(),
			        JOIN_TIMEOUT_TYPE)) {
				return;
			}
		} catch (ProcessException e) {
			// A storage failure is only logged, and processing continues as though the entry
			// existed.
			MessageLogger.exceptionExecutionStep(this.processId, this.stepId, 
			        this.stepIter,
			        122, e, 
			        new Object[] {this.processId, this.stepId});
		}
			
		try {
    		if (Storage.isDebug(this.processId,this.modelIdentifier)) {
    			// The loop iteration is fixed at "0" here and in storeContextForDebug, so the
    			// breakpoint check and the stored context refer to the same iteration.
    			if (DebugController.getInstance().shouldInterrupt(this.processId, this.stepId, "0", String.valueOf(this.stepIter),false)) {
    		    	storeContextForDebug();
    				// On interrupt, the timeout is not handled now; the stored debug context
    				// carries it instead.
    				return;
    			}
    		}
    	} catch (Exception e) {
    		// Debugger errors are logged and the timeout is still handled.
    		MessageLogger.exceptionDebugger(5004,
    			e, this.processId, this.stepId);
    	}
		invokeHandleTimeout(this.processId,this.stepId,null, this.modelIdentifier,"joinTimeout",null);
	}

	/**
	 * Marks this step as eligible in the debugger so the join timeout can be resumed from there.
	 */
	private void storeContextForDebug() {

		DebugStepContext dctx = new DebugStepContext();
		dctx.setProcessId(this.processId);
		dctx.setModelId(this.modelIdentifier.getModelId());
		dctx.setModelVersion(this.modelIdentifier.getModelVersion());
		dctx.setTargetStepId(this.stepId);
		dctx.setUseOptVolTracking(true);
		dctx.setInputExec(true);
		dctx.setEvent(null);
		dctx.setLoopIteration("0");
		dctx.setStepIteration(String.valueOf(this.stepIter));
		// Uses the same "joinTimeout" type that pop passes to invokeHandleTimeout.
		dctx.setTimeoutType("joinTimeout");
		DebugController.getInstance().markEligibleStep(this.processId, this.stepId, dctx,"0",String.valueOf(this.stepIter));			
	}
	
	public synchronized String render() {
		return toString();
	}
	
    public static void handle(ModelIdentifier modelIdentifier, String pid, String sid)
    	throws ProcessException {
    	MessageLogger.logExecution(modelIdentifier, pid,
    		5, 431, pid, sid);

    	IData pipe;

		QualityOfService qos =
			Storage.getModelQoS(modelIdentifier);
		boolean volatileTracking = qos.isVolatileTracking();
		ProcessData stack = Storage.getProcessStack(pid, volatileTracking);
		boolean isDebug = stack.isDebug();
		// The lock is taken before the try block, and the finally block releases it on every path,
		// including the early returns.
		Storage.setStepLocked(pid, sid);
		try {
		    StepState stepState = Storage.getStepState(pid, sid, volatileTracking);
			Integer tryCount = stepState.getTryCount();
			
			// Look for a timer entry for the current try count; otherwise fall back
			// to the step iteration stored in the timer entry, if any
			boolean hasTimerEntry = Storage.hasTimerEntry(pid, sid, 
					tryCount, volatileTracking, JOIN_TIMEOUT_TYPE);
			// Fallback when no entry matches the current try count: take the iteration stored with
			// the step's join entry. Example: tryCount is 2 and the entry was stored for iteration
			// 1, so tryCount becomes 1 and the entry counts as found. A value of -1 means no entry
			// exists.
			if (!hasTimerEntry) {
				Integer stepItr = Storage.getStepItrTimerEntry(pid, sid, 
						volatileTracking, JOIN_TIMEOUT_TYPE);
				if (stepItr.intValue() == -1) 
					hasTimerEntry = false;
				else {
					if (tryCount != stepItr) {
						tryCount = stepItr;
						hasTimerEntry = true;
					}
				}
			}
			
			if(!hasTimerEntry)
				return;
			
			PRTFragmentDef frag =
			    ModelIndexer.getFragmentForStep(modelIdentifier, sid);
			BaseStep stepDef = frag.getStep(sid);
			String logsid = stepDef.getLogSid();
			// Expiry is audited with the resolved tryCount, which may be the fallback iteration.
			AuditStep.logStepExpire(qos, modelIdentifier, pid, logsid, tryCount, true, stepDef.getIsStart());
			
	    	// In debug mode, two status records are written: one with a start time and code 1, one
	    	// with an end time and code 64. If reading a counter throws, the loop counter defaults
	    	// to "0" and the step counter to "1".
	    	if (isDebug) {
	    		String loopCounter = "0";
	    		try {
	    			loopCounter=String.valueOf(stepState.getLoopCounter());
	    		} catch (Exception e) {
	    			loopCounter="0";
	    		}
	    		String stepCounter = "1";
	    		try {
	    			stepCounter=String.valueOf(stepState.getTryCount());
	    		} catch (Exception e) {
	    			stepCounter="1";
	    		}
    			DebugController.getInstance().logStepStatus(pid, sid, loopCounter,
    					stepCounter, false, new Date().getTime(), 0l, 1);			
    			DebugController.getInstance().logStepStatus(pid, sid, loopCounter,
    					stepCounter, false, 0L, new Date().getTime(), 64);
	    	}
	    	// The incremented try count is saved, but the entry is removed under the resolved
	    	// tryCount, so the removed entry is the one that was found above.
	    	stepState.setTryCount(stepState.getTryCount() + 1);
	    	Storage.saveStepState(stepState, volatileTracking);
	    	// tryCount matches the timer entry's step iteration
	        Storage.removeTimerEntry(pid, sid, tryCount, qos.isVolatileTracking(), JOIN_TIMEOUT_TYPE);

	    	boolean takeTimeoutTransition = false;
	    	boolean takeStepErrorTransition = false;
	        boolean logtrans = true;
	    	pipe = StepDispatcherContext.getPipe(pid, logsid, qos,
	    		stepState, frag);
			String pipeSid = sid;
	    	// Adds "JoinTimeout" exception details to the pipe before a transition is chosen.
	    	pipe = ExceptionTransition.addExceptionInfoToPipe(pipe,
	    			"JoinTimeout", logsid, tryCount, null);
	    	
	    	// A timeout transition is tried first. Without one, a boundary error event is tried,
	    	// then the step's highest-priority error transition.
	    	PRTTransitionOutputDef transOutputDef = stepDef.getStepOrProcTimeoutTrans();
	    	
	    	if (transOutputDef == null) {

	    	    BoundaryErrorEvent boundaryEvent =
	    	        BoundaryEventHandler.getBoundaryErrorEvent(stepDef);
	    	    // The boundary event path returns right after handling, so the dequeue, transition
	    	    // log, sendTx and dead-path steps below do not run for it.
	    	    if (boundaryEvent != null) {

		        	//if cancelActivity is true for the event, dequeue any queued events
		        	if (boundaryEvent.isCancelActivity()) {
	          			 Storage.dequeueStepEvents(pid, sid, qos.isVolatileTracking());
		        	}

                    String boundaryEventPid = BoundaryEventHandler.getBoundaryPid(
                            sid, pid, boundaryEvent, stack, frag);

                    // The step definition is passed only when the step lies inside a container.
                    BaseStep containedStepDef = (stepDef.getContainerId() != null) ? stepDef : null;
                    BoundaryEventHandler.handleTransitions(frag, boundaryEventPid,
                            containedStepDef, boundaryEvent, pipe, qos, isDebug);
                    return;
	    	    }
	    	    else {

		    		transOutputDef = stepDef.getErrorTransitionPrioritized();
		    		// With no error transition either, the failure is logged and the instance
		    		// fails, with escalation set by the fragment.
		    		if (transOutputDef == null) {
		    			MessageLogger.exceptionExecutionStep(pid, sid, tryCount, 
		    					1312,
		    					new ProcessException(PRTExceptionConstants.EXC_PT_JOINTIMEOUT,
		    						ArrayUtils.ary(
		    								modelIdentifier.getModelId(),
		    							    pid, sid)),
		    							new Object[] {pid, sid});
		    			InstanceManager.requestFail(pid,
		    					modelIdentifier, frag.escalateUnhandledFailures(), pipe);
		    			return;
		    		}
		    		 if (transOutputDef.type == 2) { 
		    			takeStepErrorTransition = true;
		    		}
		    		if (transOutputDef.type == 1
		    				|| transOutputDef.type == 4) {
		    		   // For these types, the log uses the container's id instead of the step's.
		    		   logsid = stepDef.getContainerId();
		    		   takeStepErrorTransition = true;
		    		}
		    		if (transOutputDef.type == 3) {
	    			  StepPipeline errorTrackPipe = new StepPipeline(pipe);
	    			  errorTrackPipe.markProcessWideErrorTrack();
	    			  // Type 3 marks the pipe for the process-wide error track and turns off
	    			  // transition logging.
	    			  logtrans = false;
		    		}
	    	    }
            }
	    	else if (stepDef.getTimeoutTransition() != null) {
	    		// The dead-path flag is set only when a dedicated timeout transition exists, even
	    		// if the transition chosen above is a process timeout.
	    		takeTimeoutTransition = true; 
	    	}
	    	Storage.dequeueStepEvents(pid,sid,qos.isVolatileTracking());
	    	if (logtrans) 
	    		TimeoutUtils.handleLogTransition(modelIdentifier, pid, qos, tryCount, logsid, transOutputDef); 
	    	  	
	    	// Type 1 moves the send to the container's start step and rebuilds the pipe and
	    	// exception details from that step's state and try count.
	    	if (transOutputDef.type == 1) {
        		stepDef = stepDef.getContainerStartStep();
				pipeSid = stepDef.getStepId();
	    		stepState = Storage.getStepState(pid, pipeSid, volatileTracking);
    	    	pipe = StepDispatcherContext.getPipe(pid, pipeSid, qos,
	    		        stepState, frag);
    	    	pipe = ExceptionTransition.addExceptionInfoToPipe(pipe,
    	    			"JoinTimeout", logsid, stepState.getTryCount(), null);
	    	}

	    	// Sends from pipeSid, which is the timed-out step or, for type 1, the container start
	    	// step, to the chosen transition's target.
	    	EventPublish.sendTx(pid, modelIdentifier, frag, pipeSid,
				frag.fragmentId, transOutputDef.targetStepId,
				transOutputDef.destination, pipe,
				qos.isVolatileTransitions(), true, tryCount);
	    	
	    	// The flags pick how the dead path is handled: as a timeout, as a step error, or as
	    	// neither.
	    	if (takeTimeoutTransition) 
    			StepDispatcherAgent.handleDeadPath(false, true, false, false, null, 
    				pid, stepDef, qos, isDebug);
	    	else if (takeStepErrorTransition) 
    			StepDispatcherAgent.handleDeadPath(true, false, false, false, null, 
    	    				pid, stepDef, qos, isDebug);
	    	else
	    	   StepDispatcherAgent.handleDeadPath(false, false, false, false, null, 
    				pid, stepDef, qos, isDebug);    
		}
		finally {
			Storage.setStepUnlocked(pid, sid);
		}
    }
    
    
    
    /**
     * Create a timer for this join step - adds a timer table entry if none
     * exists yet and starts the timer.
     * 
     * @throws ProcessException
     */
    
    public static void createJoinTimer(String pid, PRTFragmentDef frag, BaseStep stepDef, Integer stepIter, IData pipe, QualityOfService qos) throws ProcessException {

    	ModelIdentifier modelIdentifier = frag.getModelIdentifier();
    	String sid = stepDef.getStepId();
    	String timerType = stepDef.getTimeoutType();
    	if (timerType != null) {
    		// Only relative timers are scheduled; absolute ones are only logged.
    		if (timerType.equals("relative")) { //only "relative" timers are scheduled
    			MessageLogger.logExecution(modelIdentifier, pid,
    					5, 448, pid, sid);
    			// An existing entry for this step iteration is reused, so repeated calls never
    			// store a second entry.
    			TimerEntry timerEntry =
    			    		Storage.getTimerEntry(pid, sid, stepIter, qos.isVolatileTracking(), JOIN_TIMEOUT_TYPE);
    				if (timerEntry == null) {
    				    Date expires =
    				    	TimeoutUtils.computeJoinExpiration(pipe, stepDef);
    				    // If no expiry can be computed from the pipe and step, the step gets no
    				    // timer and only a log line.
    				    if (expires == null) {
    				        MessageLogger.logExecution(modelIdentifier, pid,
    				                5, 1300, pid, sid);
    				        return;
    				    }
        				timerEntry =
	    				new TimerEntry(pid, sid, stepIter, modelIdentifier, 
	    						expires, JOIN_TIMEOUT_TYPE);
    				 // The entry is stored before the timer starts, so the check in pop can find
    				 // it when the timer fires.
    				 Storage.setTimerEntry(timerEntry, qos.isVolatileTracking());
    			}
    			JoinTimeout.start(timerEntry);
    		}
    		else if (timerType.equals("absolute")) {
    		    MessageLogger.logExecution(modelIdentifier, pid, 5,
				451, pid, sid);
    		}
    	}
    	else {
    	    // A step with no timeout type is logged and gets no timer.
    	    MessageLogger.logExecution(modelIdentifier, pid, 5,
			148, pid, sid);
    	}
    }
    
}
