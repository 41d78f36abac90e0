/*
 * Supplies the message text for PRT exceptions. A static table pairs key strings from
 * PRTExceptionConstants with message patterns, and getContents hands that table to the
 * B2BListResourceBundle base, along with the values from the group, component and facility
 * getters. Each key is BASE_NUM plus an offset, and the bundle and the constants class share that
 * one base. A row finds its text only while the constant it names is the key meant for it.
 * Patterns carry {n} slots that callers fill with arguments by index.
 */
package com.wm.app.prt.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Strings for the PRT process exceptions.
 */
public class PRTExceptionBundle extends B2BListResourceBundle {

	/**
	 * Base for every message key in PRTExceptionConstants: each key is String.valueOf(BASE_NUM +
	 * offset), so offset 110 gives "9110" and offset 1000 gives "10000". Because it is a static
	 * final int set from a literal, Java treats it as a constant and copies its value into
	 * PRTExceptionConstants at compile time. Building those keys therefore does not start
	 * initialization of this class, and a new value reaches them only once both classes are
	 * recompiled. Changing it shifts every key in both classes together.
	 */
	public static final int BASE_NUM = 9000;

	/**
	 * Fixed group tag handed to the base class; it reads no instance or static state, so every
	 * call returns the same text.
	 */
	public String getProdGroup() {
		return "PRT";
	}

	/**
	 * Component value handed to the base class; like the other two getters it is a literal and
	 * does not depend on CONTENTS.
	 */
	public String getProdComponent() { return ""; }

	/**
	 * Facility number handed to the base class; it is separate from BASE_NUM and takes no part in
	 * building any message key.
	 */
	public int getFacility() { return 101; }

	/**
	 * Rows of {key, pattern}: column 0 is a key string from PRTExceptionConstants and column 1 the
	 * text. A {n} slot takes argument n wherever it sits, so EXC_SD_CORR_FAIL with (model,
	 * version, step) prints the step first through {2}, and EXC_MESSAGEIID with ("A", "B") yields
	 * "(A) B". Row order follows feature groups, not key values: EXC_SQ_EIDNULL2 ("9467") comes
	 * before EXC_TN_NULLCID ("9228"). Reading this array forces PRTExceptionConstants to
	 * initialize, because its keys come from String.valueOf calls rather than constant
	 * expressions.
	 */
	private static final Object[][] CONTENTS = {
		{PRTExceptionConstants.EXC_MESSAGEIID, "({0}) {1}"},
		{PRTExceptionConstants.NO_MSG, ""},

		{PRTExceptionConstants.EXC_MISSING_PARAM, "No value was supplied for the required parameter {0}."},
		{PRTExceptionConstants.EXC_BAD_PARAM_VAL, "An invalid value was supplied for the required parameter {0}.  The bad value was {1}."},
		{PRTExceptionConstants.EXC_SVCERR, "Service {0} failed."},
		{PRTExceptionConstants.EXC_EP_SENDERR, "Error during transport send"},
		{PRTExceptionConstants.EXC_FRAG_DNE, "Cannot read frag file {0}: the file does not exist."},
		{PRTExceptionConstants.EXC_FRAG_NOREAD, "Cannot read frag file {0}: the file is not readable."},
		{PRTExceptionConstants.EXC_FRAG_NOFRAG, "Malformed frag file {0}: the file does not contain the 'fragment' key."},
		{PRTExceptionConstants.EXC_FRAG_READERR, "IOException reading frag file {0}"},
		{PRTExceptionConstants.EXC_FRAG_NOWRITE, "Cannot write frag file {0}: the file already exists and is not writeable."},
		{PRTExceptionConstants.EXC_FRAG_WRITEERR, "IOException writing frag file {0}"},
		{PRTExceptionConstants.EXC_MODEL_WRITEERR, "Exception writing model files for package {0} and process {1}"},
		{PRTExceptionConstants.EXC_MODEL_REMOVEERR, "Exception removing model files for package {0} and process {1}"},
		{PRTExceptionConstants.EXC_ROLE_REBIND, "Cannot rebind role {0} from partner ID {1} to partner ID {2}"},
		{PRTExceptionConstants.EXC_UNSUPPORTED_GLOBAL_DATA, "Global data is no longer supported.  Model {0} : SID {1}"},
		{PRTExceptionConstants.EXC_UNSUPPORTED_XPATH, "XPath data is no longer supported.  Model {0} : SID {1}"},

		{PRTExceptionConstants.EXC_STORE_CLONEER, "Error cloning IData"},
		{PRTExceptionConstants.EXC_STORE_ERROR_MODEL_ENABLE, "Could not enable model \"{0}\" version \"{1}\" for {2}"},
		{PRTExceptionConstants.EXC_STORE_ERROR_MODEL_DISABLE, "Could not disable model \"{0}\" version \"{1}\" for {2}"},		
		{PRTExceptionConstants.EXC_STORE_ERROR_LOCK_ACQUIRE, "Could not acquire lock \"{0}\""},
		{PRTExceptionConstants.EXC_CACHE_MGR_NOT_INITIALIZED, "Could not initialize cache manager"},
		{PRTExceptionConstants.EXC_CACHE_NOT_INITIALIZED, "Could not initialize cache: {0}"},


		{PRTExceptionConstants.EXC_SD_CORRELBADMID, "Correlated process ID {0} is incorrect; a process already exists with that process ID and a different model ID"},
		{PRTExceptionConstants.EXC_SD_CIDLONG, "The CID returned from {0} is too long.  CID length is {1}; maximum allowed is {2}"},
		{PRTExceptionConstants.EXC_SD_CORPIDNORUN, "Correlation ID joins to a process instance that is no longer running.  PID: {0}"},
		{PRTExceptionConstants.EXC_SD_CORR_FAIL, "Intermediate Receive Step {2} of model {0} version {1} does not correlate to existing Process ID"},
		{PRTExceptionConstants.EXC_SD_CHILD_FAIL, "Process instance failed. PID: {0}"},
		{PRTExceptionConstants.EXC_SD_CIDLONG2, "The Correlation ID is too long.  The length is {0}; maximum allowed is {1}"},
		{PRTExceptionConstants.EXC_SDC_NOMODEL, "Cannot start process {0}: unable to determine the appropriate model"},
		{PRTExceptionConstants.EXC_SDC_NOFRAG, "Cannot start process {0} with model {1} at step {2}: there is no fragment defined that contains that step"},
		{PRTExceptionConstants.EXC_SDC_NOSTEP, "Cannot start process {0} at step {1}: there is no such step defined in fragment {2}"},
		{PRTExceptionConstants.EXC_SDC_CHANGE_VERSION, "Error changing version for process {0} with model {1} at step {2} from version {3} to {4}: there is no fragment defined that contains that step"},

		{PRTExceptionConstants.EXC_SQ_EIDNULL2, "Cannot enqueue an event with a null ID"},
		{PRTExceptionConstants.EXC_SQ_METANULL, "Error encountered: Document with duplicate correlation ID submitted."},

		{PRTExceptionConstants.EXC_TN_NULLCID, "Missing ConversationID for call to getInstanceId()"},
		{PRTExceptionConstants.EXC_TN_NOSTEP, "Model {0} was specified, but there is no step in this model for a bizdoc of type {1}"},
		{PRTExceptionConstants.EXC_TN_NOSTART, "Couldn't start process.  Either the model is disabled or this document targets a non-start step."},
		{PRTExceptionConstants.EXC_TN_NOCID4DOC, "No ConversationID available; PE bizdoc processing fails"},

		{PRTExceptionConstants.EXC_SM_NOACTFORSTAT, "PID {0}: Cannot {1} a process instance with a status of {2}."},
		{PRTExceptionConstants.EXC_SM_NOACTFORSTAT, "PID {0}: Cannot {1} process; status is {2}"},
		{PRTExceptionConstants.EXC_SM_WRONGPID, "PID {0}: restart failed because the supplied pipeline contains an invalid ProcessInstanceID {1}"},
		{PRTExceptionConstants.EXC_SM_MISSTGT, "PID {0}: Bad command RESTART; target step is missing"},
		{PRTExceptionConstants.EXC_SM_MISSPIPE, "PID {0}: Bad command RESTART; pipeline is missing"},
		{PRTExceptionConstants.EXC_SM_NOPDATA, "PID {0}: Bad command RESTART; pipeline is missing /ProcessData"},
		{PRTExceptionConstants.EXC_SM_NOLEVT, "PID {0}: Bad command RESTART; pipeline is missing /ProcessData/LastEvents"},
		{PRTExceptionConstants.EXC_SM_NOPARAMS, "PID {0}: Bad command RESTART; RestartParameters is missing"},
		{PRTExceptionConstants.EXC_SM_NOBDDEF, "MID {0}: Cannot restart process; frag {1} step {2} does not define bizdoc {3} as input"},	
		{PRTExceptionConstants.EXC_SM_NOEVT, "PID {0}: failed to restart at step {1} because at least one valid event is needed in path /ProcessData/LastEvents/ of the supplied pipeline {2}"},
		{PRTExceptionConstants.EXC_NORESUBMIT, "MID {0} Failed to restart the process  because Model {0} is not enabled"},
		{PRTExceptionConstants.EXC_STATUS_ERR, "PID {0} Failed to execute process instance status change"},
		{PRTExceptionConstants.EXC_SM_FORBID, "PID {0} Cannot restart process; It was initiated from AgileApps"},		

		{PRTExceptionConstants.EXC_IM_NOCONN, "PID {0}: Could not get a connection in {1}"},
		{PRTExceptionConstants.EXC_IM_UPD, "PID {0}: Update thread count failed"},
		{PRTExceptionConstants.EXC_IM_MODINACTIVE, "Cannot create new instance of model {0} version {1}, it is not enabled"},
		{PRTExceptionConstants.EXC_IM_NONSTART, "Step {2} of model {0} version {1} is not a start step"},

		{PRTExceptionConstants.EXC_SDA_NODOCDATA, "Cannot publish {0}.  Document is not in pipeline."},
		{PRTExceptionConstants.EXC_SDA_INVALIDWFSTEP, "Workflow steps are no longer supported. Model {0}: SID {1}"},
		{PRTExceptionConstants.EXC_SDA_INVALIDWSISTEP, "Web Service Invoke steps (without Web Service Connectors)" +
                                                       " are no longer supported. Model {0}: SID {1}"}, 
        {PRTExceptionConstants.EXC_SDA_EXC_TX, "Failure evaluating transition from step {0} to {1}"},
        {PRTExceptionConstants.EXC_SDA_TDE_ERR, "Task execution was unsuccessful. The task engine returned status: {0}" +
                                                " and error message: {1}"},
        {PRTExceptionConstants.EXC_SDA_GATEWAY_NO_TX, "Gateway has no live outputs."},
        {PRTExceptionConstants.EXC_SDA_CA_DYNAMIC_MISSING_FIELD_ERR, "Dynamic Call Activity document does not contain {0} field."},
        {PRTExceptionConstants.EXC_SDA_CA_DYNAMIC_MISSING_ROOT_DOC_ERR, "Dynamic Call Activity CallActivityModels document list does not exist."},
        {PRTExceptionConstants.EXC_SDA_CA_DYNAMIC_DUPLICATE_FIELD_ERR, "Dynamic Call Activity document list contains duplicate values for {0} field."},

		{PRTExceptionConstants.EXC_TNF_CREATE, "Could not create TN facade"},
		{PRTExceptionConstants.EXC_TNF_OUTFAIL, "Could not handle doc output"},
		{PRTExceptionConstants.EXC_TNF_NONTNDOC, "bizdoc_output() failed because pipeline object {0} is not a TN bizdoc object"},

		{PRTExceptionConstants.EXC_CR_CONNFAIL, "Exception occurred during correlation or cross-reference operation"},
		{PRTExceptionConstants.EXC_CR_DELFAIL, "DELETE of cross reference failed in the ProcessAudit database for PID {0}"},
		{PRTExceptionConstants.EXC_CR_NO_FIELD, "Correlation field {0} does not exist in published document {1}"},

		{PRTExceptionConstants.EXC_TN_NOPID, "Could not get process ID from conversation ID"},

		{PRTExceptionConstants.EXC_TO_SLEEPFAIL, "Thread sleep wait interrupted: {0}"},
		{PRTExceptionConstants.EXC_PT_NO_EXIST, "Variable \"{0}\" does not exist in the pipeline"},
		{PRTExceptionConstants.EXC_PT_UNKNOWN_TYPE, "Pipeline variable \"{0}\" has an unknown type"},
		{PRTExceptionConstants.EXC_BIZ_CAL_TO_EVAL, "Could not evaluate business calendar timeout"},
		{PRTExceptionConstants.EXC_PT_PROCTIMEOUT, "The model \"{0}\" with process id of \"{1}\" has timed out, with no timeout step or error step to process."},
		{PRTExceptionConstants.EXC_PT_JOINTIMEOUT, "The step \"{2}\" of model \"{0}\" with process id of \"{1}\" has join timed out, with no timeout step or error step to process."},
		{PRTExceptionConstants.EXC_BIZ_CAL_FIND, "Could not find business calendar \"{0}\""},
		{PRTExceptionConstants.EXC_DISP_NOTRIG, "Could not determine the trigger for this invocation.  Rejecting Document."},
		{PRTExceptionConstants.EXC_DISP_NODOCT, "Could not determine the Document Type for this invocation.  Rejecting Document."},
		{PRTExceptionConstants.EXC_DISP_DOCMISS, "handlePublishedInput: Missing {0}"},
		{PRTExceptionConstants.EXC_DISP_NOMOD, "There are no enabled Processes matching this trigger: {0}"},

		{PRTExceptionConstants.EXC_JP_CHAR, "Bad join expression; invalid character {0}"},
		{PRTExceptionConstants.EXC_JP_BADXOR, "Bad XOR join specification {0}; id required"},
		{PRTExceptionConstants.EXC_JP_BADTO, "Bad XOR join specification; unparseable timeout {0}"},
		{PRTExceptionConstants.EXC_JP_BADP, "Bad join expression; one or more unmatched )"},
		{PRTExceptionConstants.EXC_JP_BADP2, "Bad join expression; one or more unmatched ("},
		{PRTExceptionConstants.EXC_JP_BADSTDAL, "Bad join expression; bad standalone join spec {0}"},

		{PRTExceptionConstants.EXC_EVT_WRONGV, "Can not set track count to {0}; only 0 or 1 allowed for EventMetaData"},
		{PRTExceptionConstants.EXC_EVT_WRONGV2, "Can not set track count to {0}; only 1 allowed for TransitionMetaData"},

		{PRTExceptionConstants.EXC_STORAGE, "Exception while executing SQL statement"},
		
		{PRTExceptionConstants.EXC_EVAL_ERROR, "Exception while evaluating expression: {0}"},
		{PRTExceptionConstants.EXC_DEPRECATED_SERVICE, "This service has been deprecated and is no longer supported."},
		{PRTExceptionConstants.EXC_IDATA_ENCODE, "Error encoding IData: {0}"},
		{PRTExceptionConstants.EXC_IDATA_DECODE, "Error decoding IData."},
		{PRTExceptionConstants.EXC_AUDIT_LOG_GET_RUNTIME, "Error getting audit runtime."},
		{PRTExceptionConstants.EXC_AUDIT_LOG_PUBLISH_AUDIT, "Error publishing audit data."},
		{PRTExceptionConstants.EXC_EFORM_NOOVERWRITE, "Content Repository CFG {0} already exists, please click overwrite box to overwrite existing configuration"},
		{PRTExceptionConstants.EXC_EFORM_NORENAME, "E-form environments friendlyName was changed. This update is not supported. Instead hit deploy all if you want two e-form configurations one with the new file name of {0} and one with the old version."},
		{PRTExceptionConstants.EXC_EFORM_BADENV, "E-form environment is not valid. Environment has not been saved into the CCR database or you did not provide a password. Make sure to hit save on the \"Configure Servers\" page and provide a valid password before deploying."},
		{PRTExceptionConstants.EXC_EFORM_DUP_FRIENDLYNAME, "Friendly name: {0} already in use please choose another."},
		{PRTExceptionConstants.EXC_TIMER_PROC_COMPLETE, "Process instance {0} is already completed"},
		{PRTExceptionConstants.EXC_TIMER_TIMEOUT_PAST, "Timeout value {0} occurs in the past"},
		{PRTExceptionConstants.EXC_PROC_NOT_FOUND, "Process instance {0} could not be found"},
		{PRTExceptionConstants.EXC_TRANSITION_NOT_FOUND, "Transition Key {0} could not be found for Process ID {1}."},
		{PRTExceptionConstants.EXC_FILE_UTILS_VALIDATE_DIR, "File or directory \"{0}\" is not in the \"{1}\" directory."},
		{PRTExceptionConstants.EXC_FILE_UTILS_FILE_EXISTS, "File \"{0}\" already exists."},
		{PRTExceptionConstants.EXC_AA_CASE_ERROR, "AgileApps returned status: {0} and error message: {1}"},
		{PRTExceptionConstants.EXC_AA_CASE_NOCREATE, "Case type {0} has circular dependency on Model {1}"}
   };

	/**
	 * Gives the base class the key and text table. Every call returns the same CONTENTS array
	 * object, which is built once when this class initializes, so its keys and patterns are fixed
	 * from then on.
	 */
	public Object[][] getContents() {
		// No table is built or filtered here. Any key that has no row in CONTENTS is unknown to
		// this bundle.
		return CONTENTS;
	}
}
