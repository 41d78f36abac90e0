package com.wm.app.prt;

import com.wm.app.prt.storage.StorageProcLock;

/**
 * The status of one process instance iteration (pid), as stored in PRTPROCESS.STATUS or in
 * memory, together with the lock held on it while the status is being changed.
 * <p>
 * Status codes:
 * <ul>
 * <li>0 unknown: no status is stored for the instance</li>
 * <li>1 running (every new instance starts here)</li>
 * <li>2 suspended</li>
 * <li>3 failed, the failure escalated</li>
 * <li>4 canceled</li>
 * <li>5 completed</li>
 * <li>6 running after a change of model version</li>
 * <li>7 canceling: the cancel transition is still running</li>
 * <li>8 failed, the failure not escalated</li>
 * <li>9 interrupted (a subprocess stopped with its parent)</li>
 * </ul>
 */
public class ProcessStatus {

	private static final int UNKNOWN = 0;
	private static final int RUNNING = 1;
	private static final int FAILED = 3;
	private static final int CANCELED = 4;
	private static final int COMPLETED = 5;
	private static final int VERSION_CHANGED = 6;
	private static final int FAILED_NOT_ESCALATED = 8;
	private static final int INTERRUPTED = 9;

	/** Status names by code, as shown in messages. */
	private static final String[] NAMES = {
		"unknown", "running", "suspended", "failed", "canceled", "completed",
		"running (version changed)", "canceling", "failed (not escalated)", "interrupted"
	};

	private final String pid;
	private int status;
	private StorageProcLock lock;

	public ProcessStatus(String pid, int status) {
		this.pid = pid;
		this.status = status;
	}

	public String getPid() {
		return pid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/** The lock taken when the status was read for a change, or null. */
	public StorageProcLock getLock() {
		return lock;
	}

	public void setLock(StorageProcLock lock) {
		this.lock = lock;
	}

	/**
	 * Running means running (1) or running after a version change (6). A failure that was not
	 * escalated (8) counts as running only when the model says so.
	 */
	public boolean isRunning(boolean failedNotEscalatedConsideredRunning) {
		return status == RUNNING
			|| status == VERSION_CHANGED
			|| (status == FAILED_NOT_ESCALATED && failedNotEscalatedConsideredRunning);
	}

	/**
	 * Completed means the iteration has ended: failed and escalated (3), canceled (4),
	 * completed (5) or interrupted (9). A failure that was not escalated (8) counts as completed
	 * only when the model says so.
	 */
	public boolean isCompleted(boolean failedNotEscalatedConsideredComplete) {
		return status == FAILED
			|| status == CANCELED
			|| status == COMPLETED
			|| status == INTERRUPTED
			|| (status == FAILED_NOT_ESCALATED && failedNotEscalatedConsideredComplete);
	}

	/** True when no status is stored for the instance (code 0). */
	public boolean isUknown() {
		return status == UNKNOWN;
	}

	/** The status name, for example "suspended"; a code outside the list gives its number. */
	public String toString() {
		if (status >= 0 && status < NAMES.length) {
			return NAMES[status];
		}
		return String.valueOf(status);
	}
}
