/*
 * Turns process-instance change events into status transitions. An event is an IData map built by
 * the createChangeEvent overloads. It carries the instance id, the iteration as a string, the
 * model id and version, an action name, two flags, and optional RestartParameters.
 * handleChangeCommand reads and checks the event, resolves the action name to a numeric code, then
 * either drives model-wide trigger and instance handling for codes 10 and 11 or, holding the
 * per-instance status lock, hands the combined id to handleStatusChange. handleStatusChange
 * dispatches the change to InstanceManager. handleBulkChangeCommand only evicts the cached entry
 * for the combined id.
 */
package com.wm.app.prt;

import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.ArrayUtils;

import java.util.Date;

public final class StatusManager
{
	/**
	 * Only static members are used; the private constructor blocks instantiation.
	 */
	private StatusManager()
	{
	}
	
	/**
	 * Joins instance id and iteration with AuditLogging.combineIds and evicts that key from
	 * StorageMemory; no lock is taken and no status changes. A missing or non-numeric iteration
	 * makes Integer.valueOf throw NumberFormatException.
	 */
	public static void handleBulkChangeCommand(IData evt) throws ProcessException
	{
		IDataCursor evtCursor = evt.getCursor();
		String pid = IDataUtil.getString(evtCursor, "ProcessInstanceID");
		Integer iter = Integer.valueOf(IDataUtil.getString(evtCursor, "ProcessIteration"));
		evtCursor.destroy();
		String combinedId = AuditLogging.combineIds(pid, iter);
		StorageMemory.cleanCache(combinedId, true);
	}

	/**
	 * Checks and applies one change event. When startTime is non-null and performance collection
	 * is enabled, the CPU time from startTime to the end of the change is recorded.
	 */
	public static void handleChangeCommand(IData evt, Date startTime) throws ProcessException
	{
		IDataCursor evtCursor = evt.getCursor();
		int act = PRTConstants.instanceAction(IDataUtil.getString(evtCursor, "Action"));
		String pid = IDataUtil.getString(evtCursor, "ProcessInstanceID");
		Integer iter = Integer.valueOf(IDataUtil.getString(evtCursor, "ProcessIteration"));
		ModelIdentifier modelIdentifier = new ModelIdentifier(IDataUtil.getString(evtCursor, "ProcessModelID"),	
															  IDataUtil.getString(evtCursor, "ProcessModelVersion"));
		// frag may be null. Here it only feeds the completion check below, and handleStatusChange
		// does nothing for a model without a first fragment.
		PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
		boolean localUpdatesOnly = IDataUtil.getBoolean(evtCursor, "LocalUpdatesOnly");
		boolean escalateFailure = IDataUtil.getBoolean(evtCursor, "EscalateFailure");
		QualityOfService qos = Storage.getModelQoS(modelIdentifier);
		boolean volatileTracking = qos.isVolatileTracking();
		String combinedId = AuditLogging.combineIds(pid, iter);
		IData pipe = null;
		String tgt = null;
		// Defaults for non-restart actions are no target, target iteration 0 and input execution
		// on. Only the restart branch overwrites them.
		Integer tgtIter = Integer.valueOf(0);
		boolean inputExec = true;
		// 5: process restart, 12: step restart
		if (act == 5 || act == 12) {
			IData rpm = IDataUtil.getIData(evtCursor, "RestartParameters");
			if (rpm == null) {
				// Each early throw destroys the event cursor itself, because the normal destroy
				// after this block would be skipped.
				evtCursor.destroy();
				throw new ProcessException(PRTExceptionConstants.EXC_SM_NOPARAMS, ArrayUtils.ary(pid));
			}
			IDataCursor rpmCursor = rpm.getCursor();
			tgt = IDataUtil.getString(rpmCursor, "TargetStepID");	
			String tgtIterStr =  IDataUtil.getString(rpmCursor, "TargetStepIteration");	
			// The target iteration is optional and stays 0 when absent.
			if (tgtIterStr != null) {
			    tgtIter =  Integer.valueOf(IDataUtil.getString(rpmCursor, "TargetStepIteration"));
			}
			if (tgt == null) {
				evtCursor.destroy();
				throw new ProcessException(PRTExceptionConstants.EXC_SM_MISSTGT, ArrayUtils.ary(pid));
			}	
			byte[] bpipe = (byte[]) IDataUtil.get(rpmCursor, "Pipeline");
			if (bpipe == null) {
				evtCursor.destroy();
				throw new ProcessException(PRTExceptionConstants.EXC_SM_MISSPIPE, ArrayUtils.ary(pid));
			}
			// The pipeline travels as bytes, as createChangeEvent stores it, and is decoded back
			// into IData here.
			pipe = IDataCodingUtil.binDecode(bpipe);
			// A process restart also needs ProcessData with LastEvents inside the decoded
			// pipeline, or it is rejected.
			if (act == 5) {
				IDataCursor pipeCursor = pipe.getCursor();
				ProcessData stack = (ProcessData) IDataUtil.get(pipeCursor, "__stack");
				IData procData = IDataUtil.getIData(pipeCursor, "ProcessData");
				pipeCursor.destroy();
				if (procData == null) {
					evtCursor.destroy();
					throw new ProcessException(PRTExceptionConstants.EXC_SM_NOPDATA, ArrayUtils.ary(pid));
				}
				IDataCursor pdCursor = procData.getCursor();
				IData lastEvents = IDataUtil.getIData(pdCursor, "LastEvents");
				pdCursor.destroy();
				if (lastEvents == null) {
					evtCursor.destroy();
					throw new ProcessException(PRTExceptionConstants.EXC_SM_NOLEVT, ArrayUtils.ary(pid));
				}
				// Refuses a restart when the stack marks a top-level agile process and Storage
				// reports the instance as not running. A null stack skips this check.
				if (stack != null && stack.getParentInstance() == null && stack.isAgileProcess() && !Storage.isRunning(combinedId)) {
					evtCursor.destroy();
					throw new ProcessException(PRTExceptionConstants.EXC_SM_FORBID, ArrayUtils.ary(pid));
				}
			}
			if (act == 12) {
				Object inputExecVal = IDataUtil.get(rpmCursor, "InputExec");	
				// Only a real Boolean overrides the default. A missing or non-Boolean value leaves
				// inputExec true.
				if (inputExecVal instanceof Boolean) {
                   inputExec = ((Boolean)inputExecVal).booleanValue();
				}
			}
			rpmCursor.destroy();
		}
		evtCursor.destroy();
		switch (act) {
			// Code 10 calls the trigger with true before touching instances, while code 11 passes
			// false and runs in the reverse order. Neither branch takes the status lock or calls
			// handleStatusChange.
			case 10:	
				ModelManager.suspendOrResumeInputTrigger(modelIdentifier, true);
				InstanceManager.suspendOrResumeAllInstances(modelIdentifier, act);	
				break;
			case 11:	
				InstanceManager.suspendOrResumeAllInstances(modelIdentifier, act);
				ModelManager.suspendOrResumeInputTrigger(modelIdentifier, false);
				break;
			default:
				// The status lock is taken inside the monitor, but handleStatusChange runs outside
				// it. The finally block releases the lock even if reading the status or the change
				// throws.
				StringBuffer syncVar = InstanceManager.getStatusSyncVar(pid);
				try {
					synchronized (syncVar) {
						InstanceManager.lockStatusSyncVar(syncVar);
						ProcessStatus current = Storage.getStatus(combinedId, false, volatileTracking);
						// A restart of an instance whose status is unknown or completed runs as
						// the next iteration. For example, a completed instance P at iteration 1
						// becomes iteration 2, and combinedId is rebuilt from P and 2. The first
						// fragment decides whether failed-but-not-escalated counts as complete;
						// without a fragment it does not.
						if (act == 5 && (current.isUknown() || current.isCompleted(frag != null ? frag.isFailedNotEscalatedConsideredComplete() : false))) {
							iter = Integer.valueOf(iter.intValue() + 1);
							combinedId = AuditLogging.combineIds(pid, iter);
						}
					}
					handleStatusChange(act, combinedId, modelIdentifier, tgt, tgtIter, pipe, localUpdatesOnly, escalateFailure, inputExec);
					// CPU time is recorded after the change, against the bare instance id rather
					// than the combined id.
					if (PerformanceCollector.isPerfCollectionEnabled() && startTime != null) {
					    PerformanceCollector.addInstanceCPUTime(pid, modelIdentifier, startTime, new Date());
					}
				} finally {
					synchronized (syncVar) {
						InstanceManager.unlockStatusSyncVar(syncVar);
					}
				}
				break;
		}
	}
	
	/**
	 * Its pid parameter receives the combined id. Returns true without logging when the model has
	 * no first fragment. Otherwise it logs the action, then returns true for a handled code and
	 * false for any other code.
	 */
	private static boolean handleStatusChange(int act, String pid, ModelIdentifier modelIdentifier, String tgt, Integer tgtIter,
											  IData pipe, boolean localUpdatesOnly, boolean escalateFailure, boolean inputExec) throws ProcessException
	{
		PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
		if (frag == null) {
			return true;
		}
		QualityOfService qos = Storage.getModelQoS(modelIdentifier);
		MessageLogger.logExecution(modelIdentifier, pid, 5, 550, pid, PRTConstants.instanceAction(act));
		switch (act) {
			case 0:	
				InstanceManager.markInstanceRunning(pid, frag, qos, localUpdatesOnly);
				return true;
			case 1:
				InstanceManager.markInstanceSuspended(pid, frag, qos, localUpdatesOnly, true);
				return true;
			case 2:
				InstanceManager.markInstanceResumed(pid, frag, qos, localUpdatesOnly, true);
				return true;
			case 3:	
				InstanceManager.markInstanceCanceled(pid, frag, qos, localUpdatesOnly);
				return true;
			case 4:	
				InstanceManager.markInstanceFailed(pid, frag, qos, localUpdatesOnly, escalateFailure, null);
				return true;
			// Codes 6 and 7 share one handler. pipe is non-null only for restart events, so these
			// codes normally pass null.
			case 6:
			case 7:
				InstanceManager.markInstanceDone(pid, null, frag, qos, pipe, localUpdatesOnly, true);
				return true;
			case 5:
				InstanceManager.restartProcess(pid, modelIdentifier, tgt, tgtIter, pipe);
				return true;
			case 8:
				InstanceManager.markInstanceChangeVersion(pid, frag, qos, localUpdatesOnly);
				return true;
			case 9:
				InstanceManager.restartParentProcess(pid, modelIdentifier);
				return true;
			case 12:
				InstanceManager.restartStep(pid, modelIdentifier, tgt, frag, true, qos, pipe, inputExec);
				return true;		
		}
		return false;
	}
	
	/**
	 * Short form with no restart parameters.
	 */
	public static IData createChangeEvent(String pid, Integer iteration,  ModelIdentifier modelIdentifier, String action, Boolean localUpdatesOnly, Boolean escalateFailure)
	{
		return createChangeEvent(pid, iteration, modelIdentifier, action, localUpdatesOnly, escalateFailure, null, null, null);
	}

	/**
	 * Builds an event in the shape handleChangeCommand reads. The Boolean flags are stored as
	 * given and may be null. RestartParameters is added only when a pipeline or a target step is
	 * given. A null target or pipeline inside it is rejected later by handleChangeCommand.
	 */
	public static IData createChangeEvent(String pid, Integer iteration,  ModelIdentifier modelIdentifier, String action, Boolean localUpdatesOnly, Boolean escalateFailure, byte[] pipe, String targetSid, Boolean inputExec)
	{
		IData evt = IDataFactory.create();
		IDataCursor evtCursor = evt.getCursor();
		evtCursor.insertAfter("ProcessInstanceID", pid);
		evtCursor.insertAfter("ProcessModelID", modelIdentifier.getModelId());
		evtCursor.insertAfter("ProcessModelVersion", modelIdentifier.getModelVersion());
		// iteration must be non-null, or toString throws. handleChangeCommand parses the string
		// back with Integer.valueOf.
		evtCursor.insertAfter("ProcessIteration", iteration.toString());
		evtCursor.insertAfter("Action", action);		
		evtCursor.insertAfter("LocalUpdatesOnly", localUpdatesOnly);	
		evtCursor.insertAfter("EscalateFailure", escalateFailure);
		if (pipe != null || targetSid != null) {
			IData restartParam = IDataFactory.create(new Object[][]{{"TargetStepID", targetSid},
			                                                        {"Pipeline", pipe},
			                                                        {"InputExec", inputExec}});
			evtCursor.insertAfter("RestartParameters", restartParam);
		}
		evtCursor.destroy();
		return evt;
	}
	
	/**
	 * Splits a combined id back into process id and iteration with AuditLogging, leaving
	 * escalateFailure and all restart data null.
	 */
	public static IData createChangeEvent(String pid, ModelIdentifier modelIdentifier, String action, Boolean localUpdatesOnly)
	{
		return createChangeEvent(AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid), modelIdentifier, action, localUpdatesOnly, null, null, null, null);
	}
	
	/**
	 * Same split, but passing the escalation flag through.
	 */
	public static IData createChangeEvent(String pid, ModelIdentifier modelIdentifier, String action, Boolean localUpdatesOnly, Boolean escalateFailure)
	{
		return createChangeEvent(AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid), modelIdentifier, action, localUpdatesOnly, escalateFailure, null, null, null);
	}
		
}
