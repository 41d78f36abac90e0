package com.wm.app.prt;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ServiceThread;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.audit.AuditProcess;
import com.wm.app.prt.audit.AuditStep;
import com.wm.app.prt.debugger.DebugController;
import com.wm.app.prt.event.BizDocEvent;
import com.wm.app.prt.event.BizDocMetaData;
import com.wm.app.prt.event.EventMetaData;
import com.wm.app.prt.event.PublishedDocEvent;
import com.wm.app.prt.event.PublishedDocMetaData;
import com.wm.app.prt.event.TransitionEvent;
import com.wm.app.prt.event.TransitionMetaData;
import com.wm.app.prt.log.InstanceLogger;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BusinessRuleTask;
import com.wm.app.prt.model.EndTerminateEvent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTBizDocInputDef;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTPublishedDocInputDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.model.StartNoneEvent;
import com.wm.app.prt.model.Subprocess;
import com.wm.app.prt.model.UserTask;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.CrossRef;
import com.wm.app.prt.storage.StepSuspension;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.StorageLock;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.app.prt.storage.StorageStepLock;
import com.wm.app.prt.storage.cache.AuditStatus;
import com.wm.app.prt.task.TaskControl;
import com.wm.app.prt.timer.ProcessTimeout;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.tn.TNDispatcher;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.app.prt.util.ProcessData;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.app.prt.util.ThreadUtils;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.ArrayUtils;
import com.wm.util.CronJob;
import com.wm.util.FwException;
import com.wm.util.timer.TimerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import wm.prt.debug;
import wm.prt.monitor;

/**
 * The InstanceManager manages the life-cycle of an instance.
 */
public class InstanceManager {

	private static ConcurrentMap statusSyncVars = new ConcurrentHashMap(); // <pid, StringBuffer>
	private static Queue donePids = new ConcurrentLinkedQueue(); // <InstanceIdentifier>
	private static long maxDonePids = 0; // 0=flush on interval only
	private static final AtomicLong donePidsSize = new AtomicLong();
	private static boolean publishEDAEvents = false;
	private static StatusPublisher publisher;
	private static CronJob publisherTask;

	private InstanceManager() {}

	/**
	 * All callers that ask for the same pid share one buffer. putIfAbsent keeps the first buffer
	 * stored, and the candidate created here is discarded when one already exists. A new buffer
	 * starts unlocked as "0".
	 */
	public static StringBuffer getStatusSyncVar(String pid) {
		StringBuffer var = new StringBuffer("0");
		StringBuffer ret = (StringBuffer) statusSyncVars.putIfAbsent(pid, var);
		if (ret != null) {
			return ret;
		}
		return var;
	}

	public static StringBuffer removeStatusSyncVar(String pid) {
		return (StringBuffer) statusSyncVars.remove(pid);
	}

	public static Set getStatusSyncVarPids() {
		return statusSyncVars.keySet();
	}

	/**
	 * This only sets the first character to '1'. It does not block, wait or check the current
	 * value.
	 */
	public static void lockStatusSyncVar(StringBuffer var) {
		var.setCharAt(0, '1');
	}

	public static void unlockStatusSyncVar(StringBuffer var) {
		var.setCharAt(0, '0');
	}

	/**
	 * The flag is locked only when its first character is '1'.
	 */
	public static boolean isStatusSyncVarLocked(StringBuffer var) {
		return var.substring(0, 1).equals("1");
	}

	/**
	 * Request that the process be created for the specified start step.
	 *
	 * This will create and persist a process instance for the
	 * specified process definition.
	 *
	 * @param stack object representing a stack of data
	 */
	public static String requestStart(PRTFragmentDef fdef, BaseStep sdef, ProcessData stack, String pid, QualityOfService qos) throws ProcessException, ISRuntimeException {
		String fid = fdef.fragmentId;
		String sid = sdef.getStepId();
		ModelIdentifier modelIdentifier = fdef.getModelIdentifier();

		// Starting is refused for a model that is not enabled, and for a step that is not marked
		// as a start step.
		if (!Storage.isModelEnabled(modelIdentifier)) {
			throw new ProcessException(PRTExceptionConstants.EXC_IM_MODINACTIVE, ArrayUtils.ary(modelIdentifier.getModelId(), modelIdentifier.getModelVersion()));
		}
		if (!sdef.getIsStart()) {
			throw new ProcessException(PRTExceptionConstants.EXC_IM_NONSTART, ArrayUtils.ary(modelIdentifier.getModelId(), modelIdentifier.getModelVersion(), sid));
		}

		if (pid != null) {
			MessageLogger.logExecution(modelIdentifier, pid, 5, 177, pid, sid, fid);
		}
		else {
			// With no pid supplied, a new unique id is generated and combined with iteration 1.
			pid = AuditLogging.combineIds(AuditLogging.newUniqueId(), 1);
			MessageLogger.logExecution(modelIdentifier, pid, 5, 175, pid, sid, fid);
		}

		boolean volatileTracking = qos.isVolatileTracking();

		stack = getContextStack(stack);
		Storage.createProcessInstance(pid, modelIdentifier, stack, volatileTracking);
		handleProcessLogging(pid, stack, modelIdentifier, qos, true, sdef.isSkip());

		MessageLogger.logExecution(modelIdentifier, pid, 3, 196, pid, modelIdentifier.getModelId(), modelIdentifier.getModelVersion());

		//process timer handling
		if (fdef.hasProcessTimeout()) {
			ProcessTimeout.createProcessTimer(pid, fdef, qos);
		}

		return pid;
	}

	/**
	 * A null stack is replaced with an empty ProcessData. Callers therefore always get a non-null
	 * stack.
	 */
	public static ProcessData getContextStack(ProcessData stack) {
		ProcessData returnStack = stack;
		if (returnStack == null) {
			returnStack = new ProcessData();
		}
		return returnStack;
	}

	private static void handleProcessLogging(String pid, ProcessData stack, ModelIdentifier modelIdentifier, QualityOfService qos, boolean logFriendlyId, boolean logProcImmediately) throws ProcessException {
		//update EPS
		AuditProcess.logProcessStarted(qos, pid, stack, modelIdentifier, logFriendlyId, logProcImmediately);
	}

	/**
	 * Recreate an instance after the optional resubmit of the parent.
	 */
	private static void recreateInstance(String pid, PRTFragmentDef fdef, ProcessData stack, boolean logProcImmediately) throws ProcessException {
		ModelIdentifier modelIdentifier = fdef.getModelIdentifier();
		QualityOfService qos = Storage.getModelQoS(modelIdentifier);
		boolean volatileTracking = qos.isVolatileTracking();

		MessageLogger.logExecution(modelIdentifier, pid, 5, 197, pid, modelIdentifier.getModelId(), modelIdentifier.getModelVersion());

		// A new, empty stack is not stored with setProcessStack. Only createProcessContext
		// receives it.
		if (stack == null) {
			stack = new ProcessData();
		}
		else {
			// resubmit the parent instance if present
			String oldppid = stack.getParentInstance();
			// The parent is resubmitted before this instance's context is created.
			if (oldppid != null) {
				resubmitParent(AuditLogging.getProcessID(oldppid), AuditLogging.getIteration(
						oldppid), stack.getParentModelId());
			}

			Storage.setProcessStack(pid, stack, volatileTracking);
		}

		Storage.createProcessContext(pid, modelIdentifier, stack, volatileTracking);

		// CorrelationSet Management
		Storage.updateCorrelation(AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid), volatileTracking);
		Storage.addNewIter(AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid), volatileTracking);
		// one step is dispatching by default when resubmitted
		updateTrack(pid, 1, volatileTracking, fdef, qos, null);

		handleProcessLogging(pid, stack, modelIdentifier, qos, false, logProcImmediately);
	}

	/**
	 * Called to resubmit parent of the instance.
	 */
	private static void resubmitParent(String pid, Integer iteration, ModelIdentifier pmid) {

		try {
			// Create a ProcessStatusChange event.
			// Status is irrelavent, as long as it's not final to
			// prevent the parent from being removed from the cache.
			IData event = StatusManager.createChangeEvent(pid, iteration, pmid, PRTConstants.instanceAction(9), Boolean.valueOf(false), null, null, null, null);
			monitor.changeProcessStatus(event);
		}
		catch (ISRuntimeException ex) {
			// Runtime exceptions from the server are propagated. Any other failure to notify the
			// parent is only logged, and the recreate continues.
			throw ex;
		}
		catch (Exception ex) {
			JL.logGeneral(8, 3, new Object[] { FwException.stack(ex) });
		}
	}

	/**
	 * Called by a step dispatcher to decrement or increment the tracking count
	 * for an instance.
	 *
	 * @param pid     The unique instance ID.
	 * @param count   The increment / decrement count.
	 * @param frag    the fragment definition
	 * @param qos     the quality of service specification
	 * @return        false if the instance was marked done, true otherwise
	 */
	public static boolean updateTrack(String pid, int count,
									  boolean volatileTracking,
									  PRTFragmentDef frag,
									  QualityOfService qos, IData pipe)
	throws ISRuntimeException, ProcessException {

		return updateTrack(pid, null, count, volatileTracking, frag, qos, pipe);
	}

	public static boolean updateTrack(String pid, StepDispatcherAgent sda, int count,
									  boolean volatileTracking,
									  PRTFragmentDef frag,
									  QualityOfService qos, IData pipe)
	throws ISRuntimeException, ProcessException {

		// When the count reaches 0 the instance is finished, but only if a step dispatcher agent
		// is supplied. Calls with a null sda, such as the one from recreateInstance, only adjust
		// the count.
		int updatedTrackCount = Storage.updateTrack(pid, count, volatileTracking);
		MessageLogger.logExecution(frag.getModelIdentifier(), pid, 5, 176, pid, Integer.valueOf(count), Integer.valueOf(updatedTrackCount));
		if (sda != null && updatedTrackCount == 0) {
			// reset status and notify monitor and cleanup
			int procStatus = InstanceManager.requestDone(pid, sda, frag, qos, pipe);
			InstanceManager.finishCancelledInstance(pid, volatileTracking, frag, procStatus);
				// cleanup ProcessCache after subprocess ends
				if (sda.ctx.getStepDef() instanceof Subprocess) {
					StorageMemory.cleanCache(pid, volatileTracking);
				}
				else {
					// use flag to clean up process if done before return to ProcessCache in onStepEnd
					sda.ctx.setInstanceCompleted(true);
				}
			if(PerformanceCollector.isPerfCollectionEnabled()){
				PerformanceCollector.addInstanceEndTime(pid,Storage.getModelId(pid),new Date());
			}
			return false;
		}
		return true;
	}

	public static void finishCancelledInstance(String pid, boolean volatileTracking, PRTFragmentDef frag, int procStatus) throws ProcessException {
		// An instance in status 7, which markInstanceCanceled sets when a cancel transition
		// exists, is moved to status 4 once the cancel path has drained. Its process timer is then
		// stopped. This is the point where a cancel with a transition is finished, since
		// markInstanceCanceled skips that cleanup in that case.
		if ( (procStatus == 7) && (frag != null) && (frag.getCancel() != null) ) {
				ProcessStatus current = Storage.getStatus(pid, true, volatileTracking);
				current.setStatus(4);
				Storage.releaseStatus(current, true, volatileTracking);
			handleProcessTimeoutStop(pid, volatileTracking, false);
		}
	}

	/**
	 * Handle return pipeline and/or done event transformation for a Call Activity.
	 * Also handle a subprocess's subprocess end step where there is a subprocess
	 * transition to the parent process that needs to be sent.
	 * @param frag
	 * @param pid
	 * @param stack
	 * @param procStatus
	 * @param qos
	 * @throws ProcessException
	 */
	protected static void handleSubprocessReturnPublishing(PRTFragmentDef frag, String pid, StepDispatcherAgent sda, ProcessData stack, int procStatus, QualityOfService qos, IData pipe) throws ProcessException {
		// Return publishing runs only for status 5, which markInstanceDone sets.
		if (procStatus != 5) {
			return;
		}

		String ppid = (stack == null ? null : stack.getParentInstance());

		if (ppid != null) {
			if (stack.getParentStepType() == ProcessData.STEP_TYPE_CALL_ACTIVITY) {
				if (stack.isNeedsReply()) {
					// publish a return event so the parent process can continue
					StepDispatcherAgent.publishCallActivityReturn(frag, pid, stack, AuditStatus.ENDED_INT, true, pipe, qos);
				}
			}
			else if (stack.getParentStepType() == ProcessData.STEP_TYPE_REFERENCE_SUBPROCESS) {
				// handle subprocess return pipeline publishing in PRT
				String docType = null;
				String docName = null;
				IData docData = pipe;

				boolean needsReturn = true;
				// A parent step that lists required documents receives no return event from here.
				// Otherwise a nullDoc event with an empty document is sent, so the parent can
				// still continue.
				if (stack.getRequiredDocs() != null && stack.getRequiredDocs().length != 0) {
					needsReturn = false;
				}
				else {
					// publish a nullDoc event
					needsReturn = true;
					docType = "wm.prt.dispatch:nullDoc";
					docName = "nullDoc";
					docData = IDataFactory.create();
				}

				if (stack.isNeedsReply() && needsReturn) {
					// send a subprocess return event from the child instance to continue the parent process execution
					StepDispatcherAgent.publishSubprocessReturn(frag, stack, docType, docName, docData, null, qos);
				}

				// When the parent does not need a reply, it is sent a subprocess done event
				// instead of a return.
				if (!stack.isNeedsReply()) {
					// publish a subprocess done event
					handleSubDonePublish(frag, stack, ppid, pid,
						AuditStatus.ENDED_INT.toString(), false, null, qos);
				}
			}
			else if (stack.getParentStepType() == ProcessData.STEP_TYPE_INLINE_SUBPROCESS) {
				// the steps of the inline subprocess have ended, and so has its subprocess step
				BaseStep parentStep = frag.getStep(stack.getParentStep());
				if (parentStep != null) {
					AuditStep.logStepEnd(qos, stack.getParentModelId(), ppid, parentStep.getLogSid(),
							Integer.valueOf(stack.getParentSubprocessStepIter()), null, pipe, parentStep.isISStep(), parentStep.getIsStart());
				}
				if (sda != null) {
					PRTTransitionOutputDef tranDef = sda.ctx.getStepDef().getSubprocessTransition();
		
					if (tranDef != null) {
						// send a transition back from the end Subprocess step to the transition that triggered this subprocess
						boolean useOptimizeLocally = (qos.isOptimizeLocally() && tranDef.targetServerId.equals(frag.fragmentId) && !sda.ctx.isDebug());
						// The context pid is switched to the parent only while sendTransition
						// runs, and is then set back to this child.
						sda.ctx.setPid(ppid);
						IData transPipe = (pipe != null) ? pipe : IDataFactory.create();
						sda.sendTransition(tranDef, transPipe, useOptimizeLocally, false, sda.ctx.getSid(), false);
						sda.ctx.setPid(pid);
					}
				}
			}
		}
	}

	/**
	 *   Build the subprocess done event and either invoke it locally or publish it to the parent.
	 */
	private static void handleSubDonePublish(PRTFragmentDef frag, ProcessData stack, String ppid, String pid,
											 String status, boolean escalateFailure, IData errorData,
											 QualityOfService qos) throws ProcessException {
		if (ppid != null) {
			IData data = IDataFactory.create();
			IDataCursor dataCursor = data.getCursor();
			IDataUtil.put(dataCursor, "ProcessInstanceID", ppid);
			IDataUtil.put(dataCursor, "ProcessModelID", stack.getParentModelId().getModelId());
			IDataUtil.put(dataCursor, "ProcessModelVersion", stack.getParentModelId().getModelVersion());
			IDataUtil.put(dataCursor, "TargetStepID", stack.getParentStep());
			IDataUtil.put(dataCursor, "ChildInstanceID", pid);
			IDataUtil.put(dataCursor, "ChildRetryCount", stack.getRetryCountAsString());
			IDataUtil.put(dataCursor, "Status", status);
			IDataUtil.put(dataCursor, "EscalateFailure", escalateFailure);
			IDataUtil.put(dataCursor, "ErrorData", errorData);
			IDataUtil.put(dataCursor, "FragmentID", frag.fragmentId);
			dataCursor.destroy();

			String fid = ModelIndexer.getFragmentIDForStep(stack.getParentModelId(), stack.getParentStep());

			// The done event is invoked locally only when QoS allows it, the parent step's
			// fragment is indexed here, the instance is not in debug, and the thread pool is below
			// its threshold. In every other case the event is published.
			boolean useOptimizeLocally = qos.isOptimizeLocally() && fid != null && !stack.isDebug() && ! ThreadUtils.threadPoolAtThreshold();
			if (useOptimizeLocally) {
				// call service
				IntegrationServer.aSyncInvoke("wm.prt.dispatch:invokeSubprocessDone", data);
			}
			else {
				// send event
				PRTFragmentDef parentFrag = ModelIndexer.getFirstFragforMid(stack.getParentModelId());

				// When no fragment of the parent model is known here, the event is published by
				// model id, using this fragment's JMS setting.
				if (parentFrag == null) {
					EventPublish.publish(data, "wm.prt.dispatch:SubprocessDone", frag.usesJMS, stack.getParentModelId(), null);
				}
				else {
					EventPublish.publish(data, "wm.prt.dispatch:SubprocessDone", parentFrag, null);
				}
			}
		}
	}

	/**
	 * Called after each instance is marked complete. If test harness is enabled,
	 * this will broadcast a test harness event for the process model.
	 *
	 * @param frag
	 * @param pid
	 * @param status
	 * @throws ProcessException
	 */
	public static void handlePublishProcessComplete(PRTFragmentDef frag, String pid, Integer status) throws ProcessException {
		if (debug.isTestHarnessEnabled()) {
			IData event = IDataFactory.create();
			IDataCursor eventCur = event.getCursor();
			IDataUtil.put(eventCur, "ProcessInstanceID", pid);
			IDataUtil.put(eventCur, "ProcessModelID", frag.getModelId());
			IDataUtil.put(eventCur, "Status", status.toString());
			eventCur.destroy();

			//pause to allow the instance persistence to be flushed to db if enabled
			int sleepTime = debug.getSleepBeforePublish();
			// The delay before the test-harness broadcast runs only when it is positive. An
			// interrupt ends the wait early, and the event is then sent without further delay.
			if (sleepTime > 0) {
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
				}
			}

			EventPublish.broadcastTestHarnessEvent(frag.getModelId(), event);
		}
	}

	/**
	 * Stop the process wide timeout for the process instance whenever a process
	 * instance is complete.
	 *
	 * @param pid           the process instance whose timer entry will be stopped.
	 * @param volatileTracking  true if volatile tracking is enabled
	 * @param localUpdateOnly if true, the timer entry is not removed
	 * @throws ProcessException
	 */
	public static void handleProcessTimeoutStop(String pid,
												boolean volatileTracking,
												boolean localUpdateOnly)
	throws ProcessException {

		// When localUpdateOnly is true, nothing happens here.
		if (!localUpdateOnly) {
			Storage.removeTimerEntry(pid, null, 0, volatileTracking, Timeout.PROCESS_TIMEOUT_TYPE);
		}
	}

	/**
	 * Handle the notification that a process instance has finished execution.
	 * This method marks the instance done immediately, and queues the instance
	 * for the periodic status change broadcast.
	 *
	 * @param   pid                 The instance that has completed.
	 *                              Must not be null.
	 * @return  The status of the updated instance.
	 * @exception ProcessException If the status update failed.
	 *                              or was for an invalid instance.
	 */
	public static int requestDone(String pid, StepDispatcherAgent sda, PRTFragmentDef frag, QualityOfService qos, IData pipe)
	throws ProcessException {
		int procStatus = markInstanceDone(pid, sda, frag, qos, pipe, false, false);

		// Instances are queued for the bulk status broadcast only when a publisher drains the
		// queue and the fragment is unknown, is not single-server, or the server runs in a cluster.
		if ( publisher != null && (frag == null || !frag.singleServer || Storage.isInCluster) ) {
			ModelIdentifier modelIdentifier = (frag != null) ? frag.getModelIdentifier() : Storage.getModelId(pid);
			InstanceIdentifier instanceId = new InstanceIdentifier(pid, modelIdentifier);
			donePids.add(instanceId);
			// if we exceed the maximum # of done pids, flush immediately
			if (maxDonePids > 0 && donePidsSize.incrementAndGet() >= maxDonePids) {
				ThreadManager.runTarget(publisher);
			}
		}
		return procStatus;
	}

	/**
	 * Handle the notification that a process instance has failed.
	 *
	 * @param   pid                 The instance that has failed.
	 * 								Must not be null.
	 * @param   modelIdentifier     the model identifier of the PI to fail
	 * @exception   ProcessException    If the status update failed.
	 *                                  or was for an invalid instance.
	 */
	public static void requestFail(String pid, ModelIdentifier modelIdentifier, boolean escalateFailure, IData errorData) throws ProcessException {
		// The first fragment of the model stands in for the instance when it is failed.
		PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
		QualityOfService qos = Storage.getModelQoS(modelIdentifier);
		markInstanceFailed(pid, frag, qos, false, escalateFailure, errorData);
	}

	public static void requestFail(String pid, ModelIdentifier modelIdentifier) throws ProcessException {
		// With no other arguments, a failure request is escalated and carries no error data.
		requestFail(pid, modelIdentifier, true, null);
	}

	/**
	 * Mark an instance as done.
	 *
	 * @param pid       The instance that has completed.
	 *                  Must not be null.
	 * @param localUpdatesOnly
	 *                  If true, tasks are not completed and no
	 *                  return publishing or audit logging is done.
	 * @param cleanCache
	 *                  If true, the instance is removed from the cache.
	 * @return          The status of the updated instance.
	 * @exception   ProcessException    If the status update failed.
	 *                                  or was for an invalid instance.
	 */
	public static int markInstanceDone(String pid, StepDispatcherAgent sda, PRTFragmentDef frag, QualityOfService qos, IData pipe, boolean localUpdatesOnly, boolean cleanCache)
	throws ProcessException {

		ProcessStatus current = null;

		try {
			boolean volatileTracking = qos.isVolatileTracking();
			current = Storage.getStatus(pid, true, volatileTracking);

			// A null fragment, or an instance already in one of these statuses, is returned
			// unchanged. Status 8 is included only when the fragment treats failed-not-escalated
			// as complete, or when the agent is tracking a process-wide error.
			if ( frag == null ||
				 current.getStatus() == 2 ||
				 current.getStatus() == 3 ||
				(current.getStatus() == 8 &&
				(frag.isFailedNotEscalatedConsideredComplete() || sda.isProcessWideErrorTrack())) ||
				 current.getStatus() == 4 ||
				 current.getStatus() == 7 ||
				 current.getStatus() == 9 ) {
					Storage.releaseStatus(current, false, volatileTracking);
					return current.getStatus();
			}

			// When the instance is already in status 5, task completion, return publishing and
			// audit logging are all skipped. A repeated done request therefore publishes nothing a
			// second time. The timer is still stopped and the cache is still cleaned.
			if ( current.getStatus() == 5 ) {
				Storage.releaseStatus(current, false, volatileTracking);
				localUpdatesOnly = true;
			}
			else {
				if (!localUpdatesOnly) {
					try {
						TaskControl.completeTasks(frag, pid);
					}
					catch(ProcessException ex) {
						// A failure to complete tasks aborts the done request only at an
						// EndTerminateEvent. In every other case the failure is logged and the
						// instance is still marked done.
						if (sda.ctx.getStepDef() instanceof EndTerminateEvent) {
							Storage.releaseStatus(current, false, volatileTracking);
							throw ex;
						}
						else {
							// just log it and go on
							MessageLogger.logExecution(frag.getModelIdentifier(), pid, 1, 2001, pid);
						}
					}
				}

				current.setStatus(5);
				Storage.releaseStatus(current, true, volatileTracking);
				// nothing is left to run: what is still queued for its steps (dead paths, or the
				// work an end step cut short) goes
				for (BaseStep step : frag.getSteps()) {
					Storage.dequeueAllStepEvents(pid, step.getStepId(), qos.optimizeVolatileTracking(step));
				}
			}

			if (!localUpdatesOnly) {
				ProcessData stack = Storage.getProcessStack(pid, volatileTracking);

				// Return publishing happens after the status has been released as 5.
				// handleSubprocessReturnPublishing does nothing for any other status.
				handleSubprocessReturnPublishing(frag, pid, sda, stack, current.getStatus(), qos, pipe);

				ModelIdentifier modelIdentifier = frag.getModelIdentifier();

				// make final debug logging calls for the process
				DebugController.getInstance().logProcessStatus(pid, 0L, new java.util.Date().getTime(), 2);

				//update EPS
				AuditProcess.logProcessEnded(qos, pid, stack, modelIdentifier);

				// A child started from a type 3 parent step reports through a transition instead.
				// Because of that, it gets neither the test-harness event nor the completion
				// message.
				if (stack.getParentStepType() != ProcessData.STEP_TYPE_INLINE_SUBPROCESS) {
					// test harness event publishing
					handlePublishProcessComplete(frag, pid, current.getStatus());

					MessageLogger.logExecution(modelIdentifier, pid, 3, 202, pid, modelIdentifier.getModelId(), modelIdentifier.getModelVersion());
				}
			}

			//process timer handling
			handleProcessTimeoutStop(pid, volatileTracking, false);

			if (cleanCache) {
				StorageMemory.cleanCache(pid, volatileTracking);
			}

			return current.getStatus();
		}
		catch (ProcessException e) {
			throw new ProcessException(e, PRTExceptionConstants.EXC_STATUS_ERR, pid);
		}
	}

	/**
	 * Mark a failed instance as running again.
	 *
	 * @param   pid                     the instance's id
	 * @param   localUpdatesOnly
	 *                                  If true, the process start is not audit logged.
	 * @exception   ProcessException    If the status update failed,
	 *                                  or was for an invalid instance.
	 */
	public static void markInstanceRunning(String pid, PRTFragmentDef frag, QualityOfService qos, boolean localUpdatesOnly)
	throws ProcessException {
		ProcessStatus current = null;
		boolean volatileTracking = qos.isVolatileTracking();
		current = Storage.getStatus(pid, true, volatileTracking);

		// Only status 8 is returned to running, and only when the fragment does not count
		// failed-not-escalated as complete. Every other status is released unchanged.
		if (current.getStatus() == 8 && !frag.isFailedNotEscalatedConsideredComplete()) {
			current.setStatus(1);
			Storage.releaseStatus(current, true, volatileTracking);

			if (!localUpdatesOnly) {
				ProcessData stack = Storage.getProcessStack(pid, volatileTracking);
				ModelIdentifier modelIdentifier = frag.getModelIdentifier();

				//update EPS
				AuditProcess.logProcessStarted(qos, pid, stack, modelIdentifier, true, false);
			}
		}
		else {
			Storage.releaseStatus(current, false, volatileTracking);
		}
	}

	/**
	 * Mark an instance as suspended.
	 *
	 * @param pid               the PI to mark suspended
	 * @param frag              the current fragment
	 * @param qos               the current qos
	 * @param localUpdatesOnly  if true, this is for local in memory updates only
	 * @param notifyTasks       if true, then tasks in this instance
	 *                          will be notified.
	 * @exception ProcessException If the status update failed,
	 *                                   or was for an invalid instance.
	 */
	public static void markInstanceSuspended(String pid, PRTFragmentDef frag, QualityOfService qos, boolean localUpdatesOnly, boolean notifyTasks) throws ProcessException {
		ProcessStatus current = null;
		boolean volatileTracking = qos.isVolatileTracking();
		current = Storage.getStatus(pid, true, volatileTracking);

		// Status 0 may also be suspended. An instance that is already in status 2 is left as it
		// is, while any other status makes the suspend request fail.
		if (   current.isRunning(frag.isFailedNotEscalatedConsideredRunning()) || current.getStatus() == 0) {
			current.setStatus(2);
			Storage.releaseStatus(current, true, volatileTracking);
			if (!localUpdatesOnly) {
				// stop all tasks for the instance
				if (notifyTasks) {
					TaskControl.stopTasks(frag, pid);
				}

				ProcessData stack = Storage.getProcessStack(pid, volatileTracking);
				ModelIdentifier modelIdentifier = frag.getModelIdentifier();

				// make debug logging calls for the process
				DebugController.getInstance().logProcessStatus(pid, 0L, new java.util.Date().getTime(), 8);

				//update EPS
				AuditProcess.logProcessSuspended(qos, pid, stack, modelIdentifier);
			}
		}
		else {
			if (current.getStatus() == 2) {
				Storage.releaseStatus(current, false, volatileTracking);
			}
			else {
				Storage.releaseStatus(current, false, volatileTracking);
				throw new ProcessException(PRTExceptionConstants.EXC_SM_NOACTFORSTAT, pid,
					PRTConstants.instanceAction(1), current.toString());
			}
		}
	}

	/**
	 * Mark an instance as being resumed.
	 *
	 * @param pid               the PI to mark resumed
	 * @param frag              the current fragment
	 * @param qos               the current qos
	 * @param localUpdatesOnly  if true, this is for local in memory updates only.
	 * @param notifyTasks       if true, notify tasks in the instance that the
	 *                          status of the instance has changed.
	 * @exception ProcessException If the status update failed,
	 *                                   or was for an invalid instance.
	 */
	public static void markInstanceResumed(String pid, PRTFragmentDef frag, QualityOfService qos, boolean localUpdatesOnly, boolean notifyTasks)
	throws ProcessException {
		boolean volatileTracking = qos.isVolatileTracking();
		ProcessStatus current = null;
		current = Storage.getStatus(pid, true, volatileTracking);

		if (current.isRunning(frag.isFailedNotEscalatedConsideredRunning()) || current.getStatus() == 2) {
			// A resumed instance that has a pending version change goes to status 6 rather than 1.
			if(StorageMemory.getVersionChange(pid) != null){
				current.setStatus(6);
			}

			else {
				current.setStatus(1);
			}

			Storage.releaseStatus(current, true, volatileTracking);

			ModelIdentifier modelIdentifier = frag.getModelIdentifier();

			if (!localUpdatesOnly) {
				// start tasks if necessary
				if (notifyTasks) {
					TaskControl.restartTasks(frag, pid);
				}

				ProcessData stack = Storage.getProcessStack(pid, volatileTracking);

				// make debug logging calls for the process
				DebugController.getInstance().logProcessStatus(pid, 0L, new java.util.Date().getTime(), 2048);

				//update EPS
				AuditProcess.logProcessResumed(qos, pid, stack, modelIdentifier);
			}

			// resume the suspended steps of every fragment
			String[] fids = ModelIndexer.fragIdsForModel(modelIdentifier);

			for (int i = 0; i < fids.length; i++) {
				PRTFragmentDef fdef = ModelIndexer.getFragment(modelIdentifier, fids[i]);

				if (fdef != null) {
					resumeProcess(pid, modelIdentifier, fdef);
				}
			}
		}
		else {
			Storage.releaseStatus(current, false, volatileTracking);
			throw new ProcessException(PRTExceptionConstants.EXC_SM_NOACTFORSTAT, pid,
				PRTConstants.instanceAction(2), current.toString());
		}
	}

	/**
	 * Convenience method for external clients to cancel a process.
	 *
	 * @param pid instance id of process to be canceled
	 * @exception   ProcessException    If the status update failed
	 *                                  or was for an invalid instance.
	 */
	public static void cancelProcess(String pid) throws ProcessException{
		ModelIdentifier modelIdentifier = Storage.getModelId(pid);
		PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
		// A model with no indexed fragment is ignored. Case notification is switched off before
		// this cancel.
		if(frag == null){
			return;
		}
		QualityOfService qos = Storage.getModelQoS(modelIdentifier);
		ProcessData stack = Storage.getProcessStack(pid, qos.isVolatileTracking());
		stack.setNotifyCase(false);
		markInstanceCanceled(pid, frag, qos, false);
	}

	/**
	 * Convenience method for external clients to cancel a process.
	 *
	 * @param pid instance id of process to be canceled
	 * @exception   ProcessException    If the status update failed
	 *                                  or was for an invalid instance.
	 */
	public static void requestCancel(String pid, ModelIdentifier modelIdentifier) throws ProcessException{
		PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
		// As in cancelProcess, a model with no indexed fragment is ignored.
		if(frag == null){
			return;
		}
		QualityOfService qos = Storage.getModelQoS(modelIdentifier);
		markInstanceCanceled(pid, frag, qos, false);
	}

	/**
	 * Mark an instance as being canceled.  If a cancel transition is defined,
	 * it is sent after the status change.
	 *
	 * @param pid                   The instance that has been canceled.
	 *                              Must not be null.
	 * @exception   ProcessException    If the status update failed
	 *                                  or was for an invalid instance.
	 */
	public static void markInstanceCanceled(String pid, PRTFragmentDef frag, QualityOfService qos, boolean localUpdatesOnly)
	throws ProcessException {

		ProcessStatus current = null;

		boolean volatileTracking = qos.isVolatileTracking();
		current = Storage.getStatus(pid, true, volatileTracking);

		// Running, 0 and 2 are the statuses that can be cancelled. For the rest, status 4 is
		// closed out again, status 7 is kept, status 8 becomes 3, and any other status fails the
		// request.
		if ( ! (   current.isRunning(frag.isFailedNotEscalatedConsideredRunning())
					|| current.getStatus() == 0
					|| current.getStatus() == 2)) {

			if (current.getStatus() == 4) {
				Storage.releaseStatus(current, false, volatileTracking);
				StorageMemory.cleanCache(pid, volatileTracking);
				InstanceLogger.closeLogFile(frag.getModelIdentifier(), pid);
			}
			// Should not be allowed to cancel a cancel transition, just leave the process
			// in a cancel transition state.
			else if (current.getStatus() == 7) {
				Storage.releaseStatus(current, false, volatileTracking);
			}
			else if (current.getStatus() == 8) {
				current.setStatus(3);
				Storage.releaseStatus(current, true, volatileTracking);
				if (volatileTracking) {
					StorageMemory.addDecachedPid(pid);
					StorageMemory.cleanCache(pid, volatileTracking);
					InstanceLogger.closeLogFile(frag.getModelIdentifier(), pid);
				}
			}
			else {
				Storage.releaseStatus(current, false, volatileTracking);
				throw new ProcessException(PRTExceptionConstants.EXC_SM_NOACTFORSTAT, pid,
										   PRTConstants.instanceAction(3), current.toString());
			}
		}
		else {
			if (!localUpdatesOnly) {
				try {
					// When task cancellation fails, the status is released unchanged and the
					// cancel does not take effect.
					TaskControl.cancelTasks(frag, pid);
				}
				catch(ProcessException ex) {
					Storage.releaseStatus(current, false, volatileTracking);
					throw ex;
				}
			}

			PRTTransitionOutputDef cancel = frag.getCancel();

			// Without a cancel transition the instance goes straight to status 4. With one, it
			// waits in status 7 until finishCancelledInstance runs.
			if (cancel == null) {
				current.setStatus(4);
			}
			else {
				current.setStatus(7);
			}

			Storage.releaseStatus(current, true, volatileTracking);

			if (!localUpdatesOnly) {
				ProcessData stack = Storage.getProcessStack(pid, volatileTracking);

				String ppid = (stack == null ? null : stack.getParentInstance());

				if (stack != null && stack.getParentStepType() == ProcessData.STEP_TYPE_CALL_ACTIVITY) {
					debuggerMarkParentStepCanceled(stack, ppid);
					StepDispatcherAgent.publishCallActivityReturn(frag, pid, stack, AuditStatus.CANCELLED_INT, true, null, qos);
				}
				else {
					debuggerMarkParentStepCanceled(stack, ppid);
					handleSubDonePublish(frag, stack, ppid,pid, AuditStatus.CANCELLED_INT.toString(), true, null, qos);
				}

				if (volatileTracking) {
					StorageMemory.addDecachedPid(pid);
				}

				// make final debug logging calls for the process
				DebugController.getInstance().logProcessStatus(pid, 0L, new java.util.Date().getTime(), 1024);

				ModelIdentifier modelIdentifier = frag.getModelIdentifier();

				//update EPS
				AuditProcess.logProcessCanceled(qos, pid, stack, modelIdentifier);

				if (stack.getParentStepType() != ProcessData.STEP_TYPE_INLINE_SUBPROCESS) {
					// test harness event publishing
					handlePublishProcessComplete(frag, pid, current.getStatus());

					MessageLogger.logExecution(modelIdentifier, pid, 3, 200, pid, modelIdentifier.getModelId(), modelIdentifier.getModelVersion());
				}

				if (cancel != null) {
					MessageLogger.logExecution(modelIdentifier, pid, 5, 207, pid, cancel.targetStepId);

					StepPipeline cancelPipe = new StepPipeline();
					cancelPipe.setProcessData(pid, null, -1, -1, frag);

					cancelPipe.addCancelTrack();
					IData sendPipe = ExceptionTransition.addExceptionInfoToPipe(cancelPipe.getPipe(), "Cancel", null, 0, null); // the cancel token

					//Sets the source step name for cancel operation in debug mode
					//sent below to EventPublish so trace is visible in debugger
					String srcStepId = null;
					boolean isDebug = Storage.isDebug(pid, modelIdentifier);
					if(isDebug){
						// In debug mode the source step is set to PROC_CANCEL, so the cancel shows
						// up in the debugger trace.
						srcStepId = "PROC_CANCEL";
					}
					// Before the cancel transition is sent, the tracking count is reduced to one.
					// For example, 3 active threads become 1 after an update of -2, so only the
					// cancel path is left being tracked.
					int threadCount = Storage.getProcessThreadCount(pid,volatileTracking);
					if(threadCount > 1){
						threadCount -= 1;
						Storage.updateTrack(pid,-threadCount,volatileTracking);
					}

					EventPublish.sendTx(pid, modelIdentifier, frag, srcStepId, frag.fragmentId, cancel.targetStepId,
										cancel.destination, sendPipe, qos.isVolatileTransitions(), true, null);
				}
			}

			// Without a cancel transition the instance is finished here, so the cache can be cleared
			if (cancel == null) {
				//process timer handling
				handleProcessTimeoutStop(pid, volatileTracking, false);
				StorageMemory.cleanCache(pid, volatileTracking);
			}
		}
	}

	private static void debuggerMarkParentStepCanceled(ProcessData stack, String ppid) {
		if (stack.isDebug() && ppid != null && ! ppid.equals("")) {
			DebugController.getInstance().logStepStatus(ppid, stack.getParentStep(), false, 0L, new java.util.Date().getTime(), 1024);
			DebugController.getInstance().logProcessStatus(ppid, 0L, new java.util.Date().getTime(), 2);	
		}
	}

	/**
	 * Mark an instance as failed.
	 *
	 * @param pid    the instance that has failed
	 *               Must not be null.
	 * @exception ProcessException If the status update failed
	 *                                   or was for an invalid instance.
	 */
	public static void markInstanceFailed(String pid, PRTFragmentDef frag, QualityOfService qos, boolean localUpdatesOnly, boolean escalateFailure, IData errorData)
	throws ProcessException {

		ProcessStatus current = null;
		boolean volatileTracking = qos.isVolatileTracking();

		current = Storage.getStatus(pid, true, volatileTracking);

		// A null fragment leaves the status unchanged.
		if (frag == null) {
			Storage.releaseStatus(current, false, volatileTracking);
			return;
		}

		// Instances in status 4 or 7 cannot be failed.
		if (! (    current.getStatus() == 4
				|| current.getStatus() == 7)
		) {
			// Tasks are failed only for an escalated failure.
			if (!localUpdatesOnly && escalateFailure) {
				try {
					TaskControl.failTasks(frag, pid);
				}
				catch(ProcessException ex) {
					Storage.releaseStatus(current, false, volatileTracking);
					throw ex;
				}
			}

			// The status depends on whether the failure is escalated
			if (escalateFailure) {
				if (current.getStatus() == 3) {
					Storage.releaseStatus(current, false, volatileTracking);
				}
				else {
					current.setStatus(3);
					Storage.releaseStatus(current, true, volatileTracking);
				}
			}
			else {
				if (current.getStatus() == 8) {
					Storage.releaseStatus(current, false, volatileTracking);
				}
				else {
					current.setStatus(8);
					Storage.releaseStatus(current, true, volatileTracking);
				}
			}

			if (!localUpdatesOnly) {
				ProcessData stack = Storage.getProcessStack(pid, volatileTracking);

				String ppid = (stack == null ? null : stack.getParentInstance());
				if (stack != null && stack.getParentStepType() == ProcessData.STEP_TYPE_CALL_ACTIVITY) {
					debuggerMarkParentStepFailed(stack, ppid);
					debuggerMarkInstanceFailed(pid, escalateFailure);
					StepDispatcherAgent.publishCallActivityReturn(frag, pid, stack, AuditStatus.FAILED_INT, escalateFailure, errorData, qos);
				}
				else {
					debuggerMarkParentStepFailed(stack, ppid);
					if (ppid == null) {
					    // when instance is failed and escalated with no parent, just display failed status in debugger
						debuggerMarkInstanceFailed(pid, false);
					} else {
						debuggerMarkInstanceFailed(pid, escalateFailure);
					}
					handleSubDonePublish(frag, stack, ppid, pid, AuditStatus.FAILED_INT.toString(), escalateFailure, errorData, qos);
				}

				// Only an escalated failure is decached, has its process timer stopped and has its
				// cache cleaned. A non-escalated failure keeps all three, so the instance can
				// still be resumed.
				if (volatileTracking && escalateFailure) {
					//only add the decached PID when it's being escalated
					StorageMemory.addDecachedPid(pid);
				}

				ModelIdentifier modelIdentifier = frag.getModelIdentifier();

				//update EPS
				// Parentless processes log an escalated failure only under the new escalation policy
				if (escalateFailure && (ppid != null || frag.useNewEscalationPolicy())) {
					AuditProcess.logProcessFailedEscalated(qos, pid, stack, modelIdentifier);
				}
				else {
					AuditProcess.logProcessFailed(qos, pid, stack, modelIdentifier, escalateFailure);
				}

				if (stack.getParentStepType() != ProcessData.STEP_TYPE_INLINE_SUBPROCESS) {
					// test harness event publishing
					handlePublishProcessComplete(frag, pid, current.getStatus());

					MessageLogger.logExecution(modelIdentifier, pid, 3, 199, pid, modelIdentifier.getModelId(), modelIdentifier.getModelVersion());
				}
			}

			// process timeout handling
			if (escalateFailure) {
				handleProcessTimeoutStop(pid, volatileTracking, false);
				StorageMemory.cleanCache(pid, qos.isVolatileTracking());
			}
		}
		else {
			Storage.releaseStatus(current, false, volatileTracking);
			throw new ProcessException(PRTExceptionConstants.EXC_SM_NOACTFORSTAT, pid,
				PRTConstants.instanceAction(1), current.toString());
		}
	}

	private static void debuggerMarkInstanceFailed(String pid, boolean escalateFailure) {
		if (escalateFailure) {
			DebugController.getInstance().logProcessStatus(pid, 0L, new java.util.Date().getTime(), 33030);
		}
		else {
			DebugController.getInstance().logProcessStatus(pid, 0L, new java.util.Date().getTime(), 4);
		}
	}

	private static void debuggerMarkParentStepFailed(ProcessData stack, String ppid) {
		if (stack.isDebug() && ppid != null && ! ppid.equals("")) {
			DebugController.getInstance().logStepStatus(ppid, stack.getParentStep(), false, 0L, new java.util.Date().getTime(), 4);
		}
	}

	/**
	 * Mark an instance as 'change version'.  This version of the operation will change both the
	 * state of the instance and the version of the loaded process model.
	 *
	 * @param pid           The instance to be marked for change version.
	 *                      Must not be null.
	 * @param localUpdatesOnly
	 *                      If true, the version change is not audit logged.
	 * @exception ProcessException If the status update failed.
	 *                                   or was for an invalid instance.
	 */
	public static void markInstanceChangeVersion(String pid,PRTFragmentDef frag,
											 	 QualityOfService qos,
												 boolean localUpdatesOnly)
	throws ProcessException {

		ProcessStatus current = null;
		boolean volatileTracking = qos.isVolatileTracking();
		current = Storage.getStatus(pid, true, volatileTracking);

		// Must be marked running or suspended

		if (! ((
				   current.isRunning(frag.isFailedNotEscalatedConsideredRunning())
				|| current.getStatus() == 2
				|| current.getStatus() == 0)
			 )) {
			Storage.releaseStatus(current, false, volatileTracking);
			throw new ProcessException(PRTExceptionConstants.EXC_SM_NOACTFORSTAT, pid,
									   PRTConstants.instanceAction(8), current.toString());
		}

		ModelIdentifier modelIdentifier = frag.getModelIdentifier();
		String enabledModelVersion = Storage.whichModelVersionEnabled(modelIdentifier.getModelId());

		if (enabledModelVersion == null) {  // unlikely
			Storage.releaseStatus(current, false, volatileTracking);
			return;
		}

		// Status 6 is stored together with the enabled version. The in-memory records are then
		// updated, and markInstanceResumed checks them to choose status 6.
		current.setStatus(6);
		Storage.releaseStatus(current, enabledModelVersion, true, volatileTracking);

		StorageMemory.addVersionChange(pid, enabledModelVersion);

		//reset the current model id in memory to match enabledModelId version
		ModelIdentifier enabledModelIdentifier = new ModelIdentifier(modelIdentifier.getModelId(), enabledModelVersion);

		StorageMemory.addMidByPid(pid,enabledModelIdentifier);

		if(!localUpdatesOnly) {
			ProcessData stack = Storage.getProcessStack(pid, volatileTracking);

			//update EPS
			AuditProcess.logProcessChangeVersion(qos, pid, stack, enabledModelIdentifier);
		}
	}

	/**
	 * Mark an instance as subprocess interrupted.
	 *
	 * @param   pid                 The subprocess instance to be marked for subprocess interruption.
	 *                              Must not be null.
	 * @exception   ProcessException    If the status update failed.
	 *                                  or was for an invalid instance.
	 */
	public static void markSubprocessInterrupted(String pid, PRTFragmentDef frag, QualityOfService qos) throws ProcessException {
		ProcessStatus current = null;
		try {
			boolean volatileTracking = qos.isVolatileTracking();
			current = Storage.getStatus(pid, true, volatileTracking);

			// Status 9 is set only when the instance is not already in status 9, 3, 8 or 5 and the
			// fragment is known.
			if ( frag == null || (
					 current.getStatus() == 9 ||
					 current.getStatus() == 3 ||
					 current.getStatus() == 8 ||
					 current.getStatus() == 5)
				) {
					Storage.releaseStatus(current, false, volatileTracking);
					return;
			}

			current.setStatus(9);
			Storage.releaseStatus(current, true, volatileTracking);
			TaskControl.cancelTasks(frag, pid);

			ProcessData stack = Storage.getProcessStack(pid, volatileTracking);

			// make final debug logging calls for the process
			debuggerLogSubprocessInterrupted(pid, stack);

			AuditProcess.logProcessInterrupted(qos, pid, stack, frag.getModelIdentifier());
		}
		catch (ProcessException e) {
			throw new ProcessException(e, PRTExceptionConstants.EXC_STATUS_ERR, pid);
		}
	}

	private static void debuggerLogSubprocessInterrupted(String pid, ProcessData stack) {
		if (stack != null && stack.isDebug()) {
			// flush out remaining audit records for dispatch pending steps eligible to complete
			DebugController.getInstance().cleanupEligibleStepsOnInterruptOrCompletion(pid);
			DebugController.getInstance().logProcessStatus(pid, 0L, new java.util.Date().getTime(), 776);
		}
	}

	/**
	 * Fails the instance with escalation, logging any error instead of throwing it.
	 * @param pid
	 * @param modelIdentifier
	 * @return true if the instance was failed
	 */
	public static boolean requestFailHandled(ModelIdentifier modelIdentifier, String pid, IData errorData) {
		try{
			requestFail(pid, modelIdentifier, true, errorData);
			// Failures are logged instead of thrown, and the method then returns false.
			return true;
		} catch (ProcessException e){
			MessageLogger.exceptionExecution(pid, 1400, e, pid);
		}
		return false;
	}

	public static boolean requestFailHandled(ModelIdentifier modelIdentifier, String pid) {
		// A null pid is not failed and returns false, and nothing is logged.
		boolean returnValue = false;

		if (pid != null) {
			returnValue = requestFailHandled(modelIdentifier, pid, null);
		}

		return returnValue;
	}

	/**
	 * This is for restarting a process from a certain step.
	 * @param pid
	 * @param tgt
	 * @param pipe
	 * @throws ProcessException
	 */
	public static void restartProcess(String pid, ModelIdentifier modelIdentifier, String tgt, Integer tgtIter, IData pipe) throws ProcessException {
		QualityOfService qos = Storage.getModelQoS(modelIdentifier);
		boolean volatileTracking = qos.isVolatileTracking();
		ProcessStatus current = Storage.getStatus(pid, false,volatileTracking);

		// a suspended instance is not restarted
		if (current.getStatus() == 2) {
			return;
		}

		// find the location from which to resume -- sometimes it could be a pre-event
		MessageLogger.logExecution(modelIdentifier, pid, 5, 553, pid, tgt);

		String derivedTgt;
        PRTFragmentDef frag = ModelIndexer.getFragmentForStep(modelIdentifier, tgt);

		// If the target id is not found, three derived ids are tried in order. For a target "S1"
		// they are "PRESUB_S1", then "PRETDE_S1", then "S1_Start". The first id that a fragment
		// contains becomes the target. If none matches, the restart does nothing.
		if (frag == null) {
			derivedTgt = "PRESUB_" + tgt;
			frag = ModelIndexer.getFragmentForStep(modelIdentifier, derivedTgt);
			if (frag == null) {
				derivedTgt = "PRETDE_" + tgt;
				frag = ModelIndexer.getFragmentForStep(modelIdentifier, derivedTgt);
			}
			if (frag == null) {
				derivedTgt = tgt + "_Start";
				frag = ModelIndexer.getFragmentForStep(modelIdentifier, derivedTgt);
			}
			if (frag == null) {
				return;
			}
			tgt = derivedTgt;
		}

		BaseStep sdef = frag.getStep(tgt);

		// A subprocess end step is restarted from its PRESUB_ counterpart rather than from the end
		// step itself.
		if (sdef != null && sdef.isSubEnd()) {
			tgt = "PRESUB_" + tgt;
			sdef = frag.getStep(tgt);
		}

		if (sdef == null) {
			return;
		}

		// Only an instance that is not running is recreated, which means a new context,
		// correlation update and iteration entry. A running instance keeps its context and only
		// logs the resubmission.
		boolean recreate = !(current.isRunning(frag.isFailedNotEscalatedConsideredRunning()));
		boolean updateParentStatus = false;

		if (recreate) {
			boolean logProcImmediately = sdef.isSkip() || qos.getLoggingLevel() == 4 && !sdef.getIsStart();

			IDataCursor pipeCur = pipe.getCursor();
			ProcessData stack = (ProcessData)IDataUtil.get(pipeCur, "__stack");

			recreateInstance(pid, frag, stack, logProcImmediately);

			// check for the case where instance has been resubmitted.
			if (current.getStatus() == 0) {
				IData pdata = IDataUtil.getIData(pipeCur, "ProcessData");
				IDataCursor pdataCur = pdata.getCursor();
				Integer originalIter = Integer.valueOf(IDataUtil.getString(pdataCur, "ProcessIteration"));
				pdataCur.destroy();
				Integer resubmitIter = AuditLogging.getIteration(pid);
				if (!resubmitIter.equals(originalIter)) {
					// A new iteration was resubmitted; escalate the failure
					// of the original iteration if it is still failed.
					String originalPid = AuditLogging.combineIds(AuditLogging.getProcessID(pid), originalIter);
					ProcessStatus originalStatus = Storage.getStatus(originalPid, true, volatileTracking);

					if (originalStatus.getStatus() == 8) {
						originalStatus.setStatus(3);
						Storage.releaseStatus(originalStatus, true, volatileTracking);
						if (volatileTracking) {
							StorageMemory.addDecachedPid(originalPid);
							StorageMemory.cleanCache(originalPid, qos.isVolatileTracking());
						}
					}
					else {
						Storage.releaseStatus(originalStatus, false, volatileTracking);
					}
				}
			}
			pipeCur.destroy();
		}
		else {
			ProcessData stack = Storage.getProcessStack(pid, volatileTracking);
			//update EPS
			AuditProcess.logProcessResubmitted(qos, pid, stack, modelIdentifier);
			updateParentStatus = true;
		}

		IDataCursor pipeCursor = pipe.getCursor();
        IData pd = IDataUtil.getIData(pipeCursor, "ProcessData");
        pipeCursor.destroy();

        IDataCursor pdCursor = pd.getCursor();
        IData lastEvents = IDataUtil.getIData(pdCursor, "LastEvents");
        pdCursor.destroy();

        EventMetaData md;

        // This first pass only checks whether any transition exists. When one does, document
        // events keep their own track count instead of being forced to 1, so the total is not
        // counted twice.
        boolean hasTrans = false;
        IDataCursor cur = lastEvents.getCursor();
        while (cur.next()) {
        	md = (EventMetaData)cur.getValue();
        	if (md instanceof TransitionMetaData) {
        		hasTrans = true;
        		break;
        	}
        }
        cur.destroy();

        boolean optimizeVolatileTracking = qos.optimizeVolatileTracking(sdef);

    	int trackCount = 0;
    	int transitionCount = 0;
    	cur = lastEvents.getCursor();

        while (cur.next()) {
        	md = (EventMetaData)cur.getValue();

        	// Step event transition
        	if (md instanceof TransitionMetaData) {
        		trackCount = enqueueTransitionEvent(pid, pipe, transitionCount, trackCount, (TransitionMetaData)md, optimizeVolatileTracking);
        		transitionCount++;
        	}

        	// Published document
        	else if (md instanceof PublishedDocMetaData) {
        		trackCount = enqueuePublishedDocEvent(pid, pipe, volatileTracking, recreate, sdef, trackCount, hasTrans, md, optimizeVolatileTracking);
        	}

        	// BizDoc
        	else if (md instanceof BizDocMetaData) {
        		trackCount = enqueueBizDocEvent(pid, modelIdentifier, tgt, pipe, frag, trackCount, hasTrans, md, optimizeVolatileTracking);
        	}
        }

        // When the instance is still in status 1 and the target is a PRESUB_ step, the tracking
        // increment is reduced by one, as for a recreated instance. No new context is created in
        // this case.
        if (current.getStatus() == 1 && tgt.startsWith("PRESUB_")){
        	recreate = true;
        }

        updateRestartTrack(pid, frag, qos, tgt, pipe, volatileTracking, recreate, trackCount);

        //update EPS
        AuditStep.logStepResubmitted(qos, modelIdentifier, pid, tgt, tgtIter, sdef.isISStep());

        if (updateParentStatus) {
        	ProcessData stack = Storage.getProcessStack(pid, volatileTracking);
        	if (stack != null) {
	            String ppid = stack.getParentInstance();
	            if ((ppid != null) && (stack.getParentStepType() == ProcessData.STEP_TYPE_INLINE_SUBPROCESS)) {
	            	if (Storage.isRunning(ppid)) {
		    			AuditProcess.logProcessResubmitted(qos, ppid, null, modelIdentifier);
		            	AuditProcess.logProcessStarted(qos, ppid, null, modelIdentifier, true, false);
	            	}
	            }
        	}
        }

        // dispatch the event directly to the step dispatcher
        StepDispatcher.startStep(pid, modelIdentifier, frag, tgt, null, false, qos, new Date(), true);
	}

	/**
	 * Set a completed parent process instance back to running and resubmit its own parent.
	 *
	 * @param   pid                 The parent subprocess instance to be marked for restart.
	 *                              Must not be null.
	 * @exception   ProcessException    If the status update failed.
	 *                                  or was for an invalid instance.
	 */
	public static void restartParentProcess(String pid, ModelIdentifier modelIdentifier) throws ProcessException {
		try {
			QualityOfService qos = Storage.getModelQoS(modelIdentifier);
			boolean volatileTracking = qos.isVolatileTracking();
			PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
			ProcessStatus current = Storage.getStatus(pid, true, volatileTracking);

			// Only a completed instance is changed back to running
			if (!current.isCompleted(frag.isFailedNotEscalatedConsideredComplete())) {
				Storage.releaseStatus(current, false, volatileTracking);
				return;
			}

			ProcessData stack = Storage.getProcessStack(pid, volatileTracking);
			// An agile process that has no parent is left in its completed state.
			if (stack != null && stack.isAgileProcess() && stack.getParentInstance() == null) {
				Storage.releaseStatus(current, false, volatileTracking);
				return;
			}

			current.setStatus(1);
			Storage.releaseStatus(current, true, volatileTracking);

			handleProcessLogging(pid, null, modelIdentifier, qos, false, true);

			if (stack != null) {
		        String ppid = stack.getParentInstance();
		        // Resubmitting the parent makes it running as well, so a chain of completed
		        // ancestors is reopened one level at a time.
		        if (ppid != null) {
		        	resubmitParent(AuditLogging.getProcessID(ppid), AuditLogging.getIteration(ppid), stack.getParentModelId());
		        }
	        }
		}
		catch (ProcessException e) {
			throw new ProcessException(e, PRTExceptionConstants.EXC_STATUS_ERR, pid);
		}
    }

   	/**
	 * This is for restarting a step from a certain step.
	 * @param pid
	 * @param tgt
	 * @param pipe
	 * @throws ProcessException
	 */
	public static void restartStep(String pid, ModelIdentifier modelIdentifier, String tgt, PRTFragmentDef frag, boolean syncRun, QualityOfService qos, IData pipe, boolean inputExec) throws ProcessException {
		if (frag == null) {
			return;
		}

		BaseStep sdef = frag.getStep(tgt);

		if (sdef == null) {
			return;
		}

		if (sdef instanceof BusinessRuleTask) {
			IData taskData;

			try {
				taskData = (IData)ServiceUtils.getRequiredObject(pipe, "TaskData");
			}
			catch (ServiceException e) {
				throw new ProcessException(e, PRTExceptionConstants.NO_MSG);
			}

       		IDataCursor taskCursor = taskData.getCursor();
        	IDataCursor pipeCursor = pipe.getCursor();

        	// Each TaskData entry replaces any pipe entry with the same key and is appended at the
        	// end of the pipe. The result is that the task values take precedence.
        	while (taskCursor.next()) {
            	pipeCursor.last();
		    	IDataUtil.remove(pipeCursor, taskCursor.getKey());
		    	pipeCursor.insertAfter(taskCursor.getKey(), taskCursor.getValue());
        	}
       		taskCursor.destroy();
		    pipeCursor.destroy();
		}

		TransitionEvent transEvent = new TransitionEvent(pid, modelIdentifier, tgt, tgt, pipe, false, inputExec);
		// User tasks, business rule tasks and POSTTDE_ steps are marked with the private-pipeline source server id.
		if (sdef instanceof UserTask || sdef instanceof BusinessRuleTask || sdef.getStepId().startsWith("POSTTDE_")) {
			transEvent.setSourceServerId("_PRT_PRIVATE_PIPELINE_");
		}
        // The step runs synchronously only when the caller asks for it and the model's QoS allows
        // local optimisation.
        StepDispatcher.dispatch(transEvent, frag, syncRun && qos.isOptimizeLocally(),
							    qos, new Date(), inputExec);
	}

	private static void updateRestartTrack(String pid, PRTFragmentDef frag, QualityOfService qos, String sid, IData pipe, boolean volatileTracking, boolean recreate, int trackCount) throws ProcessException {
		// event is enqueued by this restart, dispatch the pending event
        if (trackCount > 0) {

        	// a recreated instance already counts one dispatching step
        	if (recreate) {
        		trackCount--;
        	}

    	    if (trackCount > 0) {
    	 	    updateTrack(pid, trackCount, volatileTracking, frag, qos, null);
    	    }
        }
        else {
        	// A restart that enqueues nothing with a track count is rejected. That covers no last
        	// events at all, only dead-path transitions, and documents missing from the pipe.
        	throw new ProcessException(PRTExceptionConstants.EXC_SM_NOEVT, pid, sid, pipe.toString());
        }
	}

	private static int enqueueBizDocEvent(String pid,
										  ModelIdentifier modelIdentifier,
										  String tgt,
										  IData pipe,
										  PRTFragmentDef frag,
										  int trackCt,
										  boolean hasTrans,
										  EventMetaData md,
										  boolean optimizeVolatileTracking) throws ProcessException {
		BizDocMetaData dmd = (BizDocMetaData)md;

		String docid = (String)PRTExpressionEval.getFieldUsingPath(pipe, dmd.getDocName() + "/InternalID");

        // When the pipe has no document with an internal id under the metadata's doc name, the
        // BizDoc event is skipped without error.
        if (docid != null) {
    		String old = dmd.getInstanceId();

        	if (!AuditLogging.getProcessID(old).equals(AuditLogging.getProcessID(pid))) {
				throw new ProcessException(PRTExceptionConstants.EXC_SM_WRONGPID, pid, old);
        	}
        	else {
        		IData viewInput = IDataFactory.create();
        		IDataCursor viewCursor = viewInput.getCursor();
                IDataUtil.put(viewCursor, "internalId",  docid );

                try {
                    Service.doInvoke("wm.tn.doc", "view", viewInput);
                }
                catch(Exception exc) {
                	throw new ProcessException(exc, PRTExceptionConstants.EXC_SVCERR, "wm.tn.doc:view");
                }

                BizDocEnvelope env = (BizDocEnvelope)IDataUtil.get(viewCursor, "bizdoc");
                viewCursor.destroy();
                String typeId = env.getDocType().getId();
                String typeName = env.getDocType().getName();

            	// The document type returned by the TN view must have an input definition on the
            	// target step. Without one the restart fails with EXC_SM_NOBDDEF.
            	PRTBizDocInputDef bdi = frag.getStep(tgt).getBizDocInputDef(typeId);
        		if (bdi == null) {
        			throw new ProcessException(PRTExceptionConstants.EXC_SM_NOBDDEF,
        									   modelIdentifier.getModelId(),
        									   frag.fragmentId,
        									   tgt, typeName);
        		}

        		BizDocEvent evt = TNDispatcher.bizDocToEvent(env, bdi.getDocName(), bdi.getSenderRole(), bdi.getReceiverRole(), bdi.getSenderFields(), bdi.getReceiverFields(), bdi.getAttribs());

        		evt.setModelId(modelIdentifier.getModelId());
        		evt.setModelVersion(modelIdentifier.getModelVersion());
        		evt.setConversationId(env.getConversationId());
        		evt.setMetaData(dmd);
        		evt.setInstanceId(pid);

        		// If this is the first counted event and no transition exists, the document event
        		// is forced to a track count of 1, so the restart still dispatches one unit of
        		// work.
        		if (trackCt == 0 && !hasTrans) {
    				evt.setTrackCount(1);
    			}

                Storage.enqueueStepEvent(evt, optimizeVolatileTracking);
                trackCt += evt.getTrackCount();
            }
        }
        return trackCt;
	}

	private static int enqueuePublishedDocEvent(String pid,
												IData pipe,
												boolean volatileTracking,
												boolean recreate,
												BaseStep sdef,
												int trackCt,
												boolean hasTrans,
												EventMetaData md,
												boolean optimizeVolatileTracking)
	throws ProcessException {
		PublishedDocMetaData dmd = (PublishedDocMetaData)md;

        IData idoc = md.getIData();

        IDataCursor idocCursor = idoc.getCursor();
        String docType = IDataUtil.getString(idocCursor, "docType");
        idocCursor.destroy();

        IData content = null;

		// A StartNoneEvent step receives the whole pipe as the document content. Other steps take
		// the named document out of the pipe, and when that document is absent the event is
		// skipped and adds no track count.
		if (sdef instanceof StartNoneEvent) {
			content = pipe;
		}
		else {
			IDataCursor pipeCursor = pipe.getCursor();
			content = IDataUtil.getIData(pipeCursor, dmd.getDocName());
			pipeCursor.destroy();
		}

		if (content != null) {
			PublishedDocEvent evt = new PublishedDocEvent(dmd);
    		evt.setContent(content);
    		String old = evt.getInstanceId();

        	if (!AuditLogging.getProcessID(old).equals(AuditLogging.getProcessID(pid))) {
				throw new ProcessException(PRTExceptionConstants.EXC_SM_WRONGPID, pid, old);
        	}
        	else {
	    	    if (trackCt == 0 && !hasTrans) {
    				evt.setTrackCount(1);
    			}

	    	    evt.setInstanceId(pid);
	    	    Storage.enqueueStepEvent(evt, optimizeVolatileTracking);
    			trackCt += evt.getTrackCount();

            	PRTPublishedDocInputDef pub = sdef.getPublishedDocInputDef(docType);

    			// Correlation is re-established only for a recreated instance, because a running
    			// instance is assumed to still hold its correlation. StartNoneEvent steps are
    			// excluded from this.
    			if (recreate && !(sdef instanceof StartNoneEvent)) {
    				CrossRef.correlate(pid, sdef, pub.docName, pub.docType, content, false, volatileTracking);
    			}
            }
        }
        return trackCt;
	}

	private static int enqueueTransitionEvent(String pid, IData pipe, int transitionIndex, int trackCt, TransitionMetaData md, boolean optimizeVolatileTracking) throws ProcessException {
		TransitionEvent evt = new TransitionEvent(md);
		String old = evt.getInstanceId();

    	// The pids are compared only on their process-ID part, so an event from another iteration
    	// of the same process is accepted and re-addressed to this pid. An event from a different
    	// process is rejected.
    	if (!AuditLogging.getProcessID(old).equals(AuditLogging.getProcessID(pid))) {
			throw new ProcessException(PRTExceptionConstants.EXC_SM_WRONGPID, pid, old);
    	}
    	else {
    		// Only the first transition carries the restart pipe. Later transitions keep the pipe
    		// held in their metadata.
    		if (transitionIndex == 0) {
    			evt.setPipe(pipe);
    		}
    		evt.setInstanceId(pid);
    		Storage.enqueueStepEvent(evt, optimizeVolatileTracking);

            // A transition that is a dead path is still enqueued, but it adds nothing to the track
            // count.
            if (!md.isDeadPath()) {
    			trackCt += md.getTrackCount();
    		}
    	}
        return trackCt;
	}

	/**
	 * Send message to StepDispatcher to resume execution from suspended steps
	 * @param pid
	 * @param frag
	 * @throws ProcessException
	 */
	public static void resumeProcess(String pid, ModelIdentifier modelIdentifier, PRTFragmentDef frag) throws ProcessException {
		Object marker = null;

		if (!Storage.isInCluster) {
			Object own = new Object();
			while ((marker = StorageJDBC.syncvars.putIfAbsent(pid, own)) != null) {
				synchronized (marker) {
			 		try {
						// the holder removes its entry and notifies while it holds the monitor
						if (StorageJDBC.syncvars.get(pid) == marker)
							marker.wait();
			 		} catch (Exception ex) {}
				}
			}
			marker = own;
		}
		else {
			try {
				marker = new StorageStepLock(pid, "suspend");
				((StorageStepLock)marker).acquire();
			}
			catch (Exception ex) {
				throw new ProcessException(ex, PRTExceptionConstants.NO_MSG);
			}
		}

		// Non-clustered resumes of one pid are serialised through the StorageJDBC.syncvars entry,
		// and clustered ones through a step lock named "suspend". A caller that finds an entry
		// already present waits on it until the holder calls notifyAll and removes the entry. The
		// entry is always removed, or the lock released, in the finally block, however the block
		// is left, or later resumes of this pid would wait or block indefinitely.
		synchronized (marker) {
			try {
				List<StepSuspension> sidList = Storage.getSuspensionList(pid);

				Iterator sids = sidList.iterator();
				while (sids.hasNext()) {
					StepSuspension stepSuspension = (StepSuspension)sids.next();
					// The suspension list covers the whole instance, but only steps that belong to
					// this fragment are resumed here. markInstanceResumed calls this once per fragment
					// of the model, so every suspended step is picked up by exactly one fragment.
					if(frag.getStep(stepSuspension.getSid()) != null){
						Storage.removeSuspendedSid(pid, stepSuspension.getSpid(), stepSuspension.getSid());

						MessageLogger.logExecution(modelIdentifier, pid, 5, 552, stepSuspension.getSpid(), stepSuspension.getSid());

						IData pipe = IDataFactory.create();
						IDataCursor pipeCursor = pipe.getCursor();
						// A suspension can record its own process id (getSpid). When it does, the step
						// is dispatched under that id; otherwise it is dispatched under the instance
						// id being resumed.
						IDataUtil.put(pipeCursor, "ProcessInstanceID", (stepSuspension.getSpid() != null) ? stepSuspension.getSpid() : pid);
						IDataUtil.put(pipeCursor, "ProcessModelID", modelIdentifier.getModelId());
						IDataUtil.put(pipeCursor, "ProcessModelVersion", modelIdentifier.getModelVersion());
						IDataUtil.put(pipeCursor, "TargetStepID", stepSuspension.getSid());
						IDataUtil.put(pipeCursor, "UseOptimizeVolatileTracking", Boolean.FALSE);
						IDataUtil.put(pipeCursor, "InputExec", true);
						pipeCursor.destroy();

						// check for session thread
						if (Service.getSession() == null) {
							// thread has no session, need to set one
							InvokeState state = new InvokeState();
							state.setUser(TimerThread.getUser());
							state.setSession(TimerThread.getSession());
							InvokeState.setCurrentState(state);
						}

						ServiceThread thread = new ServiceThread(NSName.create("wm.prt.dispatch:dispatchStep"), Service.getSession(), pipe);
						ThreadManager.runTarget(thread);
					}
				}
			}
			finally {
				if (!Storage.isInCluster) {
					marker.notifyAll();
					StorageJDBC.syncvars.remove(pid);
				}
				else {
					try {
						((StorageLock)marker).release();
					}
					catch (Exception ex) {
						throw new ProcessException(ex, PRTExceptionConstants.NO_MSG);
					}
				}
			}
		}
	}

/******************************************************************************************
 * Status publisher methods follow.
 */

	public static boolean isPublishEDAEvents() {
		return publishEDAEvents;
	}

	public static void init(Properties props) {
		// read the configuration & determine if we are broadcasting status events
		long ms = 0;
		// The interval is given in seconds and converted to milliseconds, so the default "60"
		// becomes 60000. A value that is not a number falls back to the default.
		String intStr = props.getProperty("watt.prt.broadcastInterval", "60");
		try {
			ms = Long.parseLong(intStr)*1000;
		}
		catch (NumberFormatException e) {
			ms = Long.parseLong("60")*1000;
		}
		String maxStr = props.getProperty("watt.prt.maxBroadcastEvents", "1000");
		try {
			maxDonePids = Long.parseLong(maxStr);
		}
		catch (NumberFormatException e) {
			maxDonePids = Long.parseLong("1000");
		}
		// When both the interval and the event limit are 0 or less, no publisher is created or
		// scheduled, and publishEDAEvents stays false.
		if (ms <= 0 && maxDonePids <= 0) {
			JL.logGeneral(5, 203);
		}
		else {
			JL.logGeneral(5, 206, new Object[] { intStr , maxStr });
			String publishEDAValue = props.getProperty("watt.prt.publishEDAEvents");
			// Only the exact value "false", ignoring case, turns EDA events off. An absent
			// property or any other value turns them on.
			if ("false".equalsIgnoreCase(publishEDAValue)) {
				publishEDAEvents = false;
			}
			else {
				publishEDAEvents = true;
			}

			// create and schedule our status event publishing task
			publisher = new StatusPublisher();
			publisherTask = new CronJob("PE Cache Cleaner", publisher, 0, ms, Scheduler.getCron(), true);
			Scheduler.scheduleTask(publisherTask);
		}
	}

	public static void destroy() {
		// cancel our status event publishing task
		if (publisherTask != null) {
			Scheduler.cancelTask(publisherTask);
			publisherTask = null;
			// The task is cancelled first and the publisher is then run once more. This flushes
			// any done pids that are still queued.
			publisher.run();
			publisher = null;
		}
	}

	/**
	 * Holds the model id together with the pid, so the publisher can build the change event
	 * without looking up the model.
	 */
	private static class InstanceIdentifier {
		protected String pid;
		protected ModelIdentifier modelIdentifier;

		public InstanceIdentifier(String pid, ModelIdentifier modelIdentifier) {
			this.pid = pid;
			this.modelIdentifier = modelIdentifier;
		}
	}

	public static class StatusPublisher implements Runnable {

		public void run() {
			List evtList = new LinkedList();
			// The queue is drained completely, and all the queued instances are broadcast as one
			// ChangeCommandBulk event. donePidsSize is reset only when something was drained.
			InstanceIdentifier iid = (InstanceIdentifier)donePids.poll();
			while (iid != null) {
				IData evt = StatusManager.createChangeEvent(iid.pid, iid.modelIdentifier, PRTConstants.instanceAction(7), Boolean.TRUE);
				evtList.add(evt);
				iid = (InstanceIdentifier)donePids.poll();
			}
			if (!evtList.isEmpty()) {
				donePidsSize.set(0);
				IData[] evts = new IData[evtList.size()];
				evtList.toArray(evts);
				IData evtBulk = IDataFactory.create(new Object[][] {
					{"Commands", evts},
					{"SERVERID", StorageJDBC.getServerId()}
					
				});

				// Entries have already been removed from the queue before publishing. If the
				// broadcast fails, the failure is logged and those entries are not queued again.
				try {
					EventPublish.broadcastControlEvent(evtBulk, "wm.prt.status:ChangeCommandBulk");
				}
				catch (ProcessException pex) {
					JL.logGeneral(8, 3, new Object[] { FwException.stack(pex) });
				}
			}
		}
	}
	
	public static boolean suspendOrResumeAllInstances(ModelIdentifier modelIdentifier, int act) throws ProcessException{
		try {
			String mid = modelIdentifier.getModelId();
			List pidsfromDB = StorageJDBC.getPIDsByMidForStat(mid, act);
			int instanceCount = pidsfromDB.size();
			if(instanceCount == 0){
				return true;
			}
			
			NSName nsn = null;			
			// Action 10 suspends, and any other value resumes.
			if(act == 10){
				nsn = NSName.create("wm.prt.status:suspendAll");
			}else{
				nsn = NSName.create("wm.prt.status:resumeAll");
			}
			
			// check for session thread
			if (Service.getSession() == null) {
				// thread has no session, need to set one
				InvokeState state = new InvokeState();
				state.setUser(TimerThread.getUser());
				state.setSession(TimerThread.getSession());
				InvokeState.setCurrentState(state);
			}			

			// Fewer than 1000 instances are handled in one synchronous call. Larger sets are split
			// across 5 threads, with the remainder added to the last slice. For 1003 instances the
			// slices are 0-200, 200-400, 400-600, 600-800 and 800-1003.
			if(instanceCount < 1000){ 
				IData input = IDataFactory.create();
				IDataCursor cursor = input.getCursor();
				IDataUtil.put(cursor, "pids", pidsfromDB);
				cursor.destroy();
				Service.doInvoke(nsn, Service.getSession(), input);							
			}	
			else {	 				
				int numThreads = 5;				
			    List<ServiceThread> threadList = new ArrayList<ServiceThread>();
				int fromIndex = 0;
				int toIndex = instanceCount / numThreads;
				
				for(int i=0;i<numThreads;i++){			
					if(!(fromIndex > toIndex || fromIndex > instanceCount || toIndex > instanceCount)){							
						IData input = IDataFactory.create();
						IDataCursor cursor = input.getCursor();					 						
						IDataUtil.put(cursor, "pids", pidsfromDB.subList(fromIndex, toIndex));
						cursor.destroy();
						ServiceThread thread = new ServiceThread(nsn, Service.getSession(), input);
						ThreadManager.runTarget(thread);
						threadList.add(thread);					
									
						fromIndex = toIndex;
						
						toIndex = toIndex + (instanceCount / numThreads);	
						if(i == 3){
							toIndex = toIndex + (instanceCount % numThreads);
						}
					}							
				}
								
				Iterator<ServiceThread> iterator = threadList.iterator();
			    while(iterator.hasNext()){
			    	ServiceThread thread = iterator.next();
			    	// Each thread is joined through getData, and an exception from any slice is
			    	// ignored.
			    	try{
			    		thread.getData();
			    	} catch(Exception e) {}				    
			    }							   
			    threadList.clear();
			}					
			return true;			
		} catch(Exception e){
			e.printStackTrace();
			JL.logGeneral(5, 3, new Object[] { FwException.stack(e) });
			throw new ProcessException(e, PRTExceptionConstants.NO_MSG);			
		}			
	}
	
	public static void suspendOrResumeAllInstances(List<String> pids, int act) throws ProcessException {
		
		if(pids == null){
			return;
		}
		
		try {	
			Iterator iter = pids.iterator();
			while (iter.hasNext()) {
				String pid = (String)iter.next();
				try {
					ModelIdentifier modelId = Storage.getModelId(pid);				
					PRTFragmentDef frag = ModelIndexer.getFirstFragforPidAndMid(pid, modelId);
					if (frag == null) {
						JL.logGeneral(5, 179, new Object[] {pid, modelId == null ? null : modelId.getModelId()});
						continue;
					}
					QualityOfService qos = Storage.getModelQoS(frag.getModelIdentifier());
					// Only actions 10 and 11 do anything. A pid with no fragment, or one whose
					// status change fails, is logged and skipped, and the remaining pids are still
					// processed.
					if(act == 10){
						markInstanceSuspended(pid, frag, qos, false, PRTProperties.isSuspendResumeAllUserTask());
					}else if(act == 11){
						markInstanceResumed(pid, frag, qos, false, PRTProperties.isSuspendResumeAllUserTask());
					}
				} catch (ProcessException ex) {
					JL.logGeneral(5, 3, new Object[] { ex.getLocalizedMessage() });
				}
			}
		} catch (Exception e) {
			JL.logGeneral(5, 3, new Object[] { FwException.stack(e) });
			throw new ProcessException(e, PRTExceptionConstants.NO_MSG);
		}
	}	
}
