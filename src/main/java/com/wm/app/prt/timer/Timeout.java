package com.wm.app.prt.timer;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceThread;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.Storage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.timer.TimerThread;

import java.util.Date;

/**
 * A timer of a process instance that the timer thread pops when it expires. The kind of timer
 * is the TIMERTYPE of its stored entry.
 */
public abstract class Timeout {

	/** Timer of the whole instance (stored without a step ID). */
	public static final Integer PROCESS_TIMEOUT_TYPE = Integer.valueOf(1);

	/** Timer of one step execution; its entry carries the step pipeline. */
	public static final Integer STEP_TIMEOUT_TYPE = Integer.valueOf(2);

	/** Timer of a join step waiting for its inputs. */
	public static final Integer JOIN_TIMEOUT_TYPE = Integer.valueOf(3);

	/**
	 * The service that runs the timeout handling of the engine. It is the step dispatch service,
	 * given the TimeoutType of the expired timer.
	 */
	private static final String HANDLE_TIMEOUT_SVC = "wm.prt.dispatch:dispatchStep";

	protected final String processId;

	protected final ModelIdentifier modelIdentifier;

	public Timeout(String processId, ModelIdentifier modelIdentifier) {
		this.processId = processId;
		this.modelIdentifier = modelIdentifier;
	}

	/**
	 * Handles the expiry of this timer.
	 */
	public abstract void pop() throws ProcessException;

	/**
	 * The timeout for a stored entry, by its timeout type. An entry of unknown type, or whose
	 * instance no longer has a model, gives null and is not popped.
	 */
	public static Timeout getTimeout(TimerEntry entry) {
		if (entry == null || entry.getModelIdentifier() == null) {
			return null;
		}
		int type = entry.getTimeoutType();
		if (type == JOIN_TIMEOUT_TYPE.intValue()) {
			return new JoinTimeout(entry);
		}
		if (type == PROCESS_TIMEOUT_TYPE.intValue()) {
			return new StoredTimeout(entry, "processTimeout");
		}
		if (type == STEP_TIMEOUT_TYPE.intValue()) {
			return new StoredTimeout(entry, "stepTimeout");
		}
		return null;
	}

	/**
	 * Tells the timer thread that a timer now expires at the given date. The thread wakes up if
	 * that is earlier than the expiry it waits for. Before the timer thread is started nothing is
	 * done: at its start the earliest stored expiry is scheduled.
	 */
	public static void schedule(Date expires) {
		TimerThread timerThread = TimerThread.getInProcess();
		if (timerThread != null && expires != null) {
			timerThread.schedule(expires);
		}
	}

	/**
	 * Starts the timeout handling of the engine for this instance on a server thread, so the
	 * timer thread goes on with the other expired timers. The handling service gets
	 * ProcessInstanceID, ProcessModelID, ProcessModelVersion, TargetStepID (the step, absent for
	 * a process timeout), TimeoutType (for example "joinTimeout"), UseOptimizeVolatileTracking
	 * and InputExec (both true), and, when given, StepIteration (as text) and Pipeline (the
	 * stored step pipeline). Without a session of its own the thread runs as the timer thread's
	 * session.
	 */
	protected void invokeHandleTimeout(String pid, String stepId, Integer stepIter,
			ModelIdentifier mid, String timeoutType, IData pipe) {
		IData input = IDataFactory.create();
		IDataCursor cursor = input.getCursor();
		IDataUtil.put(cursor, "ProcessInstanceID", pid);
		IDataUtil.put(cursor, "ProcessModelID", mid.getModelId());
		IDataUtil.put(cursor, "ProcessModelVersion", mid.getModelVersion());
		if (stepId != null) {
			IDataUtil.put(cursor, "TargetStepID", stepId);
		}
		IDataUtil.put(cursor, "TimeoutType", timeoutType);
		IDataUtil.put(cursor, "UseOptimizeVolatileTracking", Boolean.TRUE);
		IDataUtil.put(cursor, "InputExec", Boolean.TRUE);
		if (stepIter != null) {
			IDataUtil.put(cursor, "StepIteration", stepIter.toString());
		}
		if (pipe != null) {
			IDataUtil.put(cursor, "Pipeline", pipe);
		}
		cursor.destroy();

		Session session = Service.getSession();
		if (session == null) {
			session = TimerThread.getSession();
		}
		ThreadManager.runTarget(new ServiceThread(NSName.create(HANDLE_TIMEOUT_SVC), session, input));
	}

	public String toString() {
		return "Timeout: PID=" + processId + ",Model=" + modelIdentifier;
	}

	/**
	 * A process or step timer: it fires once. Its entry is removed before its handling starts,
	 * so a later pass of the timer thread does not fire it again; an entry already removed (the
	 * instance ended or the step finished) is not handled.
	 */
	private static final class StoredTimeout extends Timeout {

		private final String stepId;

		private final int stepIter;

		private final int timeoutType;

		private final String timeoutName;

		private final IData pipe;

		StoredTimeout(TimerEntry entry, String timeoutName) {
			super(entry.getProcessId(), entry.getModelIdentifier());
			this.stepId = entry.getStepId();
			this.stepIter = entry.getStepIter();
			this.timeoutType = entry.getTimeoutType();
			this.timeoutName = timeoutName;
			this.pipe = entry.getPipe();
		}

		public void pop() throws ProcessException {
			boolean volatileTracking = Storage.getModelQoS(this.modelIdentifier).isVolatileTracking();
			// one check and removal at a time: after a restart of the timer thread two loops may
			// pop the same entry
			synchronized (StoredTimeout.class) {
				if (!Storage.hasTimerEntry(this.processId, this.stepId, Integer.valueOf(this.stepIter),
						volatileTracking, this.timeoutType)) {
					return;
				}
				Storage.removeTimerEntry(this.processId, this.stepId, Integer.valueOf(this.stepIter),
						volatileTracking, this.timeoutType);
			}
			invokeHandleTimeout(this.processId, this.stepId,
					this.stepId != null ? Integer.valueOf(this.stepIter) : null,
					this.modelIdentifier, this.timeoutName, this.pipe);
		}

		public String toString() {
			return super.toString() + ",Type=" + this.timeoutName + ",SID=" + this.stepId
				+ ",ITER=" + this.stepIter;
		}
	}
}
