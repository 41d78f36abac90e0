package com.wm.app.prt.audit;

import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.storage.cache.ProcessAudit;
import com.wm.app.prt.storage.cache.ProcessAuditCache;

import java.util.UUID;

/**
 * Instance ids and process-level audit records.
 *
 * A process id is a 36-character unique id. One run of it is named by the combined id
 * "processId:iteration", e.g. "0f8e...-9a1c:2" (the storage cleaner's SQL relies on this layout:
 * the id in characters 1 to 36, the iteration from character 38). The audit tables keep the
 * process id and the iteration in separate columns.
 */
public final class AuditLogging {

	private static final char SEPARATOR = ':';

	private AuditLogging() {
	}

	/**
	 * A new process id: a random UUID in its 36-character text form.
	 */
	public static String newUniqueId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * The process id part of a combined id: the text before the last ':'. An id without ':' is
	 * already a process id and comes back unchanged; null gives null.
	 */
	public static String getProcessID(String pid) {
		if (pid == null) {
			return null;
		}
		int sep = pid.lastIndexOf(SEPARATOR);
		return sep == -1 ? pid : pid.substring(0, sep);
	}

	/**
	 * The iteration part of a combined id: the number after the last ':'. An id without ':' names
	 * no iteration and gives 1, the iteration every instance starts with. A part that is not a
	 * number throws NumberFormatException.
	 */
	public static int getIteration(String pid) {
		int sep = pid.lastIndexOf(SEPARATOR);
		return sep == -1 ? 1 : Integer.parseInt(pid.substring(sep + 1));
	}

	/**
	 * The combined id of one iteration of a process, e.g. ("abc", 2) gives "abc:2".
	 */
	public static String combineIds(String pid, int iteration) {
		return pid + SEPARATOR + iteration;
	}

	/**
	 * Records a control action a user took on an instance (suspend, resume, stop, restart, version
	 * change, coded as AuditStatus process codes) in PRA_PROCESS, with the user, the target step
	 * of a restart and the model the QoS belongs to. The audit level governs step records only
	 * (see AuditStep), so this record is written at every level.
	 *
	 * @param qos the model's quality of service
	 * @param pid combined id of the instance
	 * @param sid target step of a restart, or null
	 * @param stepIter iteration of that step, or null
	 * @param action the AuditStatus code of the action
	 * @param userName who asked for it
	 */
	public static void logProcessAction(QualityOfService qos, String pid, String sid, Integer stepIter,
			int action, String userName) {
		ProcessAuditCache.put(new ProcessAudit(getProcessID(pid), getIteration(pid), sid, stepIter,
				action, (qos == null) ? null : qos.getModelIdentifier(), userName));
	}
}
