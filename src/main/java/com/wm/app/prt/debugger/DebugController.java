package com.wm.app.prt.debugger;

import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.DebugStorageJDBC;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.IDataCodingUtil;

import java.util.Iterator;
import java.util.List;

/**
 * The engine's side of the process debugger, for instances that run in debug mode
 * (ProcessData.isDebug, PRTPROCESS.ISDEBUG). Calls for any other instance do nothing, so the
 * engine may make them for every instance.
 * <p>
 * It records the debug status of each instance and of each step iteration, with times, and the
 * steps held for the debugger (the eligible steps), in the tables of DebugStorageJDBC. A held
 * step is run by passing its stored context (DebugStepContext) to wm.prt.dispatch:dispatchStep.
 * <p>
 * Holding: in debug mode every step is held the first time it is about to run. shouldInterrupt
 * says so, and the engine then stores the step's context with markEligibleStep instead of
 * running it. When the step comes back with that context, shouldInterrupt finds and removes the
 * eligible record and lets it run.
 * <p>
 * Status codes (the step codes of the audit records, plus three for the process):
 * 1 started, 2 completed, 4 failed, 8 suspended, 16 waiting, 64 expired, 512 too many tries,
 * 768 unsatisfied join, 776 interrupted, 1024 canceled, 2048 resumed, 32768 resubmitted,
 * 33030 failed with the failure escalated. Times are milliseconds; 0 means not given and keeps
 * the time recorded before.
 * <p>
 * A failure of the debugger's storage is logged (message 5004) and never reaches the engine; a
 * step whose hold cannot be checked runs.
 */
public class DebugController {

	/** Status of the pending steps left when an instance is interrupted or ends. */
	private static final int STATUS_INTERRUPTED = 776;

	/** Step statuses after which the step iteration can no longer run. */
	private static final int[] FINAL_STEP_STATUSES = { 2, 4, 64, 512, 768, 776, 1024 };

	private static final DebugController instance = new DebugController();

	private DebugController() {
	}

	public static DebugController getInstance() {
		return instance;
	}

	/**
	 * Records the debug status of instance pid.
	 */
	public void logProcessStatus(String pid, long startTime, long endTime, int status) {
		try {
			if (isDebug(pid)) {
				DebugStorageJDBC.saveProcessStatus(pid, startTime, endTime, status);
			}
		}
		catch (Exception e) {
			MessageLogger.exceptionDebugger(5004, e, pid, null);
		}
	}

	/**
	 * Records the debug status of the iteration of step sid that was recorded last (the step's
	 * first iteration when none was). See the other form for eligible.
	 */
	public void logStepStatus(String pid, String sid, boolean eligible, long startTime, long endTime, int status) {
		try {
			if (isDebug(pid)) {
				DebugStorageJDBC.saveLatestStepStatus(pid, sid, eligible, startTime, endTime, status);
				if (!eligible && isFinal(status)) {
					DebugStorageJDBC.removeEligibleSteps(pid, sid);
				}
			}
		}
		catch (Exception e) {
			MessageLogger.exceptionDebugger(5004, e, pid, sid);
		}
	}

	/**
	 * Records the debug status of one iteration of step sid.
	 *
	 * @param eligible true when the step iteration stays held for the debugger with this status.
	 *        When false and the status ends the iteration (completed, failed, expired, too many
	 *        tries, unsatisfied join, interrupted, canceled), its eligible record is dropped, as it
	 *        can no longer be run.
	 */
	public void logStepStatus(String pid, String sid, String loopIteration, String stepIteration, boolean eligible,
			long startTime, long endTime, int status) {
		try {
			if (isDebug(pid)) {
				DebugStorageJDBC.saveStepStatus(pid, sid, loopIteration, stepIteration, eligible, startTime, endTime, status);
				if (!eligible && isFinal(status)) {
					DebugStorageJDBC.removeEligibleStep(pid, sid, loopIteration, stepIteration);
				}
			}
		}
		catch (Exception e) {
			MessageLogger.exceptionDebugger(5004, e, pid, sid);
		}
	}

	/**
	 * Records every step still held for instance pid as interrupted (776, ended now) and drops the
	 * eligible records, as the instance will not run them.
	 */
	public void cleanupEligibleStepsOnInterruptOrCompletion(String pid) {
		try {
			long now = System.currentTimeMillis();
			List<String[]> steps = DebugStorageJDBC.getEligibleSteps(pid);
			for (Iterator<String[]> it = steps.iterator(); it.hasNext();) {
				String[] step = it.next();
				DebugStorageJDBC.saveStepStatus(pid, step[0], step[1], step[2], false, 0L, now, STATUS_INTERRUPTED);
			}
			DebugStorageJDBC.removeEligibleSteps(pid);
		}
		catch (Exception e) {
			MessageLogger.exceptionDebugger(5004, e, pid, null);
		}
	}

	/**
	 * Whether the engine must hold the given step iteration of pid for the debugger instead of
	 * running it. True for a step of an instance in debug mode that is not recorded as eligible:
	 * the caller then stores it with markEligibleStep. A step that is recorded as eligible comes
	 * back from the debugger: its record is removed and it runs.
	 *
	 * @param released true when the caller already knows that the debugger released the step;
	 *        it then runs and any eligible record of it is removed
	 */
	public boolean shouldInterrupt(String pid, String sid, String loopIteration, String stepIteration, boolean released) {
		try {
			if (!isDebug(pid)) {
				return false;
			}
			boolean wasHeld = DebugStorageJDBC.removeEligibleStep(pid, sid, loopIteration, stepIteration);
			return !released && !wasHeld;
		}
		catch (Exception e) {
			MessageLogger.exceptionDebugger(5004, e, pid, sid);
			return false;
		}
	}

	/**
	 * Stores the context of a held step iteration, so that the debugger can run it later through
	 * wm.prt.dispatch:dispatchStep, and records the step as waiting (16) and eligible.
	 */
	public void markEligibleStep(String pid, String sid, DebugStepContext ctx, String loopIteration, String stepIteration) {
		try {
			DebugStorageJDBC.saveEligibleStep(pid, sid, loopIteration, stepIteration,
				IDataCodingUtil.binEncode(ctx.getIData()));
			DebugStorageJDBC.saveStepStatus(pid, sid, loopIteration, stepIteration, true, 0L, 0L, 16);
		}
		catch (Exception e) {
			MessageLogger.exceptionDebugger(5004, e, pid, sid);
		}
	}

	/**
	 * Whether pid runs in debug mode; an instance that cannot be found is not.
	 */
	private static boolean isDebug(String pid) throws Exception {
		ModelIdentifier modelIdentifier = Storage.getModelId(pid);
		return modelIdentifier != null && Storage.isDebug(pid, modelIdentifier);
	}

	private static boolean isFinal(int status) {
		for (int i = 0; i < FINAL_STEP_STATUSES.length; i++) {
			if (FINAL_STEP_STATUSES[i] == status) {
				return true;
			}
		}
		return false;
	}
}
