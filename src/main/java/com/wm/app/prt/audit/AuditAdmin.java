package com.wm.app.prt.audit;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.storage.StorageJDBC;

/**
 * Package start of the audit subsystem.
 * <p>
 * The other parts start elsewhere: Storage.init checks the audit tables (ProcessAuditCache) and
 * starts the retry of unwritten records (FailedProcessAuditCache), and the package start calls
 * OptimizeLogging.init with the settings. What is left to the audit subsystem itself is its
 * database: init reads the schema level of the ProcessAudit database, which records it in the
 * HealthCheck as the runtime's start-up findings.
 */
public final class AuditAdmin {

	private AuditAdmin() {
	}

	/**
	 * Reads the ProcessAudit schema level. It never stops the package start: a database without
	 * the level leaves HealthCheck at 0, and an unreachable pool is logged (message 512), so that
	 * the audit database's absence shows in the log before the first record fails.
	 */
	public static void init() {
		try {
			StorageJDBC.getProcessAuditDBVersion();
		} catch (ISRuntimeException e) {
			MessageLogger.exceptionGeneral(512, e);
		}
	}
}
