package com.wm.app.prt.audit;

import com.webmethods.common.mapi.Event;
import com.webmethods.common.mapi.ExecutionError;
import com.webmethods.common.mapi.IProcessDataCollector;
import com.webmethods.common.mapi.KeyValuePair;
import com.webmethods.common.mapi.ProcessControlOperation;
import com.webmethods.common.mapi.ProcessControlOperationType;
import com.webmethods.common.mapi.ProcessInstanceId;
import com.webmethods.common.mapi.StepControlOperation;
import com.webmethods.common.mapi.StepControlOperationType;
import com.webmethods.optimize.management.Mapi;
import com.wm.app.prt.HealthCheck;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.optimize.webservicedca.InvalidProcessEvent;
import com.wm.util.ArrayUtils;
import com.wm.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Sends process and step events to Optimize through a Mapi process data collector. Every log
 * method returns at once while the collector is null, which is the case before init and after a
 * failed init.
 */
public final class OptimizeLogging {

	private static Mapi optimizeMapi = null;
	private static IProcessDataCollector optimizeCollector = null;

	private OptimizeLogging() {
	}

	/** Create mapi sender and collector */
	public static void init(Properties props) {
		// The default applies only when the property is absent. An explicitly empty value disables
		// Optimize logging.
		String optimizeURL = props.getProperty("watt.prt.optimizeBrokerURL", "nsp://localhost:9000");
		if (!StringUtils.neitherNullNorEmpty(optimizeURL)) {
			// Both the empty-URL case and the failure case log general message 1600. The health
			// check records 1600 here and 1601 plus the exception text on failure.
			JL.logGeneral(2, 1600);
			HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_OPTIMIZE, 1600);
			return;
		}

		try {
			// If getProcessDC throws, optimizeMapi stays set while the collector stays null.
			// shutdown still stops it, and checkStatus reports status 3.
			optimizeMapi = new Mapi(optimizeURL);
			optimizeCollector = optimizeMapi.getProcessDC();
		} catch (Exception e) {
			JL.logGeneral(2, 1600);
			HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_OPTIMIZE, 1601, ArrayUtils.ary(e.getMessage()));
			MessageLogger.exceptionGeneral(1601, e);
		}
	}

	/** Stop mapi sender if exists */
	public static void shutdown() {
		if (optimizeMapi != null) {
			try {
				// Errors are only logged, so shutdown never throws. The fields are not cleared.
				optimizeMapi.stop(false);
			} catch (Exception e) {
				MessageLogger.exceptionGeneral(1602, e);
			}
		}
	}

	/**
	 * The property is re-read rather than taken from init, so pass the same Properties. Returns 2
	 * when disabled, 3 when the sender or collector is missing, and 1 otherwise.
	 */
	public static HealthCheck.HealthCheckStatus checkStatus(Locale locale, Properties props) {
		String optimizeURL = props.getProperty("watt.prt.optimizeBrokerURL", "nsp://localhost:9000");
		if (!StringUtils.neitherNullNorEmpty(optimizeURL)) {
			return new HealthCheck.HealthCheckStatus(2,
					MessageUtil.getGeneralMsg(locale, 1779));
		} else if (optimizeMapi == null || optimizeCollector == null) {
			return new HealthCheck.HealthCheckStatus(3,
					MessageUtil.getGeneralMsg(locale, 1780));
		} else {
			return new HealthCheck.HealthCheckStatus(1, "");
		}
	}

	public static void logProcess(String pid, String ppid,
			ModelIdentifier modelIdentifier, int status, boolean escalateFailure)
	{
		// check whether collector was initialized and return quickly if nothing to do
		if (optimizeCollector == null) {
			return;
		}

		ProcessControlOperation operation = new ProcessControlOperation();

		// Status 1 maps to START, 2 to STOP, 1024 and 33030 to CANCEL, 8 to SUSPEND and 2048 to
		// RESUME. Status 4 becomes CANCEL only when escalateFailure is set. Any other status sends
		// nothing.
		switch (status) {
		case AuditProcess.OPT_STARTED:
			operation.setOperation(ProcessControlOperationType.START);
			break;
		case AuditProcess.OPT_ENDED:
			operation.setOperation(ProcessControlOperationType.STOP);
			break;
		case AuditProcess.OPT_FAILED:
			if (!escalateFailure) return;
			// pass through to map process failed to a cancel
		case AuditProcess.OPT_CANCELED:
		case AuditProcess.OPT_FAILED_ESCALATED:
			operation.setOperation(ProcessControlOperationType.CANCEL);
			break;
		case AuditProcess.OPT_SUSPENDED:
			operation.setOperation(ProcessControlOperationType.SUSPEND);
			break;
		case AuditProcess.OPT_RESUMED:
			operation.setOperation(ProcessControlOperationType.RESUME);
			break;
		default:
			return;
		}

		ProcessInstanceId processInstanceId = new ProcessInstanceId();
		// Uses the same process ID form as the audit cache records.
		processInstanceId.addKey("InstanceID", AuditLogging.getProcessID(pid));
		operation.setProcessInstanceId(processInstanceId);

		// Allow a custom InstanceID to be displayed in Optimize
		String customID = Storage.getCustomID(pid);
		if (StringUtils.neitherNullNorEmpty(customID)) {
			operation.setProcessInstanceDisplayName(customID);
		}

		operation.setProcessExternalId(modelIdentifier.getModelId());
		operation.setProcessIteration(AuditLogging.getIteration(pid));
		operation.setTimestamp(new Date());

		// add parent info if there is one
		if (ppid != null) {
			ProcessInstanceId parentProcessInstanceId = new ProcessInstanceId();
			parentProcessInstanceId.addKey("InstanceID", AuditLogging.getProcessID(ppid));
			operation.setParentProcessInstanceId(parentProcessInstanceId);
			// The parent's external ID is set to this instance's model ID; the parent's own model
			// is not looked up.
			operation.setParentProcessExternalId(modelIdentifier.getModelId());
		}
		
		try {
			// Only InvalidProcessEvent is caught and logged; other exceptions from the collector
			// propagate to the caller.
			optimizeCollector.pushProcessControlOperation(operation);
		} catch (InvalidProcessEvent e) {
			MessageLogger.exceptionExecution(pid, 34, e,
					new Object[] { pid, operation.toString() });
		}
	}

	/**
	 * 
	 * @param pid Process Instance ID
	 * @param sid Process Step ID
	 * @param stepIter The step iteration or number of times we reran this step
	 *        within a process run
	 * @param status log event status code
	 */
	public static void logStep(String pid, String sid, int stepIter, int status) {
		if (optimizeCollector == null) {
			return;
		}

		StepControlOperation operation = new StepControlOperation();

		// Only START and STOP become step operations. Status 4 and 64 go out as execution errors,
		// and every other status is dropped.
		switch (status) {
		case 1:
			operation.setOperation(StepControlOperationType.START);
			break;
		case 2:
			operation.setOperation(StepControlOperationType.STOP);
			break;
		case 4:
			logStepError(pid, sid, stepIter, "PRT.STEP.FAILED", "Process step failed during execution");
			return;
		case 64:
			logStepError(pid, sid, stepIter, "PRT.STEP.TIMEOUT", "Process step timed out");
			return;
		default:
			// Ignore all step states except START, STOP, FAILED and
			// EXPIRED
			return;
		}

		// Keep this part in sync with logStepError
		ProcessInstanceId processInstanceId = new ProcessInstanceId();
		processInstanceId.addKey("InstanceID", AuditLogging.getProcessID(pid));
		operation.setProcessInstanceId(processInstanceId);
		String customID = Storage.getCustomID(pid);
		if (StringUtils.neitherNullNorEmpty(customID)) {
			operation.setProcessInstanceDisplayName(customID);
		}
		operation.setTimestamp(new Date());
		operation.setProcessIteration(AuditLogging.getIteration(pid));
		operation.setStepExternalId(sid);
		operation.setStepIteration(stepIter);
		// If the stack lookup fails, the error is logged and the operation is still pushed, just
		// without parent information.
		ProcessData stack = null;
		try {
			ModelIdentifier modelIdentifier = Storage.getModelId(pid);
			QualityOfService qos = Storage.getModelQoS(modelIdentifier);
			stack = Storage.getProcessStack(pid, qos.isVolatileTracking());

		} catch (ProcessException e) {
			MessageLogger.exceptionExecutionStep(pid, sid, stepIter, 39, e,
					new Object[] { pid, sid, operation.toString() });

		}
		// add parent info if there is one
		String ppid = null;
		if (stack != null) {
			// Only the parent instance ID is set here; no parent external ID as in logProcess.
			ppid = stack.getParentInstance();
			if (ppid != null) {
				ProcessInstanceId parentProcessInstanceId = new ProcessInstanceId();
				parentProcessInstanceId.addKey("InstanceID", AuditLogging.getProcessID(ppid));
				operation.setParentProcessInstanceId(parentProcessInstanceId);
			}
		}
		try {
			optimizeCollector.pushStepControlOperation(operation);
		} catch (InvalidProcessEvent e) {
			MessageLogger.exceptionExecutionStep(pid, sid, stepIter, 39, e,
					new Object[] { pid, sid, operation.toString() });
		}
	}

	/**
	 * Use this method to log either a failed step or timed out step
	 */
	private static void logStepError(String pid, String sid, int stepIter, String errorType, String errorMessage) {
		if (optimizeCollector == null) {
			return;
		}

		ExecutionError error = new ExecutionError();
		error.setType(errorType);
		// Keep this part in sync with logStep
		ProcessInstanceId processInstanceId = new ProcessInstanceId();
		processInstanceId.addKey("InstanceID", AuditLogging.getProcessID(pid));
		error.setProcessInstanceId(processInstanceId);
		String customID = Storage.getCustomID(pid);
		if (StringUtils.neitherNullNorEmpty(customID)) {
			error.setProcessInstanceDisplayName(customID);
		}
		error.setStepName(sid);
		error.setTimestamp(new Date());
		error.setMessage(errorMessage);
		// The cast keeps the low 16 bits, so an iteration of 32768 is sent as -32768.
		error.setStepIteration((short) stepIter);
		ProcessData stack = null;
		try {
			ModelIdentifier modelIdentifier = Storage.getModelId(pid);
			QualityOfService qos = Storage.getModelQoS(modelIdentifier);
			stack = Storage.getProcessStack(pid, qos.isVolatileTracking());

		} catch (ProcessException e) {
			MessageLogger.exceptionExecutionStep(pid, sid, stepIter, 39, e,
					new Object[] { pid, sid, error.toString() });
		}
		// add parent info if there is one
		String ppid = null;
		if (stack != null) {
			ppid = stack.getParentInstance();
			if (ppid != null) {
				ProcessInstanceId parentProcessInstanceId = new ProcessInstanceId();
				parentProcessInstanceId.addKey("InstanceID", AuditLogging.getProcessID(ppid));
				error.setParentProcessInstanceId(parentProcessInstanceId);
			}
		}

		try {
			optimizeCollector.pushExecutionError(error);
		} catch (InvalidProcessEvent e) {
			MessageLogger.exceptionExecutionStep(pid, sid, stepIter, 39, e,
					new Object[] { pid, sid, error.toString() });
		}
	}

	/**
	 * 
	 * @param pid Process Instance ID
	 * @param sid Process step ID
	 * @param stepIter The step iteration or number of times we reran this step
	 *        within a process run
	 * @param customFields field definitions to log as business data
	 */
	public static void logCustomData(String pid, String sid, int stepIter, IData[] customFields) {
		if (optimizeCollector == null) {
			return;
		}

		// no input so nothing to log
		if (customFields == null) {
			return;
		}

		// map from collection or document name to list of document definitions to log
		Map eventMap = new HashMap();

		// keep this part in sync with logStepError
		StepControlOperation operation = new StepControlOperation();
		ProcessInstanceId processInstanceId = new ProcessInstanceId();
		processInstanceId.addKey("InstanceID", AuditLogging.getProcessID(pid));
		operation.setProcessInstanceId(processInstanceId);

		String customID = Storage.getCustomID(pid);
		if (StringUtils.neitherNullNorEmpty(customID)) {
			operation.setProcessInstanceDisplayName(customID);
		}

		operation.setOperation(StepControlOperationType.LOG_BUSINESS_DATA);
		operation.setStepExternalId(sid);
		operation.setProcessIteration(AuditLogging.getIteration(pid));
		operation.setStepIteration(stepIter);
		operation.setTimestamp(new Date());
		ProcessData stack = null;
		try {
			ModelIdentifier modelIdentifier = Storage.getModelId(pid);
			QualityOfService qos = Storage.getModelQoS(modelIdentifier);
			stack = Storage.getProcessStack(pid, qos.isVolatileTracking());

		} catch (ProcessException e) {
			MessageLogger.exceptionExecutionStep(pid, sid, stepIter, 39, e,
					new Object[] { pid, sid, operation.toString() });

		}
		// add parent info if there is one
		String ppid = null;
		if (stack != null) {
			ppid = stack.getParentInstance();
			if (ppid != null) {
				ProcessInstanceId parentProcessInstanceId = new ProcessInstanceId();
				parentProcessInstanceId.addKey("InstanceID", AuditLogging.getProcessID(ppid));
				operation.setParentProcessInstanceId(parentProcessInstanceId);
			}
		}

		// create map of collection names to list of the documents in that
		// collection or document that is not part of a collection
		for (int i = 0; i < customFields.length; i++) {
			final IData field = customFields[i];
			final IDataCursor fieldCur = field.getCursor();
			// Every field must carry Path; a missing Path throws NullPointerException at endsWith.
			final String path = IDataUtil.getString(fieldCur, "Path");
			String value = IDataUtil.getString(fieldCur, "StringValue");
			if (value == null) {
				value = IDataUtil.getString(fieldCur, "NumberValue");
			}
			if (value == null) {
				value = IDataUtil.getString(fieldCur, "DateValue");
			}
			fieldCur.destroy();

			// handle either occurrence of a BusinessData structure or grab the
			// fields belonging to the collection or document
			String eventType = null;
			// Fields are grouped by the path minus its last segment. For example, "Order/Total"
			// groups under "Order", while "Items[2]" and paths without a slash group under
			// themselves.
			if (path.endsWith("]")) {
				eventType = path;
			} else if (path.indexOf('/') > -1) {
				// Format using just the collection name instead of full path name
				eventType = path.substring(0, path.lastIndexOf('/'));
			} else {
				eventType = path;
			}

			List fieldList = (List) eventMap.get(eventType);
			if (fieldList == null) {
				fieldList = new ArrayList();
				eventMap.put(eventType, fieldList);
			}
			fieldList.add(field);
		}

		// create events containing the list of pairs corresponding to each
		// collection or document
		Iterator iter = eventMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String eventType = (String) entry.getKey();
			// Index brackets are stripped from the event type, so "Orders[1]" becomes "Orders".
			// Groups that differ only by index stay separate events with the same type.
			eventType = eventType.replaceAll("\\[[0-9]*\\]", "");
			List fieldList = (List) entry.getValue();
			Event businessData = new Event();
			businessData.setEventType(eventType);
			// All events share the operation's timestamp.
			businessData.setTime(operation.getTimestamp().getTime());

			// create pairs from the associated collection or document fields
			List keyValuePairs = new ArrayList();
			Iterator fieldIter = fieldList.iterator();
			while (fieldIter.hasNext()) {
				final IData field = (IData) fieldIter.next();
				final IDataCursor fieldCur = field.getCursor();
				final String docName = IDataUtil.getString(fieldCur, "DocumentName");
				String fieldName = IDataUtil.getString(fieldCur, "FieldName");
				final String path = IDataUtil.getString(fieldCur, "Path");

				String value = IDataUtil.getString(fieldCur, "StringValue");
				if (value == null) {
					value = IDataUtil.getString(fieldCur, "NumberValue");
				}
				if (value == null) {
					value = IDataUtil.getString(fieldCur, "DateValue");
				}
				fieldCur.destroy();

				// janky logic to just display the leaf field if the field name
				// contains a path
				if (!StringUtils.neitherNullNorEmpty(fieldName)) {
					fieldName = docName;
				} else if (fieldName.indexOf('/') > -1) {
					fieldName = path.substring(path.lastIndexOf('/') + 1);
				}

				keyValuePairs.add(new KeyValuePair(fieldName, value));
			}
			businessData.setPairs((KeyValuePair[]) keyValuePairs.toArray(new KeyValuePair[keyValuePairs.size()]));
			
			operation.addBusinessData(businessData);
		}

		try {
			// All business data events go out in one step operation push.
			optimizeCollector.pushStepControlOperation(operation);
		} catch (InvalidProcessEvent e) {
			MessageLogger.exceptionExecutionStep(pid, sid, stepIter, 39, e,
					new Object[] { pid, sid, operation.toString() });
		}
	}
}
