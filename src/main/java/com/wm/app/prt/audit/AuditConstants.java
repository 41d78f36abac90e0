package com.wm.app.prt.audit;

/**
 * Constants of the audit records.
 */
public final class AuditConstants {

	/**
	 * The system that ran a step, stored with each step audit record (PRA_PROCESS_STEP.SYSTEMTYPE):
	 * SYS_IS for a step flagged as a server step (BaseStep.isISStep), SYS_WF for every other step
	 * of the process model.
	 */
	public static final Integer SYS_IS = Integer.valueOf(1);
	public static final Integer SYS_WF = Integer.valueOf(2);

	private AuditConstants() {
	}
}
