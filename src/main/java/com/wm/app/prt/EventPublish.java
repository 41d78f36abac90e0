package com.wm.app.prt;

import com.wm.app.b2b.server.Service;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.TransitionEvent;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.LoggedDocument;
import com.wm.app.prt.model.LoggedElement;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.transport.Transport;
import com.wm.app.prt.transport.TransportManager;
import com.wm.app.prt.util.EDAUtils;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.Date;
import java.util.List;

/**
 * Everything the engine sends to other servers, or to itself through the host's messaging: it
 * publishes documents through the host's publish service pub.publish:publish (documentTypeName,
 * document), which hands each one to the triggers subscribed to its type.
 * <ul>
 * <li>Transitions and other step events that do not go to their step directly travel as a
 * wm.prt.dispatch:Transition document (or the transition's destination type): ProcessInstanceID,
 * ProcessModelID, ProcessModelVersion, TargetStepID, TargetFragmentID, and Event, the encoded
 * event (IDataCodingUtil.wrappedBinEncode). The package's trigger
 * wm.prt.dispatch:TransitionTrigger hands it to wm.prt.dispatch:handleTransition.</li>
 * <li>Control events (status changes, enablement, QoS changes, restarts) are published under
 * their own document types; the receiving handlers skip those stamped with their own server
 * ID.</li>
 * <li>The test harness gets a wm.prt.debug:TestHarnessEvent document when an instance ends.</li>
 * <li>Process and step change events for process analytics go through the EDA transport when
 * the model's event logging level asks for them.</li>
 * </ul>
 */
public final class EventPublish {

	/** The host's publish service. */
	private static final NSName PUBLISH_SVC = NSName.create("pub.publish:publish");

	/** Document type of a published step event. */
	public static final String TRANSITION_DOC = "wm.prt.dispatch:Transition";

	/** Document type of the test harness's process end event. */
	public static final String TEST_HARNESS_DOC = "wm.prt.debug:TestHarnessEvent";

	/** Document type and event type name of a step change event. */
	public static final String STEP_CHANGE_DOC = "wm.prt.eda:ProcessStepInstanceChange";
	private static final String STEP_CHANGE_EVENT = "ProcessStepInstanceChange";

	/** Document type and event type name of a process change event. */
	public static final String PROCESS_CHANGE_DOC = "wm.prt.eda:ProcessInstanceChange";
	private static final String PROCESS_CHANGE_EVENT = "ProcessInstanceChange";

	/** Message: an event could not be published. */
	private static final int MSG_PUBLISH_FAILED = 315;

	private EventPublish() {
	}

	/*
	 * DOCUMENTS
	 */

	/**
	 * Publishes a document of the given type for the fragment's process (over JMS when the
	 * fragment's events use JMS).
	 *
	 * @param destination the document type to publish under instead, or null
	 */
	public static void publish(IData data, String docType, PRTFragmentDef frag, Object destination) throws ProcessException {
		publish(data, docType, frag != null && frag.usesJMS, frag == null ? null : frag.getModelIdentifier(), destination);
	}

	/**
	 * Publishes a document of the given type for a model of which no fragment may be known here.
	 *
	 * @param destination the document type to publish under instead, or null
	 */
	public static void publish(IData data, String docType, boolean usesJMS, ModelIdentifier modelIdentifier,
			Object destination) throws ProcessException {
		String type = (destination != null) ? destination.toString() : docType;
		publishDocument(type, data);
	}

	/**
	 * Broadcasts a control event to every server, this one included.
	 */
	public static void broadcastControlEvent(IData data, String docType) throws ProcessException {
		publishDocument(docType, data);
	}

	/**
	 * Sends a control event (a restart) to the server that handles it; a failure is logged.
	 */
	public static void sendControlEvent(IData data, String docType) {
		try {
			publishDocument(docType, data);
		}
		catch (ProcessException e) {
			MessageLogger.exceptionGeneral(MSG_PUBLISH_FAILED, e, new Object[] { docType, e.getMessage() });
		}
	}

	/**
	 * Publishes an event for this server's own triggers; a failure is logged.
	 */
	public static void publishLocalEvent(IData data, String docType) {
		try {
			publishDocument(docType, data);
		}
		catch (ProcessException e) {
			MessageLogger.exceptionGeneral(MSG_PUBLISH_FAILED, e, new Object[] { docType, e.getMessage() });
		}
	}

	/**
	 * Broadcasts the test harness event of an instance of model modelId that ended (the event
	 * holds ProcessInstanceID, ProcessModelID and Status).
	 */
	public static void broadcastTestHarnessEvent(Object modelId, IData event) {
		IData doc = IDataUtil.deepClone(event);
		IDataCursor cur = doc.getCursor();
		if (!cur.first("ProcessModelID")) {
			IDataUtil.put(cur, "ProcessModelID", modelId == null ? null : modelId.toString());
		}
		cur.destroy();
		try {
			publishDocument(TEST_HARNESS_DOC, doc);
		}
		catch (ProcessException e) {
			MessageLogger.exceptionGeneral(MSG_PUBLISH_FAILED, e, new Object[] { TEST_HARNESS_DOC, e.getMessage() });
		}
	}

	/** Publishes data as a document of type docType through pub.publish:publish. */
	private static void publishDocument(String docType, IData data) throws ProcessException {
		IData input = IDataFactory.create(new Object[][] {
			{"documentTypeName", docType},
			{"document", data}});
		try {
			Service.doInvoke(PUBLISH_SVC, input);
		}
		catch (Exception e) {
			throw new ProcessException(e, PRTExceptionConstants.EXC_SVCERR, PUBLISH_SVC.toString());
		}
	}

	/*
	 * STEP EVENTS
	 */

	/**
	 * Sends a transition of instance pid from step srcStepId (for a null one "PROC_CANCEL", the
	 * cancel of the instance) to targetStepId.
	 *
	 * @param srcFragmentId        the fragment the transition leaves from
	 * @param destination          the document type it is published as, or null for the default
	 * @param volatileTransitions  the model does not need the transition to survive a restart of
	 *                             the server
	 * @param trackCounted         true when the instance's track count already holds the
	 *                             transition's unit of work; otherwise one is added first
	 * @param stepIter             the source step's iteration; the caller logs the transition itself
	 */
	public static void sendTx(String pid, ModelIdentifier modelIdentifier, PRTFragmentDef frag, String srcStepId,
			String srcFragmentId, String targetStepId, String destination, IData pipe, boolean volatileTransitions,
			boolean trackCounted, Integer stepIter) throws ProcessException {
		String source = (srcStepId != null) ? srcStepId : "PROC_CANCEL";
		QualityOfService qos = Storage.getModelQoS(modelIdentifier);
		if (!trackCounted) {
			InstanceManager.updateTrack(pid, 1, qos.isVolatileTracking(), frag, qos, null);
		}
		TransitionEvent evt = new TransitionEvent(pid, modelIdentifier, source, targetStepId, pipe, false, true);
		evt.setSourceServerId(srcFragmentId);
		PRTTransitionOutputDef trans = new PRTTransitionOutputDef();
		trans.targetStepId = targetStepId;
		trans.destination = destination;
		PRTFragmentDef target = StepDispatcherAgent.targetFragment(modelIdentifier, trans);
		boolean direct = qos.isOptimizeLocally() && target != null && !Storage.isDebug(pid, modelIdentifier);
		sendEvent(evt, modelIdentifier, target, destination, direct, qos);
	}

	/**
	 * Sends an event to its step (evt's instance and target step): handed to the step's
	 * dispatcher on a server thread when directly is set and the fragment holding the step is
	 * known here, else published as a Transition document.
	 *
	 * @param targetFrag  the fragment on this server that holds the target step, or null
	 * @param destination the document type to publish it as, or null for wm.prt.dispatch:Transition
	 */
	public static void sendEvent(Event evt, ModelIdentifier modelIdentifier, PRTFragmentDef targetFrag,
			String destination, boolean directly, QualityOfService qos) throws ProcessException {
		if (directly && targetFrag != null) {
			StepDispatcher.dispatchEvent(evt, targetFrag, false, qos, new Date());
			return;
		}
		IData doc = IDataFactory.create(new Object[][] {
			{"ProcessInstanceID", evt.getInstanceId()},
			{"ProcessModelID", modelIdentifier.getModelId()},
			{"ProcessModelVersion", modelIdentifier.getModelVersion()},
			{"TargetStepID", evt.getTargetStepId()},
			{"TargetFragmentID", targetFrag == null ? null : targetFrag.fragmentId},
			{"Event", IDataCodingUtil.wrappedBinEncode(evt)}});
		publishDocument(destination != null ? destination : TRANSITION_DOC, doc);
	}

	/*
	 * EVENTS FOR PROCESS ANALYTICS
	 */

	/**
	 * Publishes a step change event (the step's status, an AuditStatus step code) with the logged
	 * fields of the step's documents, when the server publishes analytics events and the model's
	 * event logging level asks for step change events.
	 */
	public static void publishEDAProcessStepInstanceChange(ModelIdentifier modelIdentifier, String pid, String sid,
			Integer sIter, int status, List<LoggedDocument> loggedFields, IData pipe, int eventLoggingLevel) {
		if (!InstanceManager.isPublishEDAEvents() || !EDAUtils.isPublishStepChangeEvents(eventLoggingLevel)) {
			return;
		}
		IData msg = stepChange(modelIdentifier, pid, sid, sIter, status);
		if (loggedFields != null && pipe != null) {
			IData fields = IDataFactory.create();
			IDataCursor fieldsCur = fields.getCursor();
			for (LoggedDocument doc : loggedFields) {
				String docKey = (doc.getAlias() != null) ? doc.getAlias() : doc.getName();
				IData values = IDataFactory.create();
				IDataCursor valuesCur = values.getCursor();
				if (doc.getFields() != null) {
					for (LoggedElement field : doc.getFields()) {
						String key = (field.getAlias() != null) ? field.getAlias() : field.getName();
						IDataUtil.put(valuesCur, key, PRTExpressionEval.getFieldUsingPath(pipe, doc.getName() + "/" + field.getName()));
					}
				}
				valuesCur.destroy();
				IDataUtil.put(fieldsCur, docKey, values);
			}
			fieldsCur.destroy();
			IDataCursor msgCur = msg.getCursor();
			IDataUtil.put(msgCur, "LoggedFields", fields);
			msgCur.destroy();
		}
		sendStepChange(pid, sid, msg);
	}

	/**
	 * Publishes a step change event without logged fields (see the other form).
	 */
	public static void publishEDAProcessStepInstanceChange(ModelIdentifier modelIdentifier, String pid, String sid,
			Integer sIter, int status, int eventLoggingLevel) {
		if (!InstanceManager.isPublishEDAEvents() || !EDAUtils.isPublishStepChangeEvents(eventLoggingLevel)) {
			return;
		}
		sendStepChange(pid, sid, stepChange(modelIdentifier, pid, sid, sIter, status));
	}

	/**
	 * Publishes a process change event (the instance's status, an AuditStatus process code) when
	 * the server publishes analytics events and the model's event logging level asks for process
	 * change events.
	 */
	public static void publishEDAProcessInstanceChange(ModelIdentifier modelIdentifier, String pid, int status,
			int eventLoggingLevel) {
		if (!InstanceManager.isPublishEDAEvents() || !EDAUtils.isPublishProcessChangeEvents(eventLoggingLevel)) {
			return;
		}
		IData msg = IDataFactory.create(new Object[][] {
			{"eventTypeName", PROCESS_CHANGE_EVENT},
			{"ProcessInstanceID", AuditLogging.getProcessID(pid)},
			{"ProcessIteration", String.valueOf(AuditLogging.getIteration(pid))},
			{"ProcessModelID", modelIdentifier == null ? null : modelIdentifier.getModelId()},
			{"ProcessModelVersion", modelIdentifier == null ? null : modelIdentifier.getModelVersion()},
			{"ProcessStatus", String.valueOf(status)},
			{"Time", new Date()}});
		Transport transport = TransportManager.getTransport("EDA");
		try {
			transport.send(null, PROCESS_CHANGE_DOC, msg);
		}
		catch (ProcessException e) {
			MessageLogger.exceptionExecution(pid, MSG_PUBLISH_FAILED, e, PROCESS_CHANGE_DOC, e.getMessage());
		}
	}

	private static IData stepChange(ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter, int status) {
		return IDataFactory.create(new Object[][] {
			{"eventTypeName", STEP_CHANGE_EVENT},
			{"ProcessInstanceID", AuditLogging.getProcessID(pid)},
			{"ProcessIteration", String.valueOf(AuditLogging.getIteration(pid))},
			{"ProcessModelID", modelIdentifier == null ? null : modelIdentifier.getModelId()},
			{"ProcessModelVersion", modelIdentifier == null ? null : modelIdentifier.getModelVersion()},
			{"StepID", sid},
			{"StepIteration", sIter == null ? null : sIter.toString()},
			{"StepStatus", String.valueOf(status)},
			{"Time", new Date()}});
	}

	private static void sendStepChange(String pid, String sid, IData msg) {
		Transport transport = TransportManager.getTransport("EDA");
		try {
			transport.send(null, STEP_CHANGE_DOC, msg);
		}
		catch (ProcessException e) {
			MessageLogger.exceptionExecutionStep(pid, sid, null, MSG_PUBLISH_FAILED, e,
					new Object[] { STEP_CHANGE_DOC, e.getMessage() });
		}
	}
}
