package com.wm.app.prt.audit;

import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.cache.AuditStatus;
import com.wm.app.prt.storage.cache.ProcessAudit;
import com.wm.app.prt.storage.cache.ProcessAuditCache;
import com.wm.app.prt.util.ProcessData;
import com.wm.util.StringUtils;

/**
 * Static helpers for process audit: what happened to an instance as a whole (started, ended,
 * suspended, ...). Each call writes one PRA_PROCESS record with the matching AuditStatus code when
 * the QualityOfService logging level allows it, sends the analytics event with that record, and
 * publishes the EDA process change event (except for a resubmission, as for steps in AuditStep).
 * <p>
 * Audit levels, as AuditStep applies them to steps: level 1 writes no record, level 2 only the
 * failure records, level 3 and above every process record (level 4 adds the start steps, level 5
 * every step).
 * <p>
 * The analytics event goes out only together with the audit record, and only for a model with
 * tracking enabled, as in AuditStep. It carries the status codes OptimizeLogging maps (the codes
 * the debugger shows for an instance): 1 started, 2 ended, 4 failed, 8 suspended, 1024 canceled,
 * 2048 resumed, 33030 failed and escalated. A version change, a resubmission and an interruption
 * have no analytics operation and send none. The EDA event carries the AuditStatus code of the
 * record, as the step events carry the step record's code, and is published whatever the audit
 * level is; the event logging level decides inside EventPublish.
 */
public final class AuditProcess {

	/** Lowest audit level that writes the process records. */
	private static final int PROCESS_LEVEL = 3;

	/** Lowest audit level that writes the failure records, as for step failures. */
	private static final int FAILURE_LEVEL = 2;

	/** Status codes of the analytics events (see OptimizeLogging.logProcess); 0 sends none. */
	private static final int OPT_NONE = 0;
	static final int OPT_STARTED = 1;
	static final int OPT_ENDED = 2;
	static final int OPT_FAILED = 4;
	static final int OPT_SUSPENDED = 8;
	static final int OPT_CANCELED = 1024;
	static final int OPT_RESUMED = 2048;
	static final int OPT_FAILED_ESCALATED = 33030;

	private AuditProcess() {
	}

	/**
	 * Writes the record, sends the analytics event with it and publishes the EDA event.
	 *
	 * @param minLevel lowest audit level that writes the record
	 * @param optimizeStatus analytics status code, or OPT_NONE
	 * @param escalateFailure passed on to the analytics event (a failure is sent as a cancel only
	 *        when it is escalated)
	 * @param publishEvent whether the EDA process change event is published
	 */
	private static void logProcess(QualityOfService qos, String pid, ProcessData stack,
			ModelIdentifier modelIdentifier, int status, int minLevel, int optimizeStatus,
			boolean escalateFailure, boolean publishEvent) throws ProcessException {
		if (qos.getLoggingLevel() >= minLevel) {
			// The record's process ID and iteration both come from pid, in the form AuditLogging
			// parses. An engine record names no user and no step.
			ProcessAuditCache.put(new ProcessAudit(AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid),
					null, null, status, modelIdentifier, null));

			if (optimizeStatus != OPT_NONE && Storage.isModelTrackingEnabled(modelIdentifier)) {
				String ppid = (stack == null) ? null : stack.getParentInstance();
				OptimizeLogging.logProcess(pid, ppid, modelIdentifier, optimizeStatus, escalateFailure);
			}
		}

		if (publishEvent) {
			EventPublish.publishEDAProcessInstanceChange(modelIdentifier, pid, status, qos.getEventLoggingLevel());
		}
	}

	/**
	 * An instance started: created at its start step, recreated for a resubmission, running again
	 * after a failure, or a parent running again after its child was resubmitted.
	 * <p>
	 * ProcessAuditCache writes every record at once, so the start record is stored now whether or
	 * not logProcImmediately asks for it (the caller sets it when no start step record will follow:
	 * a skipped start step, or a level 4 restart at a step that is not a start step).
	 *
	 * @param stack the instance's process stack, or null
	 * @param logFriendlyId whether the friendly ID that the stack carries (its custom ID) is to be
	 *        recorded for the instance. A new instance's stored context is created without it, so
	 *        it is saved here, where Storage.getCustomID and the analytics display name read it.
	 *        A recreated instance kept its own and passes false.
	 * @param logProcImmediately see above
	 */
	public static void logProcessStarted(QualityOfService qos, String pid, ProcessData stack,
			ModelIdentifier modelIdentifier, boolean logFriendlyId, boolean logProcImmediately) throws ProcessException {
		if (logFriendlyId && stack != null && StringUtils.neitherNullNorEmpty(stack.getCustomID())) {
			Storage.saveCustomID(pid, stack.getCustomID());
		}
		logProcess(qos, pid, stack, modelIdentifier, AuditStatus.STARTED, PROCESS_LEVEL, OPT_STARTED, false, true);
	}

	public static void logProcessEnded(QualityOfService qos, String pid, ProcessData stack,
			ModelIdentifier modelIdentifier) throws ProcessException {
		logProcess(qos, pid, stack, modelIdentifier, AuditStatus.ENDED, PROCESS_LEVEL, OPT_ENDED, false, true);
	}

	public static void logProcessSuspended(QualityOfService qos, String pid, ProcessData stack,
			ModelIdentifier modelIdentifier) throws ProcessException {
		logProcess(qos, pid, stack, modelIdentifier, AuditStatus.SUSPENDED, PROCESS_LEVEL, OPT_SUSPENDED, false, true);
	}

	public static void logProcessResumed(QualityOfService qos, String pid, ProcessData stack,
			ModelIdentifier modelIdentifier) throws ProcessException {
		logProcess(qos, pid, stack, modelIdentifier, AuditStatus.RESUMED, PROCESS_LEVEL, OPT_RESUMED, false, true);
	}

	public static void logProcessCanceled(QualityOfService qos, String pid, ProcessData stack,
			ModelIdentifier modelIdentifier) throws ProcessException {
		logProcess(qos, pid, stack, modelIdentifier, AuditStatus.CANCELLED, PROCESS_LEVEL, OPT_CANCELED, false, true);
	}

	/**
	 * A failure passed on to the parent (or, under the new escalation policy, escalated without
	 * one). Written from level 2 up, like every failure.
	 */
	public static void logProcessFailedEscalated(QualityOfService qos, String pid, ProcessData stack,
			ModelIdentifier modelIdentifier) throws ProcessException {
		logProcess(qos, pid, stack, modelIdentifier, AuditStatus.FAILED_ESCALATED, FAILURE_LEVEL, OPT_FAILED_ESCALATED, true, true);
	}

	/**
	 * A failure recorded as failed. escalateFailure only changes the analytics event: an escalated
	 * failure of an instance without a parent (old escalation policy) is sent as a cancel.
	 */
	public static void logProcessFailed(QualityOfService qos, String pid, ProcessData stack,
			ModelIdentifier modelIdentifier, boolean escalateFailure) throws ProcessException {
		logProcess(qos, pid, stack, modelIdentifier, AuditStatus.FAILED, FAILURE_LEVEL, OPT_FAILED, escalateFailure, true);
	}

	/**
	 * The instance moved to the enabled version of its model; modelIdentifier names that version,
	 * so the record carries the new version.
	 */
	public static void logProcessChangeVersion(QualityOfService qos, String pid, ProcessData stack,
			ModelIdentifier modelIdentifier) throws ProcessException {
		logProcess(qos, pid, stack, modelIdentifier, AuditStatus.VERSION_CHANGED, PROCESS_LEVEL, OPT_NONE, false, true);
	}

	/**
	 * No EDA event is published for a resubmission, as for a step resubmission; only the audit
	 * record is written.
	 */
	public static void logProcessResubmitted(QualityOfService qos, String pid, ProcessData stack,
			ModelIdentifier modelIdentifier) throws ProcessException {
		logProcess(qos, pid, stack, modelIdentifier, AuditStatus.RESUBMITTED, PROCESS_LEVEL, OPT_NONE, false, false);
	}

	/** A subprocess instance stopped because its parent step was interrupted. */
	public static void logProcessInterrupted(QualityOfService qos, String pid, ProcessData stack,
			ModelIdentifier modelIdentifier) throws ProcessException {
		logProcess(qos, pid, stack, modelIdentifier, AuditStatus.INTERRUPTED, PROCESS_LEVEL, OPT_NONE, false, true);
	}
}
