package com.wm.app.prt;

import com.wm.app.prt.audit.AuditStep;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryErrorEvent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.storage.StepState;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;

import java.util.List;

/**
 * Boundary error events: a BoundaryErrorEvent step attached to another step (attachedToStepId)
 * catches that step's failures and join timeouts. One attached to a Subprocess step also catches
 * those of the steps its inline subprocess holds; it then runs in the parent instance.
 */
public final class BoundaryEventHandler {

	private BoundaryEventHandler() {
	}

	/**
	 * The boundary error event attached to the step, else the one attached to the step's
	 * container (the inline subprocess holding it); null when there is none.
	 */
	public static BoundaryErrorEvent getBoundaryErrorEvent(BaseStep stepDef) {
		if (stepDef == null || stepDef.getFragment() == null) {
			return null;
		}
		BoundaryErrorEvent found = attachedTo(stepDef.getFragment(), stepDef.getStepId());
		if (found == null && stepDef.getContainerId() != null) {
			found = attachedTo(stepDef.getFragment(), stepDef.getContainerId());
		}
		return found;
	}

	private static BoundaryErrorEvent attachedTo(PRTFragmentDef frag, String sid) {
		for (BaseStep step : frag.getSteps()) {
			if (step instanceof BoundaryErrorEvent && sid.equals(((BoundaryErrorEvent) step).getAttachedToStepId())) {
				return (BoundaryErrorEvent) step;
			}
		}
		return null;
	}

	/**
	 * The instance the boundary event runs in: the instance of the failing step sid, or its
	 * parent when the event is attached to the Subprocess step that started this (inline)
	 * instance.
	 */
	public static String getBoundaryPid(String sid, String pid, BoundaryErrorEvent boundaryEvent, ProcessData stack,
			PRTFragmentDef frag) {
		String attached = boundaryEvent.getAttachedToStepId();
		if (attached == null || attached.equals(sid) || stack == null || stack.getParentInstance() == null) {
			return pid;
		}
		if (stack.getParentStepType() == ProcessData.STEP_TYPE_INLINE_SUBPROCESS && attached.equals(stack.getParentStep())) {
			return stack.getParentInstance();
		}
		return pid;
	}

	/**
	 * Takes the boundary event's transitions in instance boundaryPid with the failing step's
	 * pipeline; each is a new path (one unit of work). containedStepDef is the failing step when
	 * it sits in an inline subprocess. When such an event cancels the activity it is attached to
	 * (a Subprocess step of boundaryPid), the subprocess instances of that step are interrupted,
	 * and the unit of work the waiting Subprocess step held ends.
	 */
	public static void handleTransitions(PRTFragmentDef frag, String boundaryPid, BaseStep containedStepDef,
			BoundaryErrorEvent boundaryEvent, IData pipe, QualityOfService qos, boolean isDebug) throws ProcessException {
		ModelIdentifier modelIdentifier = frag.getModelIdentifier();
		boolean volatileTracking = qos.isVolatileTracking();
		ProcessData stack = Storage.getProcessStack(boundaryPid, volatileTracking);
		int iter;
		Storage.setStepLocked(boundaryPid, boundaryEvent.getStepId());
		try {
			StepState state = Storage.getStepState(boundaryPid, boundaryEvent.getStepId(), volatileTracking);
			iter = state.getTryCount();
			state.setTryCount(iter + 1);
			Storage.saveStepState(state, volatileTracking);
		}
		finally {
			Storage.setStepUnlocked(boundaryPid, boundaryEvent.getStepId());
		}

		StepDispatcherContext ctx = new StepDispatcherContext(boundaryPid, boundaryEvent, frag, qos, stack, iter, true);
		StepDispatcherAgent agent = new StepDispatcherAgent(ctx);
		StepPipeline sp = new StepPipeline(StepPipeline.outgoingCopy(pipe));
		sp.setProcessData(boundaryPid, boundaryEvent.getStepId(), iter, 0, frag);
		IData boundaryPipe = sp.getPipe();

		AuditStep.logStepStart(qos, modelIdentifier, boundaryPid, boundaryEvent.getLogSid(), Integer.valueOf(iter), null,
				boundaryPipe, boundaryEvent.isISStep(), false, null, stack);
		AuditStep.logStepEnd(qos, modelIdentifier, boundaryPid, boundaryEvent.getLogSid(), Integer.valueOf(iter), null,
				boundaryPipe, boundaryEvent.isISStep(), false);

		for (PRTTransitionOutputDef trans : boundaryEvent.getTransitions()) {
			if (trans == null || trans.targetStepId == null) {
				continue;
			}
			boolean direct = qos.isOptimizeLocally() && !isDebug
					&& StepDispatcherAgent.targetFragment(modelIdentifier, trans) != null;
			agent.sendTransition(trans, StepPipeline.outgoingCopy(boundaryPipe), direct, false, boundaryEvent.getStepId(), true);
		}

		String attached = boundaryEvent.getAttachedToStepId();
		if (containedStepDef != null && boundaryEvent.isCancelActivity() && attached != null
				&& attached.equals(containedStepDef.getContainerId())) {
			List<String> children = Storage.getSubprocesses(boundaryPid, attached, volatileTracking);
			for (String child : children) {
				try {
					InstanceManager.markSubprocessInterrupted(child, frag, qos);
				}
				catch (ProcessException e) {
					MessageLogger.exceptionExecution(child, 2, e, e.getMessage());
				}
			}
			BaseStep container = frag.getStep(attached);
			if (container != null) {
				StepDispatcherContext containerCtx = new StepDispatcherContext(boundaryPid, container, frag, qos, stack,
						Math.max(1, Storage.getStepState(boundaryPid, attached, volatileTracking).getTryCount() - 1), true);
				InstanceManager.updateTrack(boundaryPid, new StepDispatcherAgent(containerCtx), -1, volatileTracking, frag,
						qos, boundaryPipe);
			}
		}
	}
}
