/*
 * Records each lifecycle change of a process step: every public method picks a status code, writes
 * an audit record only when the model's logging level allows it, and then publishes an EDA
 * step-change event whatever the level. The one exception is logStepResubmitted, which publishes
 * no event. All audit writes go through logStep. logStep queues a ProcessStepAudit in
 * ProcessAuditCache and, when model tracking is on, forwards the same status to
 * OptimizeLogging.logStep. For start and fail, the pipeline gets a "__stack" entry just for the
 * audit write, and it is removed straight after.
 */
package com.wm.app.prt.audit;

import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.model.LoggedDocument;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.cache.ProcessAuditCache;
import com.wm.app.prt.storage.cache.ProcessStepAudit;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.List;

public final class AuditStep {

	private AuditStep() {
	}

	/**
	 * The record's process ID and iteration both come from pid through AuditLogging. The system is
	 * SYS_IS for IS steps; otherwise the model's first fragment is fetched and the system becomes
	 * SYS_WF.
	 */
	private static void logStep(int status, ModelIdentifier modelIdentifier, String pid, String sid,
			Integer sIter, IData pipe, boolean systemIS, String subprocess, String externalId) throws ProcessException {
		Integer system = AuditConstants.SYS_IS;
		if (!systemIS) {
			PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
			frag.getStep(sid);
			system = AuditConstants.SYS_WF;
		}
		ProcessAuditCache.put(new ProcessStepAudit(AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid), sid, sIter, status, system, subprocess, pipe, externalId));

		// OptimizeLogging.logStep acts only on statuses 1, 2, 4 and 64. Any other status reaching
		// here returns there without sending anything.
		if (Storage.isModelTrackingEnabled(modelIdentifier)) {
			OptimizeLogging.logStep(pid, sid, sIter, status);
		}		
	}

	/**
	 * Passes systemIS true and isStartStep false, with no fields and no pipe. So an audit record
	 * is written only at logging level 5 or above, and the event carries no pipeline.
	 */
	public static void logStepStart(QualityOfService qos, ModelIdentifier modelIdentifier, String pid,
			String sid, Integer sIter) throws ProcessException {
		logStepStart(qos, modelIdentifier, pid, sid, sIter, null, null, true, false, null, null);
	}

	public static void logStepStart(QualityOfService qos, ModelIdentifier modelIdentifier, String pid,
			String sid, Integer sIter, List<LoggedDocument> loggedInputFields, IData pipe, boolean systemIS,
			boolean isStartStep, String subprocess, ProcessData stack)
	throws ProcessException {
		// Level 5 and up audits every step, while level 4 audits only the start step. For example,
		// level 4 with isStartStep false writes no record, but the event below is still published.
		if (qos.getLoggingLevel() >= 5
				|| (qos.getLoggingLevel() == 4 && isStartStep)) {
			IData pipelog = pipe;
			// The pipeline is stored only when resubmission is enabled for this step, or at level
			// 4. At level 5 with resubmission off, pipelog is null, so the stack add and remove
			// below do nothing.
			if (!qos.getEnableResubmissionValue(sid) && qos.getLoggingLevel() != 4)
				pipelog = null;
			addStackToPipe(pipelog, stack);
			logStep(1, modelIdentifier, pid, sid, sIter, pipelog, systemIS, subprocess, null);
			// Taking the entry out again keeps "__stack" from staying in the caller's pipeline
			// after auditing.
			removeStackFromPipe(pipelog);
		}

		// The event gets the original pipe, not pipelog, so the resubmission setting does not
		// affect what is published.
		EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter,
				1, loggedInputFields, pipe,
				qos.getEventLoggingLevel());
	}

	public static void logStepEnd(QualityOfService qos, ModelIdentifier modelIdentifier, String pid,
			String sid, Integer sIter) throws ProcessException {
		logStepEnd(qos, modelIdentifier, pid, sid, sIter, null, null, true, false);
	}

	public static void logStepEnd(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid,
			Integer sIter, List<LoggedDocument> loggedOutputFields, IData pipe, boolean systemIS,
			boolean isStartStep)
	throws ProcessException {
		if (qos.getLoggingLevel() >= 5
				|| (qos.getLoggingLevel() == 4 && isStartStep)) {
			// End records never carry a pipeline, even when one is passed in.
			logStep(2, modelIdentifier, pid, sid, sIter, null, systemIS, null, null);
		}

		EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter,
				2, loggedOutputFields, pipe, qos.getEventLoggingLevel());
	}

	public static void logStepFail(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid,
			Integer sIter, IData pipe, boolean systemIS, ProcessData stack)
	throws ProcessException {
		// Failures are audited from level 2 upward, which is a lower threshold than for any other
		// status here.
		if (qos.getLoggingLevel() >= 2) {
			addStackToPipe(pipe, stack);
			logStep(4, modelIdentifier, pid, sid, sIter, pipe, systemIS, null, null);
			removeStackFromPipe(pipe);
		}

		// Unlike start and end, the failure event carries no pipeline or logged fields.
		EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter,
				4, qos.getEventLoggingLevel());
	}

	public static void logStepWait(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid,
			Integer sIter, boolean systemIS, boolean isStartStep, IData pipe)
	throws ProcessException {
		if (qos.getLoggingLevel() >= 5
				|| (qos.getLoggingLevel() == 4 && isStartStep)) {
			logStep(16, modelIdentifier, pid, sid, sIter, pipe, systemIS, null, null);
		}

		EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter,
				16, qos.getEventLoggingLevel());
	}

	public static void logStepExpire(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid,
			Integer sIter, boolean systemIS, boolean isStartStep)
	throws ProcessException {
		if (qos.getLoggingLevel() >= 5
				|| (qos.getLoggingLevel() == 4 && isStartStep)) {
			// Status 64 is one of the few codes Optimize acts on; there it becomes a timeout
			// error, if tracking is enabled.
			logStep(64, modelIdentifier, pid, sid, sIter, null, systemIS, null, null);
		}

		EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter,
				64, qos.getEventLoggingLevel());
	}

	public static void logStepInterrupted(QualityOfService qos, ModelIdentifier modelIdentifier, String pid,
			String sid, Integer sIter, boolean systemIS, boolean isStartStep)
	throws ProcessException {
		if (qos.getLoggingLevel() >= 5
				|| (qos.getLoggingLevel() == 4 && isStartStep)) {
			logStep(776, modelIdentifier, pid, sid, sIter, null, systemIS, null, null);
		}

		EventPublish.publishEDAProcessStepInstanceChange(
				modelIdentifier, pid, sid, sIter, 776, qos.getEventLoggingLevel());
	}

	public static void logStepTooManyTries(QualityOfService qos, ModelIdentifier modelIdentifier, String pid,
			String sid, Integer sIter, boolean systemIS, boolean isStartStep)
	throws ProcessException {
		if (qos.getLoggingLevel() >= 5
				|| (qos.getLoggingLevel() == 4 && isStartStep)) {
			logStep(512,
					modelIdentifier, pid, sid, sIter, null, systemIS, null, null);
		}

		EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter,
				512, qos.getEventLoggingLevel());
	}

	public static void logStepUnsatisfiedJoin(QualityOfService qos, ModelIdentifier modelIdentifier, String pid,
			String sid, Integer sIter, IData pipe, boolean systemIS, boolean isStartStep)
	throws ProcessException {
		if (qos.getLoggingLevel() >= 5
				|| (qos.getLoggingLevel() == 4 && isStartStep)) {
			logStep(768, modelIdentifier, pid, sid, sIter, pipe, systemIS, null, null);
		}

		EventPublish.publishEDAProcessStepInstanceChange(
				modelIdentifier, pid, sid, sIter, 768, qos.getEventLoggingLevel());
	}

	public static void logStepCanceled(QualityOfService qos, ModelIdentifier modelIdentifier,
			String pid, String sid, Integer sIter, IData pipe, boolean systemIS)
	throws ProcessException {
		// isStartStep plays no part here, so cancellations are audited only at level 5 and above.
		if (qos.getLoggingLevel() >= 5) {
			logStep(1024, modelIdentifier, pid, sid, sIter, pipe, systemIS, null, null);
		}

		EventPublish.publishEDAProcessStepInstanceChange(
				modelIdentifier, pid, sid, sIter, 1024, qos.getEventLoggingLevel());
	}

	public static void logStepExternalId(QualityOfService qos, ModelIdentifier modelIdentifier,
			String pid, String sid, Integer sIter, IData pipe,
			boolean systemIS, String externalId)
	throws ProcessException {
		if (qos.getLoggingLevel() >= 5) {
			// This is the only status that passes externalId into the audit record.
			logStep(33033, modelIdentifier, pid, sid, sIter, pipe, systemIS, null, externalId);
		}

		EventPublish.publishEDAProcessStepInstanceChange(
				modelIdentifier, pid, sid, sIter, 33033, qos.getEventLoggingLevel());
	}

	public static void logStepResubmitted(QualityOfService qos, ModelIdentifier modelIdentifier,
			String pid, String sid, Integer sIter, boolean systemIS)
	throws ProcessException {
		// Resubmission is audited only, and no EDA event follows.
		if (qos.getLoggingLevel() >= 5) {
			logStep(32768, modelIdentifier, pid, sid, sIter, null, systemIS, null, null);
		}
	}

	/**
	 * set the pipeline's stack property, replacing any previous one.
	 * @param pipe input pipeline
	 * @param stack stack entry to add
	 */
	private static void addStackToPipe(IData pipe, ProcessData stack) {
		// With a null pipe there is nothing to attach, which is the case when start logging
		// dropped the pipeline.
		if (pipe != null) {
			IDataCursor pipeCur = pipe.getCursor();
			IDataUtil.remove(pipeCur, "__stack");
			IDataUtil.put(pipeCur, "__stack", stack);
			pipeCur.destroy();
		}
	}

	/**
	 * remove the stack reference to return the pipeline to its original state 
	 * @param pipe input pipeline
	 */
	private static void removeStackFromPipe(IData pipe) {
		if (pipe != null) {
			IDataCursor pipeCur = pipe.getCursor();
			IDataUtil.remove(pipeCur, "__stack");
			pipeCur.destroy();
		}
	}
}
