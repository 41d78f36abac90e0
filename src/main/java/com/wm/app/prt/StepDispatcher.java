package com.wm.app.prt;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.prt.debugger.DebugController;
import com.wm.app.prt.debugger.DebugStepContext;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.event.EventMetaData;
import com.wm.app.prt.event.SubprocessTransitionMetaData;
import com.wm.app.prt.event.TransitionEvent;
import com.wm.app.prt.event.TransitionMetaData;
import com.wm.app.prt.join.JoinExpression;
import com.wm.app.prt.join.JoinResult;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryTimerEvent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.storage.StepState;
import com.wm.app.prt.storage.StepSuspension;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.cache.AuditStatus;
import com.wm.app.prt.timer.JoinTimeout;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Runs the steps of process instances. Every event for a step (a transition, a received
 * document, a subprocess return) goes into the step's queue (Storage.enqueueStepEvent); then,
 * under the step lock, the events at the head of the queue are matched against the step's join:
 * <ul>
 * <li>a subprocess or call activity return, a restart of the step (a transition whose type is the
 * step's own ID) and the transitions of the instance itself ("PROC_CANCEL", "PROC_TIMEOUT") let
 * the step run on their own;</li>
 * <li>a step without a join runs once for each queued event;</li>
 * <li>otherwise JoinExpression.evaluate decides: not yet satisfied leaves the events queued (and
 * starts the join timer of a step with a join timeout), satisfied takes the matched events off
 * the queue; events it drops are removed and taken off the track count.</li>
 * </ul>
 * A step runs only while its instance runs: in a suspended instance the step is put on the
 * suspension list and runs when the instance resumes; a cancelling instance runs only the steps
 * of its cancel path, an instance failed without escalation only those of its process-wide
 * error track. A step of an instance in the debugger is held there until the debugger lets it
 * go. The step's iteration (StepState try count) moves on by one for each run.
 * <p>
 * The run itself (StepDispatcherAgent) happens outside the step lock; afterwards the queue is
 * looked at again, since the events that moved up to its head may satisfy the join once more.
 * <p>
 * Track count: every queued event that is not a dead path counts one unit of work of its
 * instance. A run takes off the units of the events it consumed and adds one per transition it
 * sends (one more while it waits for a subprocess); the update is made before the transitions
 * leave, so the count reaches 0 only when the instance has no work left, and then the instance
 * is done (InstanceManager.requestDone).
 */
public final class StepDispatcher {

	/** Message: the event is queued, the join is not yet satisfied. */
	private static final int MSG_JOIN_WAIT = 303;
	/** Message: the step does not run in the instance's status. */
	private static final int MSG_NOT_RUNNING = 305;
	/** Message: no such step. */
	private static final int MSG_NO_STEP = 306;
	/** Message: a step is held by the debugger. */
	private static final int MSG_DEBUG_HOLD = 316;

	private StepDispatcher() {
	}

	/**
	 * Runs step sid of instance pid: with the given event (an Event, enqueued first), or, when it
	 * is null, with the events already queued (a restart re-enqueues them, a resumed instance
	 * finds them there).
	 *
	 * @param sync      true to run on this thread, false to run on a server thread
	 * @param start     when the dispatch began, for the performance figures
	 * @param inputExec false when the step must not run its input mapping
	 */
	public static void startStep(String pid, ModelIdentifier modelIdentifier, PRTFragmentDef frag, String sid,
			Object evt, boolean sync, QualityOfService qos, Date start, boolean inputExec) {
		dispatch(pid, frag, sid, (Event) evt, sync, qos, start, inputExec);
	}

	/**
	 * Runs the target step of a transition (a restart of a step is a transition from the step to
	 * itself).
	 */
	public static void dispatch(TransitionEvent evt, PRTFragmentDef frag, boolean sync, QualityOfService qos,
			Date start, boolean inputExec) {
		dispatch(evt.getInstanceId(), frag, evt.getTargetStepId(), evt, sync, qos, start,
				inputExec && evt.isInputExec());
	}

	/**
	 * Runs the target step of any event (transition, document, subprocess return).
	 */
	public static void dispatchEvent(Event evt, PRTFragmentDef frag, boolean sync, QualityOfService qos, Date start) {
		boolean inputExec = !(evt instanceof TransitionEvent) || ((TransitionEvent) evt).isInputExec();
		dispatch(evt.getInstanceId(), frag, evt.getTargetStepId(), evt, sync, qos, start, inputExec);
	}

	private static void dispatch(final String pid, final PRTFragmentDef frag, final String sid, final Event evt,
			boolean sync, final QualityOfService qos, final Date start, final boolean inputExec) {
		if (sync) {
			runLogged(pid, frag, sid, evt, qos, start, inputExec);
			return;
		}
		final Session session = Service.getSession();
		ThreadManager.runTarget((Runnable) () -> {
			if (session != null) {
				InvokeState state = new InvokeState();
				state.setSession(session);
				state.setUser(session.getUser());
				InvokeState.setCurrentState(state);
			}
			try {
				runLogged(pid, frag, sid, evt, qos, start, inputExec);
			}
			finally {
				InvokeState.setCurrentState(null);
			}
		});
	}

	/** run, with a failure of the engine itself logged against the instance. */
	private static void runLogged(String pid, PRTFragmentDef frag, String sid, Event evt, QualityOfService qos,
			Date start, boolean inputExec) {
		try {
			run(pid, frag, sid, evt, qos, start, inputExec);
		}
		catch (Exception e) {
			MessageLogger.exceptionExecutionStep(pid, sid, null, 2, e, new Object[] { e.getMessage() });
		}
	}

	/**
	 * Enqueues the event (if any) and runs the step as long as its queue satisfies its join.
	 */
	public static void run(String pid, PRTFragmentDef frag, String sid, Event evt, QualityOfService qos,
			Date start, boolean inputExec) throws ProcessException {
		ModelIdentifier modelIdentifier = frag.getModelIdentifier();
		BaseStep sdef = frag.getStep(sid);
		boolean volatileTracking = qos.isVolatileTracking();
		if (sdef == null) {
			MessageLogger.logExecution(modelIdentifier, pid, 1, MSG_NO_STEP, pid, sid, frag.fragmentId);
			// the event's unit of work ends here
			if (evt != null && countOf(evt) > 0) {
				InstanceManager.updateTrack(pid, -countOf(evt), volatileTracking, frag, qos, null);
			}
			return;
		}
		ProcessData stack = Storage.getProcessStack(pid, volatileTracking);
		if (stack == null) {
			MessageLogger.logExecution(modelIdentifier, pid, 3, MSG_NOT_RUNNING, pid, sid, "unknown");
			return;
		}

		Event pending = evt;
		while (true) {
			Selection sel;
			Storage.setStepLocked(pid, sid);
			try {
				sel = select(pid, sdef, frag, qos, stack, pending);
				pending = null;
			}
			finally {
				Storage.setStepUnlocked(pid, sid);
			}
			if (sel == null) {
				return;
			}
			StepDispatcherContext ctx = new StepDispatcherContext(pid, sdef, frag, qos, stack, sel.stepIter,
					inputExec && sel.inputExec);
			StepDispatcherAgent agent = new StepDispatcherAgent(ctx);
			agent.execute(sel.events, sel.deadOnly);
			if (PerformanceCollector.isPerfCollectionEnabled() && start != null) {
				PerformanceCollector.addInstanceCPUTime(pid, modelIdentifier, start, new Date());
			}
			if (ctx.isInstanceCompleted()) {
				return;
			}
		}
	}

	/** The events one run of a step consumes. */
	private static final class Selection {
		final List<Event> events;
		final int stepIter;
		final boolean deadOnly;
		final boolean inputExec;

		Selection(List<Event> events, int stepIter) {
			this.events = events;
			this.stepIter = stepIter;
			boolean dead = !events.isEmpty();
			boolean input = true;
			for (Event evt : events) {
				if (!isDeadPath(evt)) {
					dead = false;
				}
				if (evt instanceof TransitionEvent && !((TransitionEvent) evt).isInputExec()) {
					input = false;
				}
			}
			this.deadOnly = dead;
			this.inputExec = input;
		}
	}

	/**
	 * Under the step lock: enqueues the pending event and takes the events of one run off the
	 * queue, or returns null when the step does not run now.
	 */
	private static Selection select(String pid, BaseStep sdef, PRTFragmentDef frag, QualityOfService qos,
			ProcessData stack, Event pending) throws ProcessException {
		String sid = sdef.getStepId();
		ModelIdentifier modelIdentifier = frag.getModelIdentifier();
		boolean volatileTracking = qos.isVolatileTracking();
		boolean volatileQueue = qos.optimizeVolatileTracking(sdef);

		ProcessStatus status = Storage.getStatus(pid, false, volatileTracking);
		int statusCode = status.getStatus();
		boolean ended = statusCode == 0 || statusCode == 3 || statusCode == 4 || statusCode == 5 || statusCode == 9;
		if (pending != null && !(ended && isDeadPath(pending))) {
			Storage.enqueueStepEvent(pending, volatileQueue);
		}
		if (ended) {
			// an instance that has ended runs no more steps; its queued events stay for a restart,
			// the dead paths that still come to it are dropped
			if (pending != null) {
				MessageLogger.logExecution(modelIdentifier, pid, 5, MSG_NOT_RUNNING, pid, sid, status.toString());
			}
			return null;
		}

		Map<EventIdentifier, EventMetaData> head = Storage.getStepEventTypes(pid, sid, null, volatileQueue);
		if (head.isEmpty()) {
			return null;
		}
		StepState state = Storage.getStepState(pid, sid, volatileTracking);

		Set<EventIdentifier> chosen = chooseAlone(sid, head);
		// the queued events, when the join had to read them all
		List<Event> queuedEvents = null;
		if (chosen == null) {
			JoinExpression join;
			try {
				join = sdef.getJoinExpression();
			}
			catch (IllegalArgumentException e) {
				throw new ProcessException(e, PRTExceptionConstants.EXC_BAD_PARAM_VAL,
						"joinExpression", sdef.getJoinExpressionString());
			}
			if (join == null) {
				// without a join each event runs the step on its own, in the order of their types
				TreeMap<String, EventIdentifier> byType = new TreeMap<String, EventIdentifier>();
				for (EventIdentifier id : head.keySet()) {
					byType.put(String.valueOf(id.getEventType()) + "|" + id.hashCode(), id);
				}
				chosen = new LinkedHashSet<EventIdentifier>();
				chosen.add(byType.firstEntry().getValue());
			}
			else {
				// Dead-path elimination: the join is evaluated over the live events, and the dead
				// paths count only once every branch of the join has an event, so a branch not
				// taken never wins an exclusive join while a taken one may still come.
				Map<EventIdentifier, EventIdentifier> received = new HashMap<EventIdentifier, EventIdentifier>();
				Map<EventIdentifier, EventIdentifier> live = new HashMap<EventIdentifier, EventIdentifier>();
				Set<String> arrived = new HashSet<String>();
				queuedEvents = Storage.getStepEventData(pid, sid, null, head.keySet(), volatileQueue);
				for (Event queued : queuedEvents) {
					EventIdentifier id = EventIdentifier.createEventIdentifier(queued);
					received.put(id, id);
					arrived.add(id.getEventType());
					if (!isDeadPath(queued)) {
						live.put(id, id);
					}
				}
				Map joinState = state.getJoinState();
				if (joinState == null) {
					joinState = new HashMap();
				}
				JoinResult result = join.evaluate(live, joinState);
				if (!result.isSatisfied() && live.size() < received.size() && arrived.containsAll(join.getEventTypes())) {
					result = join.evaluate(received, joinState);
				}
				if (result.isStateDirty()) {
					state.setJoinState(joinState);
				}
				Set<EventIdentifier> drops = toIdentifiers(result.getDrops());
				if (!drops.isEmpty()) {
					dropEvents(pid, sdef, frag, qos, stack, state, drops, volatileQueue);
				}
				if (!result.isSatisfied()) {
					Storage.saveStepState(state, volatileTracking);
					startJoinTimer(pid, sdef, frag, qos, state);
					if (pending != null) {
						MessageLogger.logExecution(modelIdentifier, pid, 5, MSG_JOIN_WAIT, pid, sid,
								EventIdentifier.createEventIdentifier(pending).getEventType(), join.getStringRep());
					}
					return null;
				}
				chosen = toIdentifiers(result.getMatches());
			}
		}

		List<Event> events;
		if (queuedEvents == null) {
			events = Storage.getStepEventData(pid, sid, null, chosen, volatileQueue);
		}
		else {
			events = new ArrayList<Event>();
			for (Event queued : queuedEvents) {
				if (chosen.contains(EventIdentifier.createEventIdentifier(queued))) {
					events.add(queued);
				}
			}
		}
		if (events.isEmpty()) {
			Storage.saveStepState(state, volatileTracking);
			return null;
		}

		// may the step run in the instance's status?
		boolean cancelTrack = false;
		boolean errorTrack = false;
		for (Event evt : events) {
			IData data = Event.getEventData(evt);
			cancelTrack = cancelTrack || StepPipeline.isCancelTrack(data);
			errorTrack = errorTrack || StepPipeline.isProcessWideErrorTrack(data);
		}
		boolean running = status.isRunning(frag.isFailedNotEscalatedConsideredRunning());
		if (!running && !(statusCode == 7 && cancelTrack) && !(statusCode == 8 && errorTrack)) {
			Storage.saveStepState(state, volatileTracking);
			if (statusCode == 2) {
				suspend(pid, sid);
			}
			MessageLogger.logExecution(modelIdentifier, pid, 5, MSG_NOT_RUNNING, pid, sid, status.toString());
			return null;
		}

		// the return of a subprocess or called process comes in the iteration its step waits in
		int returnIter = events.get(0).getSubprocessStepIter();
		int stepIter = (returnIter > 0) ? returnIter : state.getTryCount();
		if (stack.isDebug() && DebugController.getInstance().shouldInterrupt(pid, sid, "0", String.valueOf(stepIter), false)) {
			Storage.saveStepState(state, volatileTracking);
			DebugStepContext dctx = new DebugStepContext();
			dctx.setProcessId(pid);
			dctx.setModelId(modelIdentifier.getModelId());
			dctx.setModelVersion(modelIdentifier.getModelVersion());
			dctx.setTargetStepId(sid);
			dctx.setUseOptVolTracking(true);
			dctx.setInputExec(true);
			// the events stay queued; dispatchStep finds them when the debugger lets the step go
			dctx.setEvent(null);
			dctx.setLoopIteration("0");
			dctx.setStepIteration(String.valueOf(stepIter));
			DebugController.getInstance().markEligibleStep(pid, sid, dctx, "0", String.valueOf(stepIter));
			MessageLogger.logExecution(modelIdentifier, pid, 5, MSG_DEBUG_HOLD, pid, sid);
			return null;
		}

		if (running && errorTrack && statusCode != 8) {
			// the process-wide error track starts: the instance fails without escalation
			InstanceManager.markInstanceFailed(pid, frag, qos, false, false, null);
		}

		Storage.dequeueStepEvents(pid, sid, chosen, volatileQueue);
		state.setTryCount(Math.max(state.getTryCount(), stepIter + 1));
		Storage.saveStepState(state, volatileTracking);
		if (sdef.getTimeoutType() != null) {
			Storage.removeTimerEntry(pid, sid, Integer.valueOf(stepIter), volatileTracking, Timeout.JOIN_TIMEOUT_TYPE);
		}
		return new Selection(events, stepIter);
	}

	/**
	 * The one event that lets the step run without its join, or null: a subprocess or call
	 * activity return, a restart of the step, or a transition of the instance itself.
	 */
	private static Set<EventIdentifier> chooseAlone(String sid, Map<EventIdentifier, EventMetaData> head) {
		for (Map.Entry<EventIdentifier, EventMetaData> entry : head.entrySet()) {
			String type = entry.getKey().getEventType();
			if (entry.getValue() instanceof SubprocessTransitionMetaData || sid.equals(type)
					|| (type != null && type.startsWith("PROC_"))) {
				Set<EventIdentifier> alone = new LinkedHashSet<EventIdentifier>();
				alone.add(entry.getKey());
				return alone;
			}
		}
		return null;
	}

	/**
	 * Starts the join timer of a step with a join timeout for the iteration it waits in, unless
	 * one is set already.
	 */
	private static void startJoinTimer(String pid, BaseStep sdef, PRTFragmentDef frag, QualityOfService qos,
			StepState state) throws ProcessException {
		if (sdef.getTimeoutType() == null || sdef.getJoinTimeout() == null) {
			return;
		}
		Integer iter = Integer.valueOf(state.getTryCount());
		if (Storage.hasTimerEntry(pid, sdef.getStepId(), iter, qos.isVolatileTracking(), Timeout.JOIN_TIMEOUT_TYPE)) {
			return;
		}
		IData pipe = StepDispatcherContext.getPipe(pid, sdef.getStepId(), qos, state, frag);
		JoinTimeout.createJoinTimer(pid, frag, sdef, iter, pipe, qos);
	}

	/**
	 * Removes events the join dropped; their units of work end, which may complete the instance.
	 */
	private static void dropEvents(String pid, BaseStep sdef, PRTFragmentDef frag, QualityOfService qos,
			ProcessData stack, StepState state, Set<EventIdentifier> drops, boolean volatileQueue)
			throws ProcessException {
		List<Event> dropped = Storage.getStepEventData(pid, sdef.getStepId(), null, drops, volatileQueue);
		Storage.dequeueStepEvents(pid, sdef.getStepId(), drops, volatileQueue);
		int count = 0;
		for (Event evt : dropped) {
			count += countOf(evt);
		}
		if (count > 0) {
			StepDispatcherContext ctx = new StepDispatcherContext(pid, sdef, frag, qos, stack,
					Math.max(1, state.getTryCount() - 1), true);
			InstanceManager.updateTrack(pid, new StepDispatcherAgent(ctx), -count, qos.isVolatileTracking(), frag, qos, null);
		}
	}

	/** Puts the step on the suspension list of its instance, once. */
	private static void suspend(String pid, String sid) throws ProcessException {
		List<StepSuspension> list = Storage.getSuspensionList(pid);
		for (StepSuspension suspension : list) {
			if (sid.equals(suspension.getSid())) {
				return;
			}
		}
		Storage.pushSuspensionList(pid, pid, sid);
	}

	private static Set<EventIdentifier> toIdentifiers(List list) {
		Set<EventIdentifier> ids = new LinkedHashSet<EventIdentifier>();
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			Object item = iter.next();
			if (item instanceof EventIdentifier) {
				ids.add((EventIdentifier) item);
			}
		}
		return ids;
	}

	/** True for a transition that only tells its target that the path to it was not taken. */
	public static boolean isDeadPath(Event evt) {
		return evt.getMetaData() instanceof TransitionMetaData && ((TransitionMetaData) evt.getMetaData()).isDeadPath();
	}

	/** The units of work an event counts: 0 for a dead path, else its track count. */
	public static int countOf(Event evt) {
		return isDeadPath(evt) ? 0 : evt.getTrackCount();
	}

	/**
	 * The timeout of a running step expired (the timer entry is already gone, so the step drops
	 * its late result): the timeout transition, else the error handling, is taken from the
	 * pipeline the step started with. For a BoundaryTimerEvent, the timer attached to a step
	 * fired: if that step still runs, the boundary event's transitions are taken as new paths.
	 */
	public static void handleStepTimeout(ModelIdentifier modelIdentifier, String pid, String sid, Integer stepIter,
			IData pipe) throws ProcessException {
		PRTFragmentDef frag = ModelIndexer.getFragmentForStep(modelIdentifier, sid);
		if (frag == null) {
			return;
		}
		BaseStep sdef = frag.getStep(sid);
		QualityOfService qos = Storage.getModelQoS(modelIdentifier);
		ProcessData stack = Storage.getProcessStack(pid, qos.isVolatileTracking());
		ProcessStatus status = Storage.getStatus(pid, false, qos.isVolatileTracking());
		if (stack == null || !(status.isRunning(frag.isFailedNotEscalatedConsideredRunning())
				|| status.getStatus() == 7 || status.getStatus() == 8)) {
			return;
		}
		int iter = (stepIter == null) ? 1 : stepIter.intValue();
		StepDispatcherContext ctx = new StepDispatcherContext(pid, sdef, frag, qos, stack, iter, true);
		StepDispatcherAgent agent = new StepDispatcherAgent(ctx);
		if (sdef instanceof BoundaryTimerEvent) {
			BaseStep attached = frag.getStep(((BoundaryTimerEvent) sdef).getAttachedToStepId());
			if (attached != null && Storage.isActivityRunning(pid, attached)) {
				agent.fireBoundaryTimer(pipe);
			}
			return;
		}
		agent.takeTimeoutPath(pipe);
	}

	/**
	 * The subprocess (or called process) started by step psid of instance ppid ended without
	 * returning to it: a failure that escalates, or a cancel, fails the step (its error handling
	 * runs, in place of the return it waited for); an end or a failure that does not escalate is
	 * only logged.
	 */
	public static void handleSubprocessDone(ModelIdentifier parentModel, String ppid, String psid, String childPid,
			int childStatus, boolean escalateFailure, IData errorData) throws ProcessException {
		PRTFragmentDef frag = ModelIndexer.getFragmentForStep(parentModel, psid);
		if (frag == null) {
			return;
		}
		BaseStep sdef = frag.getStep(psid);
		QualityOfService qos = Storage.getModelQoS(parentModel);
		boolean volatileTracking = qos.isVolatileTracking();
		ProcessData stack = Storage.getProcessStack(ppid, volatileTracking);
		MessageLogger.logExecution(parentModel, ppid, 5, StepDispatcherAgent.MSG_SUB_RETURNED, ppid, psid, childPid,
				String.valueOf(childStatus));
		if (stack == null || childStatus == AuditStatus.ENDED || (childStatus == AuditStatus.FAILED && !escalateFailure)) {
			return;
		}
		ProcessStatus status = Storage.getStatus(ppid, false, volatileTracking);
		if (!status.isRunning(frag.isFailedNotEscalatedConsideredRunning())) {
			return;
		}
		StepState state;
		Storage.setStepLocked(ppid, psid);
		try {
			state = Storage.getStepState(ppid, psid, volatileTracking);
		}
		finally {
			Storage.setStepUnlocked(ppid, psid);
		}
		int iter = Math.max(1, state.getTryCount() - 1);
		StepDispatcherContext ctx = new StepDispatcherContext(ppid, sdef, frag, qos, stack, iter, true);
		StepDispatcherAgent agent = new StepDispatcherAgent(ctx);
		agent.failWaitingStep(state, childStatus == AuditStatus.CANCELLED ? "SubprocessCanceled" : "SubprocessError",
				errorData, StepDispatcherAgent.waitsForReturn(sdef) ? 1 : 0);
	}
}
