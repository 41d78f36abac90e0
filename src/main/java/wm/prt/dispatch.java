package wm.prt;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.BoundaryEventHandler;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.InstanceManager;
import com.wm.app.prt.IntegrationServer;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.StepDispatcher;
import com.wm.app.prt.StepDispatcherAgent;
import com.wm.app.prt.StepDispatcherContext;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.PublishedDocEvent;
import com.wm.app.prt.event.PublishedDocMetaData;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryErrorEvent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTPublishedDocInputDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.CrossRef;
import com.wm.app.prt.storage.StepState;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.timer.JoinTimeout;
import com.wm.app.prt.timer.ProcessTimeout;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.JMSUtils;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.app.prt.util.ProcessData;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.FwException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Services through which events reach the steps of process instances.
 * <ul>
 * <li>dispatchDocument: the service of the triggers that subscribe to the documents process steps
 * receive (a fragment's inputTriggerName); a document a start step receives starts a new
 * instance, one an intermediate step receives goes to the instance its correlation ID maps to.</li>
 * <li>handleTransition and handleSubprocessDone: the services of the package's own triggers for
 * the published step events (wm.prt.dispatch:Transition) and subprocess ends
 * (wm.prt.dispatch:SubprocessDone).</li>
 * <li>dispatchStep: runs a step with the events queued for it (a resumed instance, a step the
 * debugger lets go) or with a given Event, or handles an expired timer (TimeoutType).</li>
 * <li>invokeSubprocessDone: the end of a subprocess, for the parent step that started it.</li>
 * </ul>
 */
public final class dispatch {

	private static final String IFC = "wm.prt.dispatch";

	/** Document type of a subprocess end. */
	public static final String SUBPROCESS_DONE_DOC = "wm.prt.dispatch:SubprocessDone";

	/** Message: no step of an enabled process receives the document. */
	private static final int MSG_NO_RECEIVER = 312;
	/** Message: no instance is correlated with the document. */
	private static final int MSG_NO_INSTANCE = 313;

	private dispatch() {
	}

	/**
	 * Runs a step of an instance.
	 * <p>
	 * Input: ProcessInstanceID (combined id), ProcessModelID, ProcessModelVersion, TargetStepID,
	 * InputExec (default true: the step runs its input mapping), UseOptimizeVolatileTracking,
	 * optionally Event (an event for the step, enqueued first), and for an expired timer
	 * TimeoutType ("joinTimeout", "stepTimeout" or "processTimeout", the latter without a
	 * step) with StepIteration and Pipeline (the pipeline the step started with).
	 */
	public static void dispatchStep(IData pipe) throws ServiceException {
		IDataCursor cur = pipe.getCursor();
		String pid = IDataUtil.getString(cur, "ProcessInstanceID");
		String modelId = IDataUtil.getString(cur, "ProcessModelID");
		String version = IDataUtil.getString(cur, "ProcessModelVersion");
		String sid = IDataUtil.getString(cur, "TargetStepID");
		String timeoutType = IDataUtil.getString(cur, "TimeoutType");
		String stepIter = IDataUtil.getString(cur, "StepIteration");
		IData timerPipe = IDataUtil.getIData(cur, "Pipeline");
		Object evt = IDataUtil.get(cur, "Event");
		boolean inputExec = !cur.first("InputExec") || IDataUtil.getBoolean(cur, "InputExec");
		cur.destroy();

		try {
			if (pid == null) {
				throw new ProcessException(PRTExceptionConstants.EXC_MISSING_PARAM, "ProcessInstanceID");
			}
			ModelIdentifier stored = Storage.getModelId(pid);
			if (stored == null) {
				throw new ProcessException(PRTExceptionConstants.EXC_PROC_NOT_FOUND, pid);
			}
			ModelIdentifier modelIdentifier = (modelId != null) ? new ModelIdentifier(modelId, version) : stored;
			if ("processTimeout".equals(timeoutType)) {
				ProcessTimeout.handle(modelIdentifier, pid);
				return;
			}
			if (sid == null) {
				throw new ProcessException(PRTExceptionConstants.EXC_MISSING_PARAM, "TargetStepID");
			}
			if ("joinTimeout".equals(timeoutType)) {
				handleJoinTimeout(modelIdentifier, pid, sid);
				return;
			}
			if ("stepTimeout".equals(timeoutType)) {
				StepDispatcher.handleStepTimeout(modelIdentifier, pid, sid,
						stepIter == null ? null : Integer.valueOf(stepIter), timerPipe);
				return;
			}
			PRTFragmentDef frag = ModelIndexer.getFragmentForStep(modelIdentifier, sid);
			if (frag == null) {
				throw new ProcessException(PRTExceptionConstants.EXC_BAD_PARAM_VAL, "TargetStepID", sid);
			}
			QualityOfService qos = Storage.getModelQoS(modelIdentifier);
			StepDispatcher.run(pid, frag, sid, (evt instanceof Event) ? (Event) evt : null, qos, new Date(), inputExec);
		}
		catch (ISRuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			ServiceUtils.rethrow(e, IFC, "dispatchStep");
		}
	}

	/**
	 * A join timer expired: JoinTimeout.handle takes the timeout path. It drops the events queued
	 * for the step and sends one transition in their place; the units of work of the dropped
	 * events beyond that one end here (a boundary event's transitions count their own).
	 */
	private static void handleJoinTimeout(ModelIdentifier modelIdentifier, String pid, String sid) throws ProcessException {
		PRTFragmentDef frag = ModelIndexer.getFragmentForStep(modelIdentifier, sid);
		if (frag == null) {
			return;
		}
		BaseStep sdef = frag.getStep(sid);
		QualityOfService qos = Storage.getModelQoS(modelIdentifier);
		boolean volatileTracking = qos.isVolatileTracking();
		boolean volatileQueue = qos.optimizeVolatileTracking(sdef);
		Storage.setStepLocked(pid, sid);
		try {
			int before = Storage.getStepState(pid, sid, volatileTracking).getTryCount();
			int live = 0;
			for (Event evt : Storage.getStepEventData(pid, sid, null, null, volatileQueue)) {
				live += StepDispatcher.countOf(evt);
			}
			JoinTimeout.handle(modelIdentifier, pid, sid);
			StepState after = Storage.getStepState(pid, sid, volatileTracking);
			if (after.getTryCount() == before) {
				return; // the timeout no longer applied
			}
			int delta = 0;
			if (sdef.getStepOrProcTimeoutTrans() != null) {
				delta = 1 - live;
			}
			else {
				BoundaryErrorEvent boundary = BoundaryEventHandler.getBoundaryErrorEvent(sdef);
				if (boundary != null) {
					delta = boundary.isCancelActivity() ? -live : 0;
				}
				else if (sdef.getErrorTransitionPrioritized() != null) {
					delta = 1 - live;
				}
			}
			if (delta != 0) {
				ProcessData stack = Storage.getProcessStack(pid, volatileTracking);
				StepDispatcherContext ctx = new StepDispatcherContext(pid, sdef, frag, qos, stack, before, true);
				InstanceManager.updateTrack(pid, new StepDispatcherAgent(ctx), delta, volatileTracking, frag, qos, null);
			}
		}
		finally {
			Storage.setStepUnlocked(pid, sid);
		}
	}

	/**
	 * The end of a subprocess (or called process), for the parent step that started it.
	 * <p>
	 * Input: ProcessInstanceID, ProcessModelID, ProcessModelVersion and TargetStepID (the parent
	 * instance, model and step), ChildInstanceID, ChildRetryCount, Status (an AuditStatus process
	 * code as text: 2 ended, 6 cancelled, 8 failed), EscalateFailure, ErrorData and FragmentID
	 * (the subprocess's fragment).
	 */
	public static void invokeSubprocessDone(IData pipe) throws ServiceException {
		IDataCursor cur = pipe.getCursor();
		String ppid = IDataUtil.getString(cur, "ProcessInstanceID");
		String modelId = IDataUtil.getString(cur, "ProcessModelID");
		String version = IDataUtil.getString(cur, "ProcessModelVersion");
		String psid = IDataUtil.getString(cur, "TargetStepID");
		String childPid = IDataUtil.getString(cur, "ChildInstanceID");
		int status = IDataUtil.getInt(cur, "Status", 0);
		boolean escalate = IDataUtil.getBoolean(cur, "EscalateFailure");
		IData errorData = IDataUtil.getIData(cur, "ErrorData");
		cur.destroy();
		try {
			if (ppid == null || psid == null) {
				throw new ProcessException(PRTExceptionConstants.EXC_MISSING_PARAM, ppid == null ? "ProcessInstanceID" : "TargetStepID");
			}
			ModelIdentifier stored = Storage.getModelId(ppid);
			if (stored == null) {
				throw new ProcessException(PRTExceptionConstants.EXC_PROC_NOT_FOUND, ppid);
			}
			ModelIdentifier parentModel = (modelId != null) ? new ModelIdentifier(modelId, version) : stored;
			StepDispatcher.handleSubprocessDone(parentModel, ppid, psid, childPid, status, escalate, errorData);
		}
		catch (ISRuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			ServiceUtils.rethrow(e, IFC, "invokeSubprocessDone");
		}
	}

	/**
	 * The service of the trigger for wm.prt.dispatch:SubprocessDone documents: the document is
	 * handled as invokeSubprocessDone's input.
	 */
	public static void handleSubprocessDone(IData pipe) throws ServiceException {
		IData doc = JMSUtils.getPipe(pipe);
		IDataCursor cur = doc.getCursor();
		IData done = IDataUtil.getIData(cur, SUBPROCESS_DONE_DOC);
		cur.destroy();
		if (done != null) {
			invokeSubprocessDone(done);
		}
	}

	/**
	 * The service of the trigger for published step events (wm.prt.dispatch:Transition, or a
	 * transition's own destination type): the event is run at its step when this server holds
	 * the step's fragment, else ignored.
	 */
	public static void handleTransition(IData pipe) throws ServiceException {
		IData doc = findEventDocument(JMSUtils.getPipe(pipe));
		if (doc == null) {
			return;
		}
		IDataCursor cur = doc.getCursor();
		String modelId = IDataUtil.getString(cur, "ProcessModelID");
		String version = IDataUtil.getString(cur, "ProcessModelVersion");
		String sid = IDataUtil.getString(cur, "TargetStepID");
		byte[] bytes = (byte[]) IDataUtil.get(cur, "Event");
		cur.destroy();
		try {
			Event evt = (Event) IDataCodingUtil.wrappedBinDecode(bytes);
			ModelIdentifier modelIdentifier = new ModelIdentifier(modelId, version);
			PRTFragmentDef frag = ModelIndexer.getFragmentForStep(modelIdentifier, sid);
			if (frag == null) {
				JL.logGeneral(5, 3, new Object[] { "handleTransition: step " + sid + " of " + modelId + " is not on this server" });
				return;
			}
			StepDispatcher.dispatchEvent(evt, frag, true, Storage.getModelQoS(modelIdentifier), new Date());
		}
		catch (ISRuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			ServiceUtils.rethrow(e, IFC, "handleTransition");
		}
	}

	/** The first document of the pipeline that carries an encoded Event. */
	private static IData findEventDocument(IData pipe) {
		IDataCursor cur = pipe.getCursor();
		try {
			if (cur.first(EventPublish.TRANSITION_DOC) && cur.getValue() instanceof IData) {
				return (IData) cur.getValue();
			}
		}
		finally {
			cur.destroy();
		}
		cur = pipe.getCursor();
		try {
			while (cur.next()) {
				Object value = cur.getValue();
				if (value instanceof IData) {
					IDataCursor docCur = ((IData) value).getCursor();
					boolean hasEvent = IDataUtil.get(docCur, "Event") instanceof byte[];
					docCur.destroy();
					if (hasEvent) {
						return (IData) value;
					}
				}
			}
			return null;
		}
		finally {
			cur.destroy();
		}
	}

	/**
	 * The service of the triggers that subscribe to the documents process steps receive. The
	 * pipeline holds each document under its document type. For each step of an enabled model
	 * (of a fragment whose inputTriggerName is the invoking trigger, when a trigger invokes the
	 * service) that receives documents of that type, and whose input's Filter holds for the
	 * document (a PRTExpressionEval condition over the document under its DocumentName):
	 * <ul>
	 * <li>a start step starts a new instance (InstanceManager.requestStart) and runs with the
	 * document; its correlation ID (ProcessCorrelationID), if any, is mapped to the instance;</li>
	 * <li>another step gets the document in the instance its ProcessCorrelationID maps to
	 * (pub.prt.correlate:lookupCorrelation), if that instance runs.</li>
	 * </ul>
	 * Output: ProcessInstanceIDs, the instances the documents reached.
	 */
	public static void dispatchDocument(IData pipe) throws ServiceException {
		IData docs = JMSUtils.getPipe(pipe);
		String trigger = IntegrationServer.getTriggerName();
		List<String> reached = new ArrayList<String>();
		List<Object[]> received = new ArrayList<Object[]>();
		IDataCursor cur = docs.getCursor();
		while (cur.next()) {
			if (cur.getValue() instanceof IData && cur.getKey().indexOf(':') > 0) {
				received.add(new Object[] { cur.getKey(), cur.getValue() });
			}
		}
		cur.destroy();

		try {
			for (Object[] doc : received) {
				String docType = (String) doc[0];
				IData content = (IData) doc[1];
				boolean any = false;
				for (ModelIdentifier modelIdentifier : ModelIndexer.listAllModelIDs()) {
					if (!Storage.isModelEnabled(modelIdentifier)) {
						continue;
					}
					for (String fid : ModelIndexer.fragIdsForModel(modelIdentifier)) {
						PRTFragmentDef frag = ModelIndexer.getFragment(modelIdentifier, fid);
						if (frag == null || (trigger != null && frag.inputTriggerName != null
								&& !trigger.equals(frag.inputTriggerName))) {
							continue;
						}
						for (BaseStep step : frag.getSteps()) {
							PRTPublishedDocInputDef input = step.getPublishedDocInputDef(docType);
							if (input == null || !passesFilter(input, content)) {
								continue;
							}
							any = true;
							Event evt = documentEvent(input, docType, content);
							String pid = step.getIsStart()
									? startInstance(frag, step, evt, input.docName, docType, correlationId(content))
									: deliver(frag, step, evt, docType, correlationId(content));
							if (pid != null) {
								reached.add(pid);
							}
						}
					}
				}
				if (!any) {
					JL.logGeneral(5, MSG_NO_RECEIVER, new Object[] { docType });
				}
			}
		}
		catch (ISRuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			ServiceUtils.rethrow(e, IFC, "dispatchDocument");
		}

		IDataCursor out = pipe.getCursor();
		IDataUtil.put(out, "ProcessInstanceIDs", reached.toArray(new String[reached.size()]));
		out.destroy();
	}

	/** Whether the input's Filter holds for the document, put under the input's document name. */
	public static boolean passesFilter(PRTPublishedDocInputDef input, IData content) throws ProcessException {
		if (input.filter == null || input.filter.trim().length() == 0) {
			return true;
		}
		IData filterPipe = IDataFactory.create(new Object[][] {
			{input.docName != null ? input.docName : input.docType, content}});
		return PRTExpressionEval.evaluate(input.filter, filterPipe);
	}

	/** The document event of a received document for a step; it counts one unit. */
	private static PublishedDocEvent documentEvent(PRTPublishedDocInputDef input, String docType, IData content)
			throws ProcessException {
		PublishedDocEvent evt = new PublishedDocEvent(new PublishedDocMetaData(docType,
				input.docName != null ? input.docName : docType));
		evt.setContent(IDataUtil.deepClone(content));
		evt.setTrackCount(1);
		return evt;
	}

	/** The correlation ID a received document carries, or null. */
	private static String correlationId(IData content) {
		IDataCursor cur = content.getCursor();
		String cid = IDataUtil.getString(cur, CrossRef.CORRELATION_FIELD);
		cur.destroy();
		return cid;
	}

	/** Addresses a received document's event to step sid of instance pid. */
	private static void address(Event evt, String pid, ModelIdentifier modelIdentifier, String sid) {
		evt.setInstanceId(pid);
		evt.getMetaData().setStepId(sid);
		evt.setModelId(modelIdentifier.getModelId());
		evt.setModelVersion(modelIdentifier.getModelVersion());
	}

	/**
	 * Starts an instance at the start step with the event of a received document (of type
	 * docType, named docName in the step's pipeline); the correlation ID cid, if any, is mapped to
	 * the instance. Returns the instance id.
	 */
	public static String startInstance(PRTFragmentDef frag, BaseStep step, Event evt, String docName,
			String docType, String cid) throws ProcessException {
		ModelIdentifier modelIdentifier = frag.getModelIdentifier();
		QualityOfService qos = Storage.getModelQoS(modelIdentifier);
		String pid = InstanceManager.requestStart(frag, step, new ProcessData(), null, qos);
		IData key = IDataFactory.create(new Object[][] {{CrossRef.CORRELATION_FIELD, cid}});
		CrossRef.correlate(pid, step, docName, docType, key, false, qos.isVolatileTracking());
		// the document is the unit of work requestStart counted
		address(evt, pid, modelIdentifier, step.getStepId());
		StepDispatcher.startStep(pid, modelIdentifier, frag, step.getStepId(), evt, true, qos, new Date(), true);
		return pid;
	}

	/**
	 * Gives the event of a received document to the step in the instance its correlation ID cid
	 * maps to; returns the instance, or null when there is none that runs.
	 */
	public static String deliver(PRTFragmentDef frag, BaseStep step, Event evt, String docType, String cid)
			throws ProcessException {
		ModelIdentifier modelIdentifier = frag.getModelIdentifier();
		String pid = (cid == null) ? null : lookup(cid);
		if (pid == null) {
			JL.logGeneral(5, MSG_NO_INSTANCE, new Object[] { docType, cid });
			return null;
		}
		if (pid.indexOf(':') == -1) {
			pid = AuditLogging.combineIds(pid, Storage.getLastIter(pid));
		}
		ModelIdentifier instanceModel = Storage.getModelId(pid);
		if (instanceModel == null || !modelIdentifier.getModelId().equals(instanceModel.getModelId())) {
			return null;
		}
		QualityOfService qos = Storage.getModelQoS(modelIdentifier);
		ProcessStatus status = Storage.getStatus(pid, false, qos.isVolatileTracking());
		if (!status.isRunning(frag.isFailedNotEscalatedConsideredRunning()) && status.getStatus() != 2) {
			MessageLogger.logExecution(modelIdentifier, pid, 3, MSG_NO_INSTANCE, docType, cid);
			return null;
		}
		InstanceManager.updateTrack(pid, 1, qos.isVolatileTracking(), frag, qos, null);
		address(evt, pid, modelIdentifier, step.getStepId());
		StepDispatcher.startStep(pid, modelIdentifier, frag, step.getStepId(), evt, true, qos, new Date(), true);
		return pid;
	}

	/** The instance a correlation ID maps to, through pub.prt.correlate:lookupCorrelation. */
	private static String lookup(String cid) {
		IData input = IDataFactory.create(new Object[][] {
			{CrossRef.CORRELATION_FIELD, cid},
			{"CreateIfMissing", "false"}});
		try {
			IData output = Service.doInvoke("pub.prt.correlate", "lookupCorrelation", input);
			IDataCursor cur = output.getCursor();
			String pid = IDataUtil.getString(cur, "ProcessInstanceID");
			cur.destroy();
			return pid;
		}
		catch (Exception e) {
			JL.logGeneral(5, 3, new Object[] { FwException.stack(e) });
			return null;
		}
	}
}
