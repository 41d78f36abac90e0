package com.wm.app.prt.timer;

import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ExceptionTransition;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.StepPipeline;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.storage.Storage;
import com.wm.data.IData;

import java.util.Date;

/**
 * The timer of a whole instance. A fragment with a processTimeout transition and a
 * processTimeoutDuration gets, when an instance starts, a timer entry of type
 * Timeout.PROCESS_TIMEOUT_TYPE without a step; InstanceManager removes it when the instance ends.
 * When it expires the timer thread runs wm.prt.dispatch:dispatchStep with TimeoutType
 * "processTimeout", which calls handle: the process timeout transition is sent, as a path of its
 * own, from the step "PROC_TIMEOUT"; the steps already running go on.
 */
public final class ProcessTimeout {

	/** The source step ID of the process timeout transition. */
	public static final String SOURCE_STEP = "PROC_TIMEOUT";

	/** Message: the process timed out. */
	private static final int MSG_TIMED_OUT = 308;

	private ProcessTimeout() {
	}

	/**
	 * Stores and schedules the process timer of a new instance. Without a duration, or with one
	 * that cannot be read, no timer is set (the error is logged).
	 */
	public static void createProcessTimer(String pid, PRTFragmentDef frag, QualityOfService qos) {
		if (!frag.hasProcessTimeout()) {
			return;
		}
		try {
			Date expires = TimeoutUtils.computeExpiration(frag.getProcessTimeoutDuration(), null, new Date());
			if (expires == null) {
				return;
			}
			TimerEntry entry = new TimerEntry(pid, null, null, frag.getModelIdentifier(), expires, Timeout.PROCESS_TIMEOUT_TYPE);
			Storage.setTimerEntry(entry, qos.isVolatileTracking());
			Timeout.schedule(expires);
		}
		catch (ProcessException e) {
			MessageLogger.exceptionExecution(pid, 2, e, e.getMessage());
		}
	}

	/**
	 * Takes the process timeout transition of instance pid, if the instance still runs. The
	 * transition is a new path of the instance, so it adds one to the track count.
	 */
	public static void handle(ModelIdentifier modelIdentifier, String pid) throws ProcessException {
		PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
		if (frag == null || frag.getProcessTimeout() == null) {
			return;
		}
		QualityOfService qos = Storage.getModelQoS(modelIdentifier);
		ProcessStatus status = Storage.getStatus(pid, false, qos.isVolatileTracking());
		if (status == null || !status.isRunning(frag.isFailedNotEscalatedConsideredRunning())) {
			return;
		}
		MessageLogger.logExecution(modelIdentifier, pid, 3, MSG_TIMED_OUT, pid);

		PRTTransitionOutputDef trans = frag.getProcessTimeout();
		StepPipeline sp = new StepPipeline();
		sp.setProcessData(pid, SOURCE_STEP, -1, -1, frag);
		IData pipe = ExceptionTransition.addExceptionInfoToPipe(sp.getPipe(), "ProcessTimeout", null, 0, null);
		TimeoutUtils.handleLogTransition(modelIdentifier, pid, qos, null, SOURCE_STEP, trans);
		EventPublish.sendTx(pid, modelIdentifier, frag, SOURCE_STEP, frag.fragmentId, trans.targetStepId,
				trans.destination, pipe, qos.isVolatileTransitions(), false, null);
	}
}
