package com.wm.app.prt.storage.cache;

/**
 * Status codes of the audit records.
 *
 * Process records (PRA_PROCESS.STATUS) use the codes below. A user's control action is recorded
 * with the code wm.prt.monitor maps it to: restart 3, suspend 4, resume 5, stop 6, version
 * change 7. The *_INT forms are the same codes boxed, as the engine passes the outcome of a
 * finished instance on to its parent.
 *
 * Step records (PRA_PROCESS_STEP.STATUS) use the codes AuditStep writes: 1 started, 2 completed,
 * 4 failed, 16 waiting, 64 expired, 512 too many tries, 768 unsatisfied join, 776 interrupted,
 * 1024 cancelled, 32768 resubmitted, 33033 external id set.
 */
public final class AuditStatus {

	public static final int STARTED = 1;
	public static final int ENDED = 2;
	public static final int RESUBMITTED = 3;
	public static final int SUSPENDED = 4;
	public static final int RESUMED = 5;
	public static final int CANCELLED = 6;
	public static final int VERSION_CHANGED = 7;
	public static final int FAILED = 8;
	public static final int FAILED_ESCALATED = 9;
	public static final int INTERRUPTED = 10;

	public static final Integer ENDED_INT = Integer.valueOf(ENDED);
	public static final Integer CANCELLED_INT = Integer.valueOf(CANCELLED);
	public static final Integer FAILED_INT = Integer.valueOf(FAILED);

	private AuditStatus() {
	}
}
