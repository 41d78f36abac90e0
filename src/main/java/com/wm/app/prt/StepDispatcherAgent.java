package com.wm.app.prt;

import com.wm.app.b2b.server.Service;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.audit.AuditStep;
import com.wm.app.prt.debugger.DebugController;
import com.wm.app.prt.event.DynamicCallActivityTransitionEvent;
import com.wm.app.prt.event.DynamicSubprocessTransitionEvent;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.SubprocessTransitionMetaData;
import com.wm.app.prt.event.TransitionEvent;
import com.wm.app.prt.log.InstanceLogger;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryErrorEvent;
import com.wm.app.prt.model.BoundaryTimerEvent;
import com.wm.app.prt.model.BusinessRuleTask;
import com.wm.app.prt.model.CallActivity;
import com.wm.app.prt.model.EndTerminateEvent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.model.Subprocess;
import com.wm.app.prt.model.Task;
import com.wm.app.prt.model.UserTask;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.rule.RulesUtil;
import com.wm.app.prt.storage.StepState;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.app.prt.storage.cache.AuditStatus;
import com.wm.app.prt.storage.cache.StepLatchCache;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.timer.TimeoutUtils;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * One run of one step (see StepDispatcher for when a step runs): what the step does by its kind,
 * and where its pipeline goes next.
 * <ul>
 * <li>Task: the input mapping service (unless the run must not run its input), the service
 * (IntegrationServer.invokeWrapper, with the task's retries) and the output mapping service,
 * each with the step pipeline; their outputs are merged into it.</li>
 * <li>BusinessRuleTask: the input mapping service, then the rule set in the rules engine
 * (RulesUtil.invokeRuleSet); the step waits, and is resumed through InstanceManager.restartStep
 * with the rule result as TaskData merged into its pipeline: that run maps the output.</li>
 * <li>CallActivity and Subprocess: a new instance of the called model (or of the inline
 * subprocess) is started (InstanceManager.requestStart) with a copy of the pipeline; a step that
 * waits for it keeps one unit of work of its instance and completes when the return comes (a
 * return of a failure that escalates, or of a cancel, fails the step). A dynamic call activity
 * starts an instance of each process its pipeline's CallActivityModels list names, each under
 * its own subprocess index, and completes when all have returned. The return runs in the
 * iteration the step waits in. A call activity stays running, its step and boundary timers set,
 * until the return; a return after its step timeout was taken goes nowhere. A referenced subprocess
 * whose step requires documents (Subprocess requiredDocs) returns them from the pipeline of
 * the step that ends it; a step of it that takes no transition fails when one is missing.</li>
 * <li>UserTask: the step hands a task to the task engine (queueTask) and waits, keeping one unit of
 * work of its instance; the task's completion calls wm.prt.tde:tdeCallback, which restarts the
 * step's POSTTDE_ step (the step itself when its ID does not start with PRETDE_) with the
 * step's pipeline. A user task step that such a restart runs completes; the step such a restart
 * runs fails when the task engine reports that the task ended otherwise than completed.</li>
 * <li>EndTerminateEvent: the instance is done at once.</li>
 * <li>Any other step passes its pipeline on.</li>
 * </ul>
 * A completed step takes its transitions whose conditions hold (PRTExpressionEval over the
 * pipeline; an "otherwise" transition only when no conditional one does); the other transitions
 * become dead paths. A step that has conditions and takes no transition, or whose condition
 * cannot be evaluated, fails. A failed step takes its boundary error event, else its prioritized error
 * transition, else fails the instance (escalated as the fragment says). A step whose step
 * timeout expired takes its timeout transition, else its error handling; its own late result
 * is dropped.
 * <p>
 * Before the step runs, StepLatchCache.holdAtStepLatch holds it while a test latch is open on
 * it; the step is audited (AuditStep) when it starts, waits, ends or fails, and logged to the
 * instance log.
 * <p>
 * A transition leaves as a TransitionEvent: handed to the target step's dispatcher directly
 * when the model optimizes locally and the target fragment is on this server (and the instance
 * is not being debugged), else published (EventPublish.sendEvent).
 */
public class StepDispatcherAgent {

	/** Message: step started. */
	static final int MSG_STEP_STARTED = 300;
	/** Message: step completed. */
	static final int MSG_STEP_COMPLETED = 301;
	/** Message: a transition is taken. */
	static final int MSG_TRANSITION = 302;
	/** Message: step failed. */
	static final int MSG_STEP_FAILED = 304;
	/** Message: step timed out. */
	static final int MSG_STEP_TIMEOUT = 307;
	/** Message: a dead path is sent. */
	static final int MSG_DEAD_PATH = 309;
	/** Message: a subprocess was started. */
	static final int MSG_SUB_STARTED = 310;
	/** Message: a subprocess returned or ended. */
	static final int MSG_SUB_RETURNED = 311;
	/** Message: the result of a step is dropped (its timeout was taken, or its instance ended). */
	static final int MSG_LATE_RESULT = 314;

	/** Key of the pipeline a waiting step keeps in its join state (binary encoded). */
	private static final String WAITING_PIPE = "__prt_waiting_pipe";

	/** Key of the number of returns a step that called several processes still waits for, in its join state. */
	private static final String WAITING_RETURNS = "__prt_waiting_returns";

	/** Key that marks, in its join state, a step that failed while called processes had still to return. */
	private static final String WAITING_FAILED = "__prt_waiting_failed";

	/** Document list of the processes a dynamic call activity calls. */
	public static final String CALL_ACTIVITY_MODELS = "CallActivityModels";

	/** Document a subprocess or called process returns its outcome in. */
	public static final String SUBPROCESS_RESULT = "SubprocessResult";

	/** The run's context; InstanceManager reads the step and switches the pid through it. */
	public StepDispatcherContext ctx;

	/** True when the run's pipeline is on the process-wide error track. */
	private boolean errorTrack;

	/** True when the run set a step timer. */
	private boolean stepTimerSet;

	/** True when the run is the restart of a completed task (InstanceManager.restartStep marks it). */
	private boolean taskCompleted;

	/** The pipeline, with the rule result as TaskData, that resumes a business rule task after the run. */
	private IData ruleResult;

	private enum Outcome { COMPLETE, WAIT }

	public StepDispatcherAgent(StepDispatcherContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * True when the step runs on the process-wide error track: its instance, failed without
	 * escalation, is then not marked done when the track ends.
	 */
	public boolean isProcessWideErrorTrack() {
		return errorTrack;
	}

	/**
	 * Runs the step with the events it consumed. A run whose events are all dead paths does not
	 * run the step; it passes the dead paths on.
	 */
	void execute(List<Event> events, boolean deadOnly) throws ProcessException {
		BaseStep sdef = ctx.getStepDef();
		int consumed = 0;
		Event returnEvt = null;
		for (Event evt : events) {
			consumed += StepDispatcher.countOf(evt);
			if (evt.getMetaData() instanceof SubprocessTransitionMetaData) {
				returnEvt = evt;
			}
			if (evt instanceof TransitionEvent
					&& "_PRT_PRIVATE_PIPELINE_".equals(((TransitionEvent) evt).getSourceServerId())) {
				taskCompleted = true;
			}
		}
		try {
			if (deadOnly) {
				Set<String> visited = new HashSet<String>();
				for (Event evt : events) {
					for (String sid : StepPipeline.getDeadPathVisited(Event.getEventData(evt))) {
						visited.add(sid);
					}
				}
				handleDeadPath(false, false, false, true, visited, ctx.getPid(), sdef, ctx.getQos(), ctx.isDebug());
				finish(-consumed, null);
				return;
			}

			boolean isReturn = returnEvt != null && waitsForReturn(sdef);
			if (isReturn && !lastReturn(events)) {
				// the step waits on for the other processes it called
				finish(-consumed, null);
				return;
			}
			StepPipeline sp = new StepPipeline(isReturn ? takeWaitingPipe() : null);
			for (Event evt : events) {
				sp.addEventData(evt);
			}
			sp.setProcessData(ctx.getPid(), ctx.getSid(), ctx.getStepIter(), 0, ctx.getFrag());
			sp.setLastEvents(events);
			IData pipe = sp.getPipe();
			errorTrack = StepPipeline.isProcessWideErrorTrack(pipe);

			if (isReturn) {
				completeReturn(pipe, consumed);
			}
			else {
				runStep(pipe, consumed);
			}
		}
		finally {
			afterRun();
		}
	}

	/** Runs the step by its kind and takes the path its outcome leads to. */
	private void runStep(IData pipe, int consumed) throws ProcessException {
		BaseStep sdef = ctx.getStepDef();
		String pid = ctx.getPid();

		Outcome outcome = null;
		List<PRTTransitionOutputDef> taken = null;
		IData requiredDocs = null;
		Exception failure = null;
		try {
			beginStep(pipe);
			if (taskCompleted && !(sdef instanceof BusinessRuleTask)) {
				checkTaskResult(pipe);
			}
			if (sdef instanceof EndTerminateEvent) {
				endStep(pipe);
				terminate(pipe);
				return;
			}
			if (sdef instanceof BusinessRuleTask && !taskCompleted) {
				outcome = runRuleSet((BusinessRuleTask) sdef, pipe);
			}
			else if (sdef instanceof Task) {
				runTask((Task) sdef, pipe);
				outcome = Outcome.COMPLETE;
			}
			else if (sdef instanceof CallActivity) {
				outcome = startCalledProcess((CallActivity) sdef, pipe);
			}
			else if (sdef instanceof Subprocess) {
				outcome = startSubprocess((Subprocess) sdef, pipe);
			}
			else if (sdef instanceof UserTask && !taskCompleted) {
				outcome = queueTask(pipe);
			}
			else {
				outcome = Outcome.COMPLETE;
			}
			if (outcome == Outcome.COMPLETE) {
				taken = chooseTransitions(pipe);
				requiredDocs = requiredDocs(taken, pipe);
			}
		}
		catch (Exception e) {
			failure = e;
		}
		finally {
			if (!waitsForCall(outcome)) {
				Storage.setActivityFinished(pid, sdef, true);
			}
		}

		if (!waitsForCall(outcome) && !endTimers()) {
			// the step timeout expired first and its handling took over
			MessageLogger.logExecution(ctx.getModelIdentifier(), pid, 3, MSG_LATE_RESULT, pid, ctx.getSid());
			finish(-consumed, null);
			return;
		}
		if (instanceEnded()) {
			// an end step terminated the instance, or it was cancelled, while the step ran
			MessageLogger.logExecution(ctx.getModelIdentifier(), pid, 3, MSG_LATE_RESULT, pid, ctx.getSid());
			return;
		}
		if (failure != null) {
			handleFailure(failure, pipe, consumed);
		}
		else if (outcome == Outcome.WAIT) {
			AuditStep.logStepWait(ctx.getQos(), ctx.getModelIdentifier(), pid, sdef.getLogSid(),
					Integer.valueOf(ctx.getStepIter()), sdef.isISStep(), sdef.getIsStart(), pipe);
			finish(1 - consumed, pipe);
			if (ruleResult != null) {
				InstanceManager.restartStep(pid, ctx.getModelIdentifier(), ctx.getSid(), ctx.getFrag(), false, ctx.getQos(),
						ruleResult, false);
			}
		}
		else {
			endStep(pipe);
			returnRequiredDocs(requiredDocs, sendTransitions(taken, pipe, consumed));
		}
	}

	/**
	 * The return of the subprocess or called process the step waited for: its pipeline (the
	 * step's own, with the returned data merged in) goes on, or the step fails.
	 */
	private void completeReturn(IData pipe, int consumed) throws ProcessException {
		IDataCursor cur = pipe.getCursor();
		IData result = IDataUtil.getIData(cur, SUBPROCESS_RESULT);
		cur.destroy();
		int status = AuditStatus.ENDED;
		boolean escalate = true;
		IData errorData = null;
		String childPid = null;
		if (result != null) {
			IDataCursor rc = result.getCursor();
			status = IDataUtil.getInt(rc, "Status", AuditStatus.ENDED);
			escalate = !rc.first("EscalateFailure") || IDataUtil.getBoolean(rc, "EscalateFailure");
			errorData = IDataUtil.getIData(rc, "ErrorData");
			childPid = IDataUtil.getString(rc, "ChildInstanceID");
			rc.destroy();
		}
		MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, MSG_SUB_RETURNED, ctx.getPid(),
				ctx.getSid(), childPid, String.valueOf(status));

		if (status == AuditStatus.FAILED && !escalate) {
			// the subprocess may still be resumed; the step goes on waiting
			saveWaitingPipe(pipe);
			finish(1 - consumed, pipe);
			return;
		}
		if (!endWait()) {
			MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 3, MSG_LATE_RESULT, ctx.getPid(), ctx.getSid());
			finish(-consumed, null);
			return;
		}
		if (status != AuditStatus.ENDED) {
			String type = (status == AuditStatus.CANCELLED) ? "SubprocessCanceled" : "SubprocessError";
			AuditStep.logStepFail(ctx.getQos(), ctx.getModelIdentifier(), ctx.getPid(), ctx.getStepDef().getLogSid(),
					Integer.valueOf(ctx.getStepIter()), pipe, ctx.getStepDef().isISStep(), ctx.getStack());
			IData errorPipe = ExceptionTransition.addExceptionInfoToPipe(pipe, type, ctx.getStepDef().getLogSid(),
					ctx.getStepIter(), errorData);
			takeErrorPath(errorPipe, consumed);
			return;
		}
		List<PRTTransitionOutputDef> taken;
		IData requiredDocs;
		try {
			taken = chooseTransitions(pipe);
			requiredDocs = requiredDocs(taken, pipe);
		}
		catch (ProcessException e) {
			handleFailure(e, pipe, consumed);
			return;
		}
		endStep(pipe);
		returnRequiredDocs(requiredDocs, sendTransitions(taken, pipe, consumed));
	}

	/*
	 * STEP KINDS
	 */

	private void runTask(Task task, IData pipe) throws ProcessException {
		if (ctx.isInputExec() && task.getInputMappingService() != null) {
			invokeInto(task.getInputMappingService(), pipe, 0, 0L);
		}
		if (task.getService() != null) {
			invokeInto(task.getService(), pipe, task.getRetryCount(), task.getRetryInterval());
		}
		if (task.getOutputMappingService() != null) {
			invokeInto(task.getOutputMappingService(), pipe, 0, 0L);
		}
	}

	/**
	 * The first run of a business rule task: its input mapping, then its rule set in the rules
	 * engine. The step waits; after the run, InstanceManager.restartStep resumes it with the
	 * rule result as TaskData, and that run maps the output and takes the transitions.
	 */
	private Outcome runRuleSet(BusinessRuleTask task, IData pipe) throws ProcessException {
		if (ctx.isInputExec() && task.getInputMappingService() != null) {
			invokeInto(task.getInputMappingService(), pipe, 0, 0L);
		}
		IData taskData = RulesUtil.invokeRuleSet(task, pipe);
		ruleResult = StepPipeline.outgoingCopy(pipe);
		IDataCursor cur = ruleResult.getCursor();
		IDataUtil.put(cur, "TaskData", taskData);
		cur.destroy();
		return Outcome.WAIT;
	}

	/** Runs a service with the pipeline and merges its output into it. */
	private void invokeInto(String svc, IData pipe, int retryCount, long retryInterval) throws ProcessException {
		IData out = IntegrationServer.invokeWrapper(ctx.getPid(), ctx.getSid(), Integer.valueOf(ctx.getStepIter()),
				svc, pipe, retryCount, retryInterval);
		if (out != null && out != pipe) {
			IDataUtil.merge(out, pipe);
		}
	}

	/**
	 * Hands the step's task to the task engine, named after the step, with the callback data
	 * wm.prt.tde:tdeCallback takes: the instance, model and step, and the step's pipeline.
	 */
	private Outcome queueTask(IData pipe) throws ProcessException {
		String pid = AuditLogging.getProcessID(ctx.getPid());
		IData privatePipe = StepPipeline.outgoingCopy(pipe);
		IDataCursor cur = privatePipe.getCursor();
		// the task's own completion info comes with its callback; an earlier task's must not replace it
		IDataUtil.remove(cur, "TaskCompletionInfo");
		IDataUtil.put(cur, "ProcessInstanceID", pid);
		cur.destroy();
		IData callbackData = IDataFactory.create(new Object[][] {
			{"ProcessInstanceID", pid},
			{"ProcessIteration", String.valueOf(AuditLogging.getIteration(ctx.getPid()))},
			{"ProcessModelID", ctx.getModelIdentifier().getModelId()},
			{"ProcessModelVersion", ctx.getModelIdentifier().getModelVersion()},
			{"ProcessStepID", ctx.getSid()},
			{"_PRT_PRIVATE_PIPELINE_", IDataCodingUtil.binEncode(privatePipe)}});
		IData input = IDataFactory.create(new Object[][] {
			{"TaskInfo", IDataFactory.create(new Object[][] {{"name", ctx.getStepDef().getLogSid()}, {"processInstanceID", pid}})},
			{"CallbackService", "wm.prt.tde:tdeCallback"},
			{"CallbackData", callbackData}});
		try {
			Service.doInvoke("pub.task.taskclient", "queueTask", input);
		}
		catch (Exception e) {
			throw new ProcessException(e, PRTExceptionConstants.EXC_SVCERR, "pub.task.taskclient:queueTask");
		}
		return Outcome.WAIT;
	}

	/**
	 * The restart of a completed task: a task that the task engine reports ended otherwise than
	 * completed (TaskCompletionInfo status and errorMessage) fails the step.
	 */
	private static void checkTaskResult(IData pipe) throws ProcessException {
		IDataCursor cur = pipe.getCursor();
		IData info = IDataUtil.getIData(cur, "TaskCompletionInfo");
		cur.destroy();
		if (info == null) {
			return;
		}
		IDataCursor ic = info.getCursor();
		String status = IDataUtil.getString(ic, "status");
		String message = IDataUtil.getString(ic, "errorMessage");
		ic.destroy();
		if (status != null && !"completed".equals(status)) {
			throw new ProcessException(PRTExceptionConstants.EXC_SDA_TDE_ERR, status, message);
		}
	}

	private Outcome startCalledProcess(CallActivity step, IData pipe) throws ProcessException {
		if (step.isDynamic()) {
			return startCalledProcesses(step, pipe);
		}
		ModelIdentifier called = enabledModel(step.getCalledModelId(), step.getCalledModelVersion());
		if (step.isWaitForReturn()) {
			saveWaitingPipe(pipe);
		}
		startChild(called, step.getCalledStartStepId(), ProcessData.STEP_TYPE_CALL_ACTIVITY, step.isWaitForReturn(), pipe);
		return step.isWaitForReturn() ? Outcome.WAIT : Outcome.COMPLETE;
	}

	private Outcome startSubprocess(Subprocess step, IData pipe) throws ProcessException {
		if (step.isInline()) {
			String start = (step.getSubprocessStartStepId() != null) ? step.getSubprocessStartStepId()
					: step.getStepId() + "_Start";
			// the inline subprocess returns through its end step's transition, not to this step
			startChild(ctx.getModelIdentifier(), start, ProcessData.STEP_TYPE_INLINE_SUBPROCESS, true, pipe);
			return Outcome.WAIT;
		}
		ModelIdentifier called = enabledModel(step.getSubprocessModelId(), null);
		if (step.isWaitForReturn()) {
			saveWaitingPipe(pipe);
		}
		startChild(called, step.getSubprocessStartStepId(), ProcessData.STEP_TYPE_REFERENCE_SUBPROCESS,
				step.isWaitForReturn(), pipe, -1, step.isWaitForReturn() ? step.getRequiredDocs() : null);
		return step.isWaitForReturn() ? Outcome.WAIT : Outcome.COMPLETE;
	}

	/**
	 * A dynamic call activity: an instance of each process that the pipeline's CallActivityModels
	 * list names, under its entry's position as subprocess index. A step that waits keeps one
	 * unit of work for each (those beyond the first are counted before the instances start) and
	 * the number of returns it waits for.
	 */
	private Outcome startCalledProcesses(CallActivity step, IData pipe) throws ProcessException {
		IDataCursor cur = pipe.getCursor();
		IData[] entries = IDataUtil.getIDataArray(cur, CALL_ACTIVITY_MODELS);
		cur.destroy();
		if (entries == null) {
			throw new ProcessException(PRTExceptionConstants.EXC_SDA_CA_DYNAMIC_MISSING_ROOT_DOC_ERR);
		}
		ModelIdentifier[] called = new ModelIdentifier[entries.length];
		String[] starts = new String[entries.length];
		Set<String> modelIds = new HashSet<String>();
		for (int i = 0; i < entries.length; i++) {
			IDataCursor ec = entries[i].getCursor();
			String modelId = IDataUtil.getString(ec, "calledModelId");
			String version = IDataUtil.getString(ec, "calledModelVersion");
			starts[i] = IDataUtil.getString(ec, "calledStartStepId");
			ec.destroy();
			if (modelId == null) {
				throw new ProcessException(PRTExceptionConstants.EXC_SDA_CA_DYNAMIC_MISSING_FIELD_ERR, "calledModelId");
			}
			if (!modelIds.add(modelId)) {
				throw new ProcessException(PRTExceptionConstants.EXC_SDA_CA_DYNAMIC_DUPLICATE_FIELD_ERR, "calledModelId");
			}
			called[i] = enabledModel(modelId, version);
		}
		boolean wait = step.isWaitForReturn() && entries.length > 0;
		if (wait) {
			saveWaitingPipe(pipe, Integer.valueOf(entries.length));
			finish(entries.length - 1, null);
		}
		for (int i = 0; i < entries.length; i++) {
			startChild(called[i], starts[i], ProcessData.STEP_TYPE_CALL_ACTIVITY, wait, pipe, i, null);
		}
		return wait ? Outcome.WAIT : Outcome.COMPLETE;
	}

	/** The given version of a model, or the version enabled for execution. */
	private static ModelIdentifier enabledModel(String modelId, String version) throws ProcessException {
		String enabledVersion = (version != null) ? version : Storage.whichModelVersionEnabled(modelId);
		if (modelId == null || enabledVersion == null) {
			throw new ProcessException(PRTExceptionConstants.EXC_IM_MODINACTIVE, ArrayUtils.ary(modelId, version));
		}
		return new ModelIdentifier(modelId, enabledVersion);
	}

	/**
	 * Starts an instance of the model at the given start step (or its first start step) as a
	 * child of this step, and runs that step with a copy of the pipeline.
	 */
	private void startChild(ModelIdentifier childModel, String startSid, int parentStepType, boolean needsReply,
			IData pipe) throws ProcessException {
		startChild(childModel, startSid, parentStepType, needsReply, pipe, -1, null);
	}

	/**
	 * startChild with the subprocess index the child returns under (-1 for none) and the
	 * documents it returns to this step (null for none).
	 */
	private void startChild(ModelIdentifier childModel, String startSid, int parentStepType, boolean needsReply,
			IData pipe, int subprocessIndex, String[] requiredDocs) throws ProcessException {
		PRTFragmentDef childFrag = null;
		BaseStep start = null;
		if (startSid != null) {
			childFrag = ModelIndexer.getFragmentForStep(childModel, startSid);
			start = (childFrag == null) ? null : childFrag.getStep(startSid);
		}
		else {
			String[] fids = ModelIndexer.fragIdsForModel(childModel);
			for (int i = 0; i < fids.length && start == null; i++) {
				PRTFragmentDef frag = ModelIndexer.getFragment(childModel, fids[i]);
				BaseStep first = null;
				for (BaseStep step : frag.getSteps()) {
					if (step.getIsStart() && first == null) {
						first = step;
					}
					if (step.getIsStart() && step.getInputDocuments().length == 0) {
						first = step;
						break;
					}
				}
				if (first != null) {
					childFrag = frag;
					start = first;
				}
			}
		}
		if (start == null) {
			throw new ProcessException(PRTExceptionConstants.EXC_IM_NONSTART,
					ArrayUtils.ary(childModel.getModelId(), childModel.getModelVersion(), startSid));
		}

		String pid = ctx.getPid();
		ProcessData stack = ctx.getStack();
		ProcessData childStack = new ProcessData(
				(stack != null && stack.getRootInstance() != null) ? stack.getRootInstance() : pid,
				prepend(pid, stack == null ? null : stack.getParentInstanceStack()),
				ctx.getModelIdentifier(),
				prepend(ctx.getSid(), stack == null ? null : stack.getParentStepStack()),
				parentStepType, requiredDocs, subprocessIndex, needsReply,
				prepend(Integer.valueOf(ctx.getStepIter()), stack == null ? null : stack.getSubprocessStepIterStack()),
				prepend(Integer.valueOf(0), stack == null ? null : stack.getSubprocessLoopIterStack()),
				1, new Date(), ctx.isDebug());
		QualityOfService childQos = Storage.getModelQoS(childModel);
		String childPid = InstanceManager.requestStart(childFrag, start, childStack, null, childQos);
		MessageLogger.logExecution(ctx.getModelIdentifier(), pid, 5, MSG_SUB_STARTED, pid, ctx.getSid(), childPid,
				childModel.getModelId());

		// the start event is the unit of work requestStart counted for the new instance
		TransitionEvent startEvt = new TransitionEvent(childPid, childModel, start.getStepId(), start.getStepId(),
				StepPipeline.copyWithoutProcessData(pipe), false, true);
		StepDispatcher.startStep(childPid, childModel, childFrag, start.getStepId(), startEvt, false, childQos,
				new Date(), true);
	}

	private static String[] prepend(String first, String[] rest) {
		String[] all = new String[(rest == null ? 0 : rest.length) + 1];
		all[0] = first;
		if (rest != null) {
			System.arraycopy(rest, 0, all, 1, rest.length);
		}
		return all;
	}

	private static Integer[] prepend(Integer first, Integer[] rest) {
		Integer[] all = new Integer[(rest == null ? 0 : rest.length) + 1];
		all[0] = first;
		if (rest != null) {
			System.arraycopy(rest, 0, all, 1, rest.length);
		}
		return all;
	}

	/**
	 * An EndTerminateEvent: the instance is done now, whatever else is still queued or running;
	 * its track count is cleared.
	 */
	private void terminate(IData pipe) throws ProcessException {
		String pid = ctx.getPid();
		boolean volatileTracking = ctx.getQos().isVolatileTracking();
		int procStatus = InstanceManager.requestDone(pid, this, ctx.getFrag(), ctx.getQos(), pipe);
		InstanceManager.finishCancelledInstance(pid, volatileTracking, ctx.getFrag(), procStatus);
		int count = Storage.getProcessThreadCount(pid, volatileTracking);
		if (count > 0) {
			Storage.updateTrack(pid, -count, volatileTracking);
		}
		ctx.setInstanceCompleted(true);
	}

	/**
	 * The documents that the parent step of this instance requires (ProcessData.getRequiredDocs),
	 * from the pipeline of a step that takes no transition; null when there are none to return.
	 *
	 * @throws ProcessException EXC_SDA_NODOCDATA when a required document is not in the pipeline
	 */
	private IData requiredDocs(List<PRTTransitionOutputDef> taken, IData pipe) throws ProcessException {
		String[] names = (ctx.getStack() == null) ? null : ctx.getStack().getRequiredDocs();
		if (!taken.isEmpty() || names == null || names.length == 0) {
			return null;
		}
		IData docs = IDataFactory.create();
		IDataCursor cur = pipe.getCursor();
		IDataCursor dc = docs.getCursor();
		try {
			for (String name : names) {
				Object doc = IDataUtil.get(cur, name);
				if (doc == null) {
					throw new ProcessException(PRTExceptionConstants.EXC_SDA_NODOCDATA, name);
				}
				IDataUtil.put(dc, name, doc);
			}
		}
		finally {
			cur.destroy();
			dc.destroy();
		}
		return docs;
	}

	/** When the run completed the instance, hands the documents its parent step requires back to it. */
	private void returnRequiredDocs(IData docs, boolean ended) throws ProcessException {
		if (docs != null && ended
				&& Storage.getStatus(ctx.getPid(), false, ctx.getQos().isVolatileTracking()).getStatus() == 5) {
			publishSubprocessReturn(ctx.getFrag(), ctx.getStack(), null, null, null, docs, ctx.getQos());
		}
	}

	/** Whether a step waits for the instance it starts to return to it. */
	static boolean waitsForReturn(BaseStep sdef) {
		if (sdef instanceof CallActivity) {
			return ((CallActivity) sdef).isWaitForReturn();
		}
		if (sdef instanceof Subprocess) {
			return ((Subprocess) sdef).isInline() || ((Subprocess) sdef).isWaitForReturn();
		}
		return false;
	}

	/*
	 * TRANSITIONS
	 */

	/**
	 * The transitions whose conditions hold; the "otherwise" ones when no transition with a
	 * condition holds.
	 *
	 * @throws ProcessException EXC_SDA_EXC_TX when a condition cannot be evaluated,
	 *         EXC_SDA_GATEWAY_NO_TX when the step has conditions and none of its transitions is taken
	 */
	private List<PRTTransitionOutputDef> chooseTransitions(IData pipe) throws ProcessException {
		List<PRTTransitionOutputDef> taken = new ArrayList<PRTTransitionOutputDef>();
		List<PRTTransitionOutputDef> otherwise = new ArrayList<PRTTransitionOutputDef>();
		boolean conditionHeld = false;
		boolean conditional = false;
		for (PRTTransitionOutputDef trans : ctx.getStepDef().getTransitions()) {
			if (trans == null || trans.targetStepId == null) {
				continue;
			}
			if (trans.otherwise) {
				otherwise.add(trans);
			}
			else if (trans.condition == null || trans.condition.trim().length() == 0) {
				taken.add(trans);
			}
			else {
				conditional = true;
				if (holds(trans, pipe)) {
					taken.add(trans);
					conditionHeld = true;
				}
			}
		}
		if (!conditionHeld) {
			taken.addAll(otherwise);
		}
		if (conditional && taken.isEmpty()) {
			throw new ProcessException(PRTExceptionConstants.EXC_SDA_GATEWAY_NO_TX);
		}
		return taken;
	}

	private boolean holds(PRTTransitionOutputDef trans, IData pipe) throws ProcessException {
		try {
			return PRTExpressionEval.evaluate(trans.condition, pipe);
		}
		catch (ProcessException e) {
			throw new ProcessException(e, PRTExceptionConstants.EXC_SDA_EXC_TX, ctx.getStepDef().getLogSid(),
					trans.targetStepId);
		}
	}

	/**
	 * Completes the run: the track count moves by the transitions taken less the events
	 * consumed, then the transitions leave with copies of the pipeline; the others become dead
	 * paths. True when the run ended the instance.
	 */
	private boolean sendTransitions(List<PRTTransitionOutputDef> taken, IData pipe, int consumed) throws ProcessException {
		boolean ended = finish(taken.size() - consumed, pipe);
		Set<String> targets = new HashSet<String>();
		for (PRTTransitionOutputDef trans : taken) {
			logTransition(trans);
			sendTransition(trans, StepPipeline.outgoingCopy(pipe), optimizeLocally(trans), false, ctx.getSid(), false);
			targets.add(trans.targetStepId);
		}
		handleDeadPath(false, false, true, false, targets, ctx.getPid(), ctx.getStepDef(), ctx.getQos(), ctx.isDebug());
		return ended;
	}

	/**
	 * Sends a transition of the context's instance (ctx.getPid()) from step sourceSid (the
	 * context's step when null) along trans.
	 *
	 * @param useOptimizeLocally hand it to the target step's dispatcher directly when its
	 *        fragment is on this server
	 * @param deadPath           a dead path: it tells a join that the path was not taken, and
	 *        is no unit of work
	 * @param countTrack         add the transition's unit of work to the track count first;
	 *        false when the caller's count already holds it
	 */
	public void sendTransition(PRTTransitionOutputDef trans, IData pipe, boolean useOptimizeLocally, boolean deadPath,
			Object sourceSid, boolean countTrack) throws ProcessException {
		String pid = ctx.getPid();
		String source = (sourceSid != null) ? sourceSid.toString() : ctx.getSid();
		if (countTrack && !deadPath) {
			InstanceManager.updateTrack(pid, 1, ctx.getQos().isVolatileTracking(), ctx.getFrag(), ctx.getQos(), null);
		}
		send(pid, ctx.getModelIdentifier(), ctx.getFrag(), source, trans, pipe, useOptimizeLocally, deadPath, ctx.getQos());
	}

	/** Sends one transition event of instance pid. */
	static void send(String pid, ModelIdentifier modelIdentifier, PRTFragmentDef sourceFrag, String source,
			PRTTransitionOutputDef trans, IData pipe, boolean useOptimizeLocally, boolean deadPath,
			QualityOfService qos) throws ProcessException {
		TransitionEvent evt = new TransitionEvent(pid, modelIdentifier, source, trans.targetStepId, pipe, deadPath, true);
		evt.setSourceServerId(sourceFrag == null ? null : sourceFrag.fragmentId);
		PRTFragmentDef target = targetFragment(modelIdentifier, trans);
		EventPublish.sendEvent(evt, modelIdentifier, target, trans.destination, useOptimizeLocally && target != null, qos);
	}

	/** The fragment on this server that holds the transition's target step, or null. */
	static PRTFragmentDef targetFragment(ModelIdentifier modelIdentifier, PRTTransitionOutputDef trans) {
		PRTFragmentDef target = null;
		if (trans.targetServerId != null) {
			target = ModelIndexer.getFragment(modelIdentifier, trans.targetServerId);
		}
		if (target == null || target.getStep(trans.targetStepId) == null) {
			target = ModelIndexer.getFragmentForStep(modelIdentifier, trans.targetStepId);
		}
		return target;
	}

	private boolean optimizeLocally(PRTTransitionOutputDef trans) {
		return ctx.getQos().isOptimizeLocally() && !ctx.isDebug()
				&& targetFragment(ctx.getModelIdentifier(), trans) != null;
	}

	private void logTransition(PRTTransitionOutputDef trans) {
		if (ctx.getQos().isLogTransitions()) {
			MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, MSG_TRANSITION, ctx.getPid(),
					ctx.getStepDef().getLogSid(), String.valueOf(ctx.getStepIter()), trans.targetStepId);
		}
	}

	/**
	 * Sends dead paths from a step along the transitions it did not take. A dead path tells a
	 * join that a path will not come, so that it can be satisfied without it; it is no unit of
	 * work. It goes to a target step on this server whose join names the step, and to a target
	 * without a join that no other transition leads to and from which a step with a join can be
	 * reached: that step cannot run on this path, so it is skipped and passes the dead path on in
	 * turn. A wave of dead paths visits each step once.
	 *
	 * @param errorTransitionTaken   the step took an error transition (its normal transitions,
	 *                               timeout transition and other error transitions are dead)
	 * @param timeoutTransitionTaken the step took its timeout transition
	 * @param normalTransitionsTaken the step completed; taken lists the IDs of the steps its
	 *                               transitions went to (a Collection of String), the others
	 *                               are dead
	 * @param skipped                the step did not run (its events were all dead paths): all
	 *                               its transitions are dead; taken lists the steps the wave
	 *                               has visited
	 */
	public static void handleDeadPath(boolean errorTransitionTaken, boolean timeoutTransitionTaken,
			boolean normalTransitionsTaken, boolean skipped, Object taken, String pid, BaseStep stepDef,
			QualityOfService qos, boolean isDebug) throws ProcessException {
		if (stepDef == null || stepDef.getFragment() == null) {
			return;
		}
		Set<String> excluded = new HashSet<String>();
		if (taken instanceof Collection) {
			for (Object target : (Collection) taken) {
				excluded.add(String.valueOf(target));
			}
		}
		Map<String, PRTTransitionOutputDef> dead = new LinkedHashMap<String, PRTTransitionOutputDef>();
		for (PRTTransitionOutputDef trans : stepDef.getTransitions()) {
			addDead(dead, trans, excluded);
		}
		if (!timeoutTransitionTaken) {
			addDead(dead, stepDef.getTimeoutTransition(), excluded);
		}
		if (!errorTransitionTaken) {
			for (PRTTransitionOutputDef trans : stepDef.getErrorTransitions()) {
				addDead(dead, trans, excluded);
			}
		}
		dead.remove(stepDef.getStepId());
		if (dead.isEmpty()) {
			return;
		}
		PRTFragmentDef frag = stepDef.getFragment();
		ModelIdentifier modelIdentifier = frag.getModelIdentifier();
		Pattern named = Pattern.compile("(^|[\\s()&|^])" + Pattern.quote(stepDef.getStepId()) + "($|[\\s()&|^])");
		String[] visited = new String[(skipped ? excluded.size() : 0) + 1];
		int v = 0;
		if (skipped) {
			for (String sid : excluded) {
				visited[v++] = sid;
			}
		}
		visited[v] = stepDef.getStepId();
		for (PRTTransitionOutputDef trans : dead.values()) {
			PRTFragmentDef target = targetFragment(modelIdentifier, trans);
			BaseStep targetStep = (target == null) ? null : target.getStep(trans.targetStepId);
			if (targetStep == null) {
				continue;
			}
			String join = targetStep.getJoinExpressionString();
			boolean waitsForIt = join != null && named.matcher(join).find();
			boolean onlyWay = join == null && incomingCount(target, trans.targetStepId) == 1
					&& leadsToJoin(target, trans.targetStepId);
			if (!waitsForIt && !onlyWay) {
				continue;
			}
			MessageLogger.logExecution(modelIdentifier, pid, 5, MSG_DEAD_PATH, pid, stepDef.getStepId(), trans.targetStepId);
			IData pipe = IDataFactory.create();
			new StepPipeline(pipe).setProcessData(pid, stepDef.getStepId(), -1, -1, frag);
			StepPipeline.setDeadPathVisited(pipe, visited);
			send(pid, modelIdentifier, frag, stepDef.getStepId(), trans, pipe,
					qos.isOptimizeLocally() && !isDebug, true, qos);
		}
	}

	/** Whether a step with a join can be reached from the step through the fragment's transitions. */
	private static boolean leadsToJoin(PRTFragmentDef frag, String sid) {
		Set<String> seen = new HashSet<String>();
		List<String> todo = new ArrayList<String>();
		todo.add(sid);
		while (!todo.isEmpty()) {
			BaseStep step = frag.getStep(todo.remove(todo.size() - 1));
			if (step == null || !seen.add(step.getStepId())) {
				continue;
			}
			if (!step.getStepId().equals(sid) && step.getJoinExpressionString() != null) {
				return true;
			}
			List<PRTTransitionOutputDef> next = new ArrayList<PRTTransitionOutputDef>();
			for (PRTTransitionOutputDef trans : step.getTransitions()) {
				next.add(trans);
			}
			for (PRTTransitionOutputDef trans : step.getErrorTransitions()) {
				next.add(trans);
			}
			next.add(step.getTimeoutTransition());
			for (PRTTransitionOutputDef trans : next) {
				if (trans != null && trans.targetStepId != null) {
					todo.add(trans.targetStepId);
				}
			}
		}
		return false;
	}

	/** How many transitions of the fragment (of its steps and of the process) lead to the step. */
	private static int incomingCount(PRTFragmentDef frag, String sid) {
		int count = 0;
		List<PRTTransitionOutputDef> all = new ArrayList<PRTTransitionOutputDef>();
		all.add(frag.getCancel());
		all.add(frag.getProcessTimeout());
		for (BaseStep step : frag.getSteps()) {
			for (PRTTransitionOutputDef trans : step.getTransitions()) {
				all.add(trans);
			}
			for (PRTTransitionOutputDef trans : step.getErrorTransitions()) {
				all.add(trans);
			}
			all.add(step.getTimeoutTransition());
			all.add(step.getSubprocessTransition());
		}
		for (PRTTransitionOutputDef trans : all) {
			if (trans != null && sid.equals(trans.targetStepId)) {
				count++;
			}
		}
		return count;
	}

	private static void addDead(Map<String, PRTTransitionOutputDef> dead, PRTTransitionOutputDef trans, Set<String> live) {
		if (trans != null && trans.targetStepId != null && !live.contains(trans.targetStepId)
				&& !dead.containsKey(trans.targetStepId)) {
			dead.put(trans.targetStepId, trans);
		}
	}

	/*
	 * FAILURES AND TIMEOUTS
	 */

	/**
	 * The step failed: it is audited with the error in its pipeline's ExceptionInfo, and its error
	 * handling runs.
	 */
	private void handleFailure(Exception e, IData pipe, int consumed) throws ProcessException {
		BaseStep sdef = ctx.getStepDef();
		String pid = ctx.getPid();
		MessageLogger.exceptionExecutionStep(pid, ctx.getSid(), Integer.valueOf(ctx.getStepIter()), MSG_STEP_FAILED, e,
				new Object[] { pid, ctx.getSid(), e.getMessage() });
		IData errorPipe = ExceptionTransition.addExceptionInfoToPipe(pipe, "StepError", sdef.getLogSid(),
				ctx.getStepIter(), e);
		AuditStep.logStepFail(ctx.getQos(), ctx.getModelIdentifier(), pid, sdef.getLogSid(),
				Integer.valueOf(ctx.getStepIter()), errorPipe, sdef.isISStep(), ctx.getStack());
		if (ctx.isDebug()) {
			DebugController.getInstance().logStepStatus(pid, ctx.getSid(), "0", String.valueOf(ctx.getStepIter()),
					false, 0L, new Date().getTime(), 4);
		}
		takeErrorPath(errorPipe, consumed);
	}

	/**
	 * The error handling of the step: its boundary error event, else its prioritized error
	 * transition, else the instance fails. consumed is the units of work the failed run holds.
	 */
	void takeErrorPath(IData pipe, int consumed) throws ProcessException {
		BaseStep sdef = ctx.getStepDef();
		String pid = ctx.getPid();
		QualityOfService qos = ctx.getQos();
		BoundaryErrorEvent boundary = BoundaryEventHandler.getBoundaryErrorEvent(sdef);
		if (boundary != null) {
			String boundaryPid = BoundaryEventHandler.getBoundaryPid(ctx.getSid(), pid, boundary, ctx.getStack(), ctx.getFrag());
			BaseStep contained = (sdef.getContainerId() != null) ? sdef : null;
			BoundaryEventHandler.handleTransitions(ctx.getFrag(), boundaryPid, contained, boundary, pipe, qos, ctx.isDebug());
			handleDeadPath(true, false, false, false, null, pid, sdef, qos, ctx.isDebug());
			finish(-consumed, pipe);
			return;
		}

		PRTTransitionOutputDef trans = sdef.getErrorTransitionPrioritized();
		if (trans == null) {
			InstanceManager.requestFail(pid, ctx.getModelIdentifier(), ctx.getFrag().escalateUnhandledFailures(), pipe);
			// the failed instance is not done: its count only drops
			InstanceManager.updateTrack(pid, -consumed, qos.isVolatileTracking(), ctx.getFrag(), qos, null);
			return;
		}
		String source = ctx.getSid();
		String logsid = sdef.getLogSid();
		boolean logtrans = true;
		IData sendPipe = pipe;
		if (trans.type == 1 || trans.type == 4) {
			logsid = sdef.getContainerId();
		}
		if (trans.type == 1 && sdef.getContainerStartStep() != null) {
			source = sdef.getContainerStartStep().getStepId();
		}
		if (trans.type == 3) {
			new StepPipeline(sendPipe).markProcessWideErrorTrack();
			logtrans = false;
		}
		if (logtrans) {
			TimeoutUtils.handleLogTransition(ctx.getModelIdentifier(), pid, qos, Integer.valueOf(ctx.getStepIter()), logsid, trans);
		}
		finish(1 - consumed, pipe);
		sendTransition(trans, StepPipeline.outgoingCopy(sendPipe), optimizeLocally(trans), false, source, false);
		handleDeadPath(true, false, false, false, null, pid, sdef, qos, ctx.isDebug());
	}

	/**
	 * The step timeout of a running step expired: its timeout transition (or the fragment's
	 * process timeout transition), else its error handling, is taken from the pipeline the step
	 * started with, as a new path (the late run gives up its own units of work).
	 */
	void takeTimeoutPath(IData pipe) throws ProcessException {
		BaseStep sdef = ctx.getStepDef();
		String pid = ctx.getPid();
		QualityOfService qos = ctx.getQos();
		MessageLogger.logExecution(ctx.getModelIdentifier(), pid, 3, MSG_STEP_TIMEOUT, pid, ctx.getSid(),
				String.valueOf(ctx.getStepIter()));
		Storage.setActivityFinished(pid, sdef, true);
		AuditStep.logStepExpire(qos, ctx.getModelIdentifier(), pid, sdef.getLogSid(), Integer.valueOf(ctx.getStepIter()),
				sdef.isISStep(), sdef.getIsStart());
		StepPipeline sp = new StepPipeline(pipe == null ? null : IDataUtil.deepClone(pipe));
		sp.setProcessData(pid, ctx.getSid(), ctx.getStepIter(), 0, ctx.getFrag());
		IData timeoutPipe = ExceptionTransition.addExceptionInfoToPipe(sp.getPipe(), "StepTimeout", sdef.getLogSid(),
				ctx.getStepIter(), null);
		PRTTransitionOutputDef trans = sdef.getStepOrProcTimeoutTrans();
		if (trans == null) {
			takeErrorPath(timeoutPipe, 0);
			return;
		}
		TimeoutUtils.handleLogTransition(ctx.getModelIdentifier(), pid, qos, Integer.valueOf(ctx.getStepIter()),
				sdef.getLogSid(), trans);
		sendTransition(trans, StepPipeline.outgoingCopy(timeoutPipe), optimizeLocally(trans), false, ctx.getSid(), true);
		handleDeadPath(false, true, false, false, null, pid, sdef, qos, ctx.isDebug());
	}

	/**
	 * A BoundaryTimerEvent fired while the step it is attached to runs: its transitions are taken
	 * as new paths with the attached step's pipeline.
	 */
	void fireBoundaryTimer(IData pipe) throws ProcessException {
		BaseStep sdef = ctx.getStepDef();
		String pid = ctx.getPid();
		QualityOfService qos = ctx.getQos();
		StepPipeline sp = new StepPipeline(pipe == null ? null : IDataUtil.deepClone(pipe));
		sp.setProcessData(pid, ctx.getSid(), ctx.getStepIter(), 0, ctx.getFrag());
		IData timerPipe = sp.getPipe();
		AuditStep.logStepStart(qos, ctx.getModelIdentifier(), pid, sdef.getLogSid(), Integer.valueOf(ctx.getStepIter()),
				null, timerPipe, sdef.isISStep(), false, null, ctx.getStack());
		List<PRTTransitionOutputDef> taken = chooseTransitions(timerPipe);
		AuditStep.logStepEnd(qos, ctx.getModelIdentifier(), pid, sdef.getLogSid(), Integer.valueOf(ctx.getStepIter()),
				null, timerPipe, sdef.isISStep(), false);
		for (PRTTransitionOutputDef trans : taken) {
			logTransition(trans);
			sendTransition(trans, StepPipeline.outgoingCopy(timerPipe), optimizeLocally(trans), false, ctx.getSid(), true);
		}
	}

	/**
	 * The instance a waiting step started ended in failure or was cancelled: the step fails
	 * with the pipeline it kept (consumed is 1 when the step held a unit of work while it waited).
	 */
	void failWaitingStep(StepState state, String exceptionType, IData errorData, int consumed) throws ProcessException {
		BaseStep sdef = ctx.getStepDef();
		if (!endWait()) {
			// its step timeout took over: the failure goes nowhere
			finish(-consumed, null);
			afterRun();
			return;
		}
		StepPipeline sp = new StepPipeline(takeWaitingPipe());
		sp.setProcessData(ctx.getPid(), ctx.getSid(), ctx.getStepIter(), 0, ctx.getFrag());
		IData pipe = sp.getPipe();
		errorTrack = StepPipeline.isProcessWideErrorTrack(pipe);
		AuditStep.logStepFail(ctx.getQos(), ctx.getModelIdentifier(), ctx.getPid(), sdef.getLogSid(),
				Integer.valueOf(ctx.getStepIter()), pipe, sdef.isISStep(), ctx.getStack());
		IData errorPipe = ExceptionTransition.addExceptionInfoToPipe(pipe, exceptionType, sdef.getLogSid(),
				ctx.getStepIter(), errorData);
		try {
			takeErrorPath(errorPipe, consumed);
		}
		finally {
			afterRun();
		}
	}

	/*
	 * SUBPROCESS RETURNS
	 */

	/**
	 * Sends the return of a referenced subprocess (instance of the child fragment frag with
	 * stack) to the parent step that waits for it: the document docData under docName (of type
	 * docType), merged into the parent step's pipeline, with SubprocessResult telling that the
	 * subprocess ended. It takes the place of the unit of work the parent step held.
	 *
	 * @param returnPipe the subprocess's final pipeline to merge in as well, or null
	 */
	public static void publishSubprocessReturn(PRTFragmentDef frag, ProcessData stack, String docType, String docName,
			IData docData, Object returnPipe, QualityOfService qos) throws ProcessException {
		if (stack == null || stack.getParentInstance() == null || !stack.isNeedsReply()) {
			return;
		}
		IData ret = (returnPipe instanceof IData) ? StepPipeline.copyWithoutProcessData((IData) returnPipe)
				: IDataFactory.create();
		IDataCursor cur = ret.getCursor();
		if (docName != null) {
			IDataUtil.put(cur, docName, docData);
		}
		IDataUtil.put(cur, SUBPROCESS_RESULT, result(AuditStatus.ENDED_INT, true, null, null, frag));
		cur.destroy();

		SubprocessTransitionMetaData md = returnMetaData(stack, docType != null ? docType : frag.getModelId(), ret);
		DynamicSubprocessTransitionEvent evt = new DynamicSubprocessTransitionEvent(md, stack.getSubprocessIndex(),
				frag.getModelId());
		sendReturn(evt, stack);
	}

	/**
	 * Sends the return of a called process (instance pid of the child fragment frag) to the call
	 * activity that waits for it: its final pipeline, with SubprocessResult holding Status (an
	 * AuditStatus code: ended, cancelled or failed), EscalateFailure, ChildInstanceID and
	 * ErrorData. Nothing is sent when the caller does not wait.
	 */
	public static void publishCallActivityReturn(PRTFragmentDef frag, String pid, ProcessData stack, Integer status,
			boolean escalateFailure, IData pipe, QualityOfService qos) throws ProcessException {
		if (stack == null || stack.getParentInstance() == null || !stack.isNeedsReply()) {
			return;
		}
		IData ret = (pipe != null) ? StepPipeline.copyWithoutProcessData(pipe) : IDataFactory.create();
		IDataCursor cur = ret.getCursor();
		IDataUtil.put(cur, SUBPROCESS_RESULT, result(status, escalateFailure, pid, pipe, frag));
		cur.destroy();

		SubprocessTransitionMetaData md = returnMetaData(stack, frag.getModelId(), ret);
		DynamicCallActivityTransitionEvent evt = new DynamicCallActivityTransitionEvent(md, stack.getSubprocessIndex(),
				frag.getModelId());
		sendReturn(evt, stack);
	}

	private static IData result(Integer status, boolean escalateFailure, String childPid, IData pipe, PRTFragmentDef frag) {
		IData errorData = null;
		if (pipe != null && status != null && status.intValue() != AuditStatus.ENDED) {
			IDataCursor pc = pipe.getCursor();
			errorData = IDataUtil.getIData(pc, ExceptionTransition.EXCEPTION_INFO);
			pc.destroy();
		}
		return IDataFactory.create(new Object[][] {
			{"Status", String.valueOf(status)},
			{"EscalateFailure", Boolean.valueOf(escalateFailure)},
			{"ChildInstanceID", childPid},
			{"ChildModelID", frag.getModelId()},
			{"ErrorData", errorData}});
	}

	private static SubprocessTransitionMetaData returnMetaData(ProcessData stack, String typeId, IData pipe)
			throws ProcessException {
		SubprocessTransitionMetaData md = new SubprocessTransitionMetaData();
		md.setTypeId(typeId);
		md.setSubprocessStepIter(stack.getParentSubprocessStepIter());
		md.setInstanceId(stack.getParentInstance());
		md.setStepId(stack.getParentStep());
		md.setPipe(pipe);
		return md;
	}

	/** Hands a return event to the parent step, directly when its model optimizes locally. */
	private static void sendReturn(TransitionEvent evt, ProcessData stack) throws ProcessException {
		ModelIdentifier parentModel = stack.getParentModelId();
		evt.setModelId(parentModel.getModelId());
		evt.setModelVersion(parentModel.getModelVersion());
		PRTFragmentDef parentFrag = ModelIndexer.getFragmentForStep(parentModel, stack.getParentStep());
		QualityOfService parentQos = Storage.getModelQoS(parentModel);
		boolean direct = parentQos.isOptimizeLocally() && parentFrag != null && !stack.isDebug();
		EventPublish.sendEvent(evt, parentModel, parentFrag, null, direct, parentQos);
	}

	/*
	 * BOOKKEEPING
	 */

	/**
	 * Moves the instance's track count by delta (nothing for 0); the instance is done when it
	 * reaches 0. True when it did.
	 */
	private boolean finish(int delta, IData pipe) throws ProcessException {
		if (delta != 0) {
			return !InstanceManager.updateTrack(ctx.getPid(), this, delta, ctx.getQos().isVolatileTracking(), ctx.getFrag(),
					ctx.getQos(), pipe);
		}
		return false;
	}

	/**
	 * Whether the instance ended (failed with escalation, cancelled, completed or interrupted)
	 * while the step ran; the step's result then goes nowhere.
	 */
	private boolean instanceEnded() throws ProcessException {
		int status = Storage.getStatus(ctx.getPid(), false, ctx.getQos().isVolatileTracking()).getStatus();
		return status == 3 || status == 4 || status == 5 || status == 9;
	}

	/** Marks the step running, audits and logs its start, holds it at a test latch, sets its timers. */
	private void beginStep(IData pipe) throws ProcessException {
		BaseStep sdef = ctx.getStepDef();
		String pid = ctx.getPid();
		QualityOfService qos = ctx.getQos();
		Storage.setActivityRunning(pid, sdef);
		AuditStep.logStepStart(qos, ctx.getModelIdentifier(), pid, sdef.getLogSid(), Integer.valueOf(ctx.getStepIter()),
				null, pipe, sdef.isISStep(), sdef.getIsStart(), null, ctx.getStack());
		if (ctx.isDebug()) {
			DebugController.getInstance().logStepStatus(pid, ctx.getSid(), "0", String.valueOf(ctx.getStepIter()), false,
					new Date().getTime(), 0L, 1);
		}
		MessageLogger.logExecution(ctx.getModelIdentifier(), pid, 5, MSG_STEP_STARTED, pid, ctx.getSid(),
				String.valueOf(ctx.getStepIter()));
		StepLatchCache.holdAtStepLatch(pid, ctx.getSid());

		Date now = new Date();
		Date expires = TimeoutUtils.computeExpiration(sdef.getStepTimeout(), pipe, now);
		if (expires != null) {
			setTimer(ctx.getSid(), expires, pipe);
			stepTimerSet = true;
		}
		for (BaseStep step : ctx.getFrag().getSteps()) {
			if (step instanceof BoundaryTimerEvent && ctx.getSid().equals(((BoundaryTimerEvent) step).getAttachedToStepId())) {
				Date fires = TimeoutUtils.computeExpiration(step.getStepTimeout(), pipe, now);
				if (fires != null) {
					setTimer(step.getStepId(), fires, pipe);
				}
			}
		}
	}

	private void setTimer(String sid, Date expires, IData pipe) throws ProcessException {
		TimerEntry entry = new TimerEntry(ctx.getPid(), sid, Integer.valueOf(ctx.getStepIter()), ctx.getModelIdentifier(),
				expires, Timeout.STEP_TIMEOUT_TYPE);
		entry.setPipe(StepPipeline.outgoingCopy(pipe));
		Storage.setTimerEntry(entry, ctx.getQos().isVolatileTracking());
		Timeout.schedule(expires);
	}

	/**
	 * Removes the run's timers. False when the step's own timer is gone already: its timeout
	 * expired and was handled.
	 */
	private boolean endTimers() throws ProcessException {
		boolean volatileTracking = ctx.getQos().isVolatileTracking();
		Integer iter = Integer.valueOf(ctx.getStepIter());
		for (BaseStep step : ctx.getFrag().getSteps()) {
			if (step instanceof BoundaryTimerEvent && ctx.getSid().equals(((BoundaryTimerEvent) step).getAttachedToStepId())) {
				Storage.removeTimerEntry(ctx.getPid(), step.getStepId(), iter, volatileTracking, Timeout.STEP_TIMEOUT_TYPE);
			}
		}
		if (!stepTimerSet) {
			return true;
		}
		if (!Storage.hasTimerEntry(ctx.getPid(), ctx.getSid(), iter, volatileTracking, Timeout.STEP_TIMEOUT_TYPE)) {
			return false;
		}
		Storage.removeTimerEntry(ctx.getPid(), ctx.getSid(), iter, volatileTracking, Timeout.STEP_TIMEOUT_TYPE);
		return true;
	}

	/** Whether the step is a call activity that waits for its called process: it runs on, its timers set. */
	private boolean waitsForCall(Outcome outcome) {
		return outcome == Outcome.WAIT && ctx.getStepDef() instanceof CallActivity;
	}

	/**
	 * Ends the wait of a call activity when its called process returns: it stops running and its
	 * timers go. False when its step timeout ended the wait first, and the return goes nowhere.
	 */
	private boolean endWait() throws ProcessException {
		BaseStep sdef = ctx.getStepDef();
		if (!(sdef instanceof CallActivity)) {
			return true;
		}
		if (!Storage.isActivityRunning(ctx.getPid(), sdef)) {
			return false;
		}
		Storage.setActivityFinished(ctx.getPid(), sdef, true);
		stepTimerSet = true;
		endTimers();
		return true;
	}

	/** Audits and logs the end of the step. */
	private void endStep(IData pipe) throws ProcessException {
		BaseStep sdef = ctx.getStepDef();
		String pid = ctx.getPid();
		AuditStep.logStepEnd(ctx.getQos(), ctx.getModelIdentifier(), pid, sdef.getLogSid(),
				Integer.valueOf(ctx.getStepIter()), null, pipe, sdef.isISStep(), sdef.getIsStart());
		if (ctx.isDebug()) {
			DebugController.getInstance().logStepStatus(pid, ctx.getSid(), "0", String.valueOf(ctx.getStepIter()), false,
					0L, new Date().getTime(), 2);
		}
		MessageLogger.logExecution(ctx.getModelIdentifier(), pid, 5, MSG_STEP_COMPLETED, pid, ctx.getSid(),
				String.valueOf(ctx.getStepIter()));
	}

	/** Keeps the pipeline of a step that waits for a subprocess in the step's join state. */
	private void saveWaitingPipe(IData pipe) throws ProcessException {
		saveWaitingPipe(pipe, null);
	}

	/** saveWaitingPipe, with the number of returns the step waits for when it is more than one. */
	private void saveWaitingPipe(IData pipe, Integer returns) throws ProcessException {
		boolean volatileTracking = ctx.getQos().isVolatileTracking();
		Storage.setStepLocked(ctx.getPid(), ctx.getSid());
		try {
			StepState state = Storage.getStepState(ctx.getPid(), ctx.getSid(), volatileTracking);
			Map joinState = state.getJoinState();
			joinState.put(WAITING_PIPE, IDataCodingUtil.binEncode(StepPipeline.outgoingCopy(pipe)));
			if (returns != null) {
				joinState.put(WAITING_RETURNS, returns);
			}
			state.setJoinState(joinState);
			Storage.saveStepState(state, volatileTracking);
		}
		finally {
			Storage.setStepUnlocked(ctx.getPid(), ctx.getSid());
		}
	}

	/**
	 * Whether the step goes on with the return in events. A step that waits for several called
	 * processes (a dynamic call activity) merges an earlier return of an ended process into its
	 * kept pipeline and waits on; a return of a failure fails it at once, and the returns that
	 * come after that are dropped.
	 */
	private boolean lastReturn(List<Event> events) throws ProcessException {
		boolean volatileTracking = ctx.getQos().isVolatileTracking();
		Storage.setStepLocked(ctx.getPid(), ctx.getSid());
		try {
			StepState state = Storage.getStepState(ctx.getPid(), ctx.getSid(), volatileTracking);
			Map joinState = state.getJoinState();
			Object left = (joinState == null) ? null : joinState.get(WAITING_RETURNS);
			if (!(left instanceof Integer)) {
				return true;
			}
			int count = ((Integer) left).intValue();
			boolean failed = joinState.containsKey(WAITING_FAILED);
			IDataCursor cur = Event.getEventData(events.get(0)).getCursor();
			IData result = IDataUtil.getIData(cur, SUBPROCESS_RESULT);
			cur.destroy();
			IDataCursor rc = (result == null) ? null : result.getCursor();
			int status = (rc == null) ? AuditStatus.ENDED : IDataUtil.getInt(rc, "Status", AuditStatus.ENDED);
			boolean escalate = rc == null || !rc.first("EscalateFailure") || IDataUtil.getBoolean(rc, "EscalateFailure");
			if (rc != null) {
				rc.destroy();
			}
			if (!failed && status == AuditStatus.FAILED && !escalate) {
				// the process may still be resumed and return
				return true;
			}
			boolean goOn = !failed && (count <= 1 || status != AuditStatus.ENDED);
			if (count <= 1) {
				joinState.remove(WAITING_RETURNS);
				joinState.remove(WAITING_FAILED);
			}
			else {
				joinState.put(WAITING_RETURNS, Integer.valueOf(count - 1));
				if (goOn) {
					joinState.put(WAITING_FAILED, Boolean.TRUE);
				}
			}
			Object kept = joinState.get(WAITING_PIPE);
			if (!goOn && !failed && kept instanceof byte[]) {
				StepPipeline sp = new StepPipeline(IDataCodingUtil.binDecode((byte[]) kept));
				for (Event evt : events) {
					sp.addEventData(evt);
				}
				joinState.put(WAITING_PIPE, IDataCodingUtil.binEncode(sp.getPipe()));
				MessageLogger.logExecution(ctx.getModelIdentifier(), ctx.getPid(), 5, MSG_SUB_RETURNED, ctx.getPid(),
						ctx.getSid(), events.get(0).getSubprocessModelId(), String.valueOf(status));
			}
			state.setJoinState(joinState);
			Storage.saveStepState(state, volatileTracking);
			return goOn;
		}
		finally {
			Storage.setStepUnlocked(ctx.getPid(), ctx.getSid());
		}
	}

	/** Takes the kept pipeline of a waiting step out of its join state; null when none is kept. */
	private IData takeWaitingPipe() throws ProcessException {
		boolean volatileTracking = ctx.getQos().isVolatileTracking();
		Storage.setStepLocked(ctx.getPid(), ctx.getSid());
		try {
			StepState state = Storage.getStepState(ctx.getPid(), ctx.getSid(), volatileTracking);
			Map joinState = state.getJoinState();
			Object kept = (joinState == null) ? null : joinState.remove(WAITING_PIPE);
			if (!(kept instanceof byte[])) {
				return null;
			}
			state.setJoinState(joinState);
			Storage.saveStepState(state, volatileTracking);
			return IDataCodingUtil.binDecode((byte[]) kept);
		}
		finally {
			Storage.setStepUnlocked(ctx.getPid(), ctx.getSid());
		}
	}

	/**
	 * After the run: an instance the run completed leaves the memory cache, its step locks go and
	 * the instance log of a top-level instance is closed.
	 */
	private void afterRun() {
		if (!ctx.isInstanceCompleted()) {
			return;
		}
		String pid = ctx.getPid();
		StorageMemory.cleanCache(pid, ctx.getQos().isVolatileTracking());
		Storage.cleanupStepLocks(pid);
		if (ctx.getStack() == null || ctx.getStack().getParentInstance() == null) {
			InstanceLogger.closeLogFile(ctx.getModelIdentifier(), pid);
		}
	}
}
