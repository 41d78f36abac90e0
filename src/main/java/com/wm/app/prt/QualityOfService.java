package com.wm.app.prt;

import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The quality-of-service settings of one process model: how much of its instances is audited
 * (logging level, log transitions, per-step resubmission), which events it publishes (event
 * logging level), and where its instances are tracked (volatile tracking, volatile transitions,
 * optimize locally).
 * <p>
 * Storage keeps the flags as integers compared with 1 and the resubmission setting as one
 * string; the wm.prt.model:QoSChange document carries them as the strings written by
 * wm.prt.monitor:getModelQoS.
 */
public class QualityOfService {

	/**
	 * Audit level used until a stored level above 0 replaces it: every step is audited (the
	 * audit writes step records from level 5 up, only the start step at level 4 and only step
	 * failures from level 2 up).
	 */
	private static final int DEFAULT_LOGGING_LEVEL = 5;

	/** Lowest and highest audit levels accepted by validateInContext. */
	private static final int MIN_LOGGING_LEVEL = 1;
	private static final int MAX_LOGGING_LEVEL = 5;

	/**
	 * The event logging level is a bit mask of the event kinds to publish (see EDAUtils); 0
	 * publishes none and 0xFF every kind.
	 */
	private static final int MAX_EVENT_LOGGING_LEVEL = 0xFF;

	/** Separator of the step IDs in the resubmission string. */
	private static final String RESUBMISSION_SEPARATOR = ",";

	private ModelIdentifier modelIdentifier;
	private int loggingLevel = DEFAULT_LOGGING_LEVEL;
	private boolean logTransitions = true;
	private int eventLoggingLevel = 0;
	/** Step IDs whose pipelines are kept for resubmission, in the order they were given. */
	private final Set<String> resubmissionSteps = new LinkedHashSet<String>();
	private boolean volatileTracking = false;
	private boolean volatileTransitions = false;
	private boolean optimizeLocally = false;
	private boolean defaultValues = false;

	/**
	 * Settings of no known model: they carry no model identifier and count as default values,
	 * so that nothing is cached or taken as stored for them.
	 */
	public QualityOfService() {
		this.defaultValues = true;
	}

	/**
	 * Default settings of the given model, to be overwritten with what storage holds.
	 */
	public QualityOfService(ModelIdentifier modelIdentifier) {
		this.modelIdentifier = modelIdentifier;
	}

	/**
	 * Settings read from a wm.prt.model:QoSChange document: ModelID, ModelVersion, LoggingLevel,
	 * EventLoggingLevel, LogTransitions and EnableResubmission (a list of documents with StepID
	 * and EnableResubmissionValue). Numbers and flags may be strings or typed values. A missing
	 * setting keeps its default; only the steps whose value is true are enabled for
	 * resubmission.
	 *
	 * @throws ProcessException if a value cannot be read as a number or flag, or a resubmission
	 *         entry has no StepID
	 */
	public QualityOfService(IData qosData) throws ProcessException {
		IDataCursor cursor = qosData.getCursor();
		try {
			this.modelIdentifier = new ModelIdentifier(IDataUtil.getString(cursor, "ModelID"),
					IDataUtil.getString(cursor, "ModelVersion"));
			this.loggingLevel = intValue(cursor, "LoggingLevel", this.loggingLevel);
			this.eventLoggingLevel = intValue(cursor, "EventLoggingLevel", this.eventLoggingLevel);
			this.logTransitions = booleanValue(IDataUtil.get(cursor, "LogTransitions"), "LogTransitions", this.logTransitions);

			IData[] steps = IDataUtil.getIDataArray(cursor, "EnableResubmission");
			if (steps != null) {
				for (int i = 0; i < steps.length; i++) {
					if (steps[i] == null) {
						continue;
					}
					IDataCursor stepCursor = steps[i].getCursor();
					String stepId = IDataUtil.getString(stepCursor, "StepID");
					Object enable = IDataUtil.get(stepCursor, "EnableResubmissionValue");
					stepCursor.destroy();
					if (stepId == null || stepId.trim().length() == 0) {
						throw new ProcessException(PRTExceptionConstants.EXC_MISSING_PARAM, "StepID");
					}
					if (booleanValue(enable, "EnableResubmissionValue", false)) {
						resubmissionSteps.add(stepId.trim());
					}
				}
			}
		}
		finally {
			cursor.destroy();
		}
	}

	/**
	 * Settings taken from a model fragment, for models whose tool stored them there rather than
	 * in the process definition table. As for stored settings, a logging level of 0 or less
	 * keeps the default logging level, log transitions and resubmission, and an event logging
	 * level of 0 or less keeps the default event logging level.
	 */
	public static QualityOfService getQoSFromFrag(PRTFragmentDef frag) {
		QualityOfService qos = new QualityOfService(frag.getModelIdentifier());
		if (frag.loggingLevel > 0) {
			qos.loggingLevel = frag.loggingLevel;
			qos.logTransitions = frag.logTransitions;
			qos.setEnableResubmissionString(frag.enableResubmission);
		}
		if (frag.eventLoggingLevel > 0) {
			qos.eventLoggingLevel = frag.eventLoggingLevel;
		}
		qos.volatileTracking = frag.volatileTracking;
		qos.volatileTransitions = frag.volatileTransitions;
		qos.optimizeLocally = frag.optimizeLocally;
		return qos;
	}

	/**
	 * Checks that the settings can be stored for their model: the model ID and version are
	 * given, the logging level is one of the audit levels, the event logging level holds only
	 * known event bits, and every step enabled for resubmission has an ID that fits in the
	 * stored list.
	 *
	 * @throws ProcessException naming the first setting that fails
	 */
	public void validateInContext() throws ProcessException {
		if (modelIdentifier == null || modelIdentifier.getModelId() == null) {
			throw new ProcessException(PRTExceptionConstants.EXC_MISSING_PARAM, "ModelID");
		}
		if (modelIdentifier.getModelVersion() == null) {
			throw new ProcessException(PRTExceptionConstants.EXC_MISSING_PARAM, "ModelVersion");
		}
		if (loggingLevel < MIN_LOGGING_LEVEL || loggingLevel > MAX_LOGGING_LEVEL) {
			throw new ProcessException(PRTExceptionConstants.EXC_BAD_PARAM_VAL, "LoggingLevel", String.valueOf(loggingLevel));
		}
		if (eventLoggingLevel < 0 || eventLoggingLevel > MAX_EVENT_LOGGING_LEVEL) {
			throw new ProcessException(PRTExceptionConstants.EXC_BAD_PARAM_VAL, "EventLoggingLevel", String.valueOf(eventLoggingLevel));
		}
		for (String stepId : resubmissionSteps) {
			if (stepId.indexOf(RESUBMISSION_SEPARATOR) != -1) {
				throw new ProcessException(PRTExceptionConstants.EXC_BAD_PARAM_VAL, "StepID", stepId);
			}
		}
	}

	/**
	 * Whether the events queued for the given step are held in memory rather than in the
	 * database. They follow the model's tracking, so that the dispatcher that later runs the
	 * step finds them in the store it reads for the instance.
	 */
	public boolean optimizeVolatileTracking(BaseStep step) {
		return volatileTracking;
	}

	public ModelIdentifier getModelIdentifier() {
		return modelIdentifier;
	}

	public int getLoggingLevel() {
		return loggingLevel;
	}

	public void setLoggingLevel(int loggingLevel) {
		this.loggingLevel = loggingLevel;
	}

	public int getEventLoggingLevel() {
		return eventLoggingLevel;
	}

	public void setEventLoggingLevel(int eventLoggingLevel) {
		this.eventLoggingLevel = eventLoggingLevel;
	}

	public boolean isLogTransitions() {
		return logTransitions;
	}

	/** The stored form of the flag: 1 when transitions are logged, else 0. */
	public int getLogTransitions() {
		return logTransitions ? 1 : 0;
	}

	/** Only the stored value 1 turns transition logging on. */
	public void setLogTransitions(int logTransitions) {
		this.logTransitions = (logTransitions == 1);
	}

	/**
	 * The stored form of the resubmission setting: the IDs of the steps enabled for
	 * resubmission, separated by commas, in the order they were given. It is empty, never null,
	 * when no step is enabled.
	 */
	public String getEnableResubmissionString() {
		StringBuilder sb = new StringBuilder();
		for (String stepId : resubmissionSteps) {
			if (sb.length() > 0) {
				sb.append(RESUBMISSION_SEPARATOR);
			}
			sb.append(stepId);
		}
		return sb.toString();
	}

	/**
	 * Replaces the resubmission setting with the steps of a stored string (see
	 * getEnableResubmissionString). Blanks around the IDs are dropped; null or an empty string
	 * enables no step.
	 */
	public void setEnableResubmissionString(String enableResubmission) {
		resubmissionSteps.clear();
		if (enableResubmission == null) {
			return;
		}
		String[] stepIds = enableResubmission.split(RESUBMISSION_SEPARATOR);
		for (int i = 0; i < stepIds.length; i++) {
			String stepId = stepIds[i].trim();
			if (stepId.length() > 0) {
				resubmissionSteps.add(stepId);
			}
		}
	}

	/** Whether the pipeline of the given step is kept so that the step can be resubmitted. */
	public boolean getEnableResubmissionValue(String stepId) {
		return stepId != null && resubmissionSteps.contains(stepId.trim());
	}

	/**
	 * Takes the tracking settings (volatile tracking, volatile transitions, optimize locally) of
	 * the given settings, such as those stored for the model, which a QoSChange document lacks.
	 */
	public void setTrackingSettings(QualityOfService tracking) {
		this.volatileTracking = tracking.volatileTracking;
		this.volatileTransitions = tracking.volatileTransitions;
		this.optimizeLocally = tracking.optimizeLocally;
	}

	public boolean isVolatileTracking() {
		return volatileTracking;
	}

	/** Only the stored value 1 turns volatile tracking on. */
	public void setVolatileTracking(int volatileTracking) {
		this.volatileTracking = (volatileTracking == 1);
	}

	public void setVolatileTracking(boolean volatileTracking) {
		this.volatileTracking = volatileTracking;
	}

	public boolean isVolatileTransitions() {
		return volatileTransitions;
	}

	/** Only the stored value 1 turns volatile transitions on. */
	public void setVolatileTransitions(int volatileTransitions) {
		this.volatileTransitions = (volatileTransitions == 1);
	}

	public boolean isOptimizeLocally() {
		return optimizeLocally;
	}

	/** Only the stored value 1 turns local optimization on. */
	public void setOptimizeLocally(int optimizeLocally) {
		this.optimizeLocally = (optimizeLocally == 1);
	}

	/**
	 * True when these settings were not read from storage or a QoSChange document (the model
	 * has no stored definition); such settings are never cached.
	 */
	public boolean isDefaultValues() {
		return defaultValues;
	}

	public void setDefaultValues(boolean defaultValues) {
		this.defaultValues = defaultValues;
	}

	private static int intValue(IDataCursor cursor, String key, int defaultValue) throws ProcessException {
		Object value = IDataUtil.get(cursor, key);
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		String text = value.toString().trim();
		if (text.length() == 0) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(text);
		}
		catch (NumberFormatException e) {
			throw new ProcessException(e, PRTExceptionConstants.EXC_BAD_PARAM_VAL, key, text);
		}
	}

	/** A Boolean, or the string "true" or "false" in any case; null or blank gives the default. */
	private static boolean booleanValue(Object value, String key, boolean defaultValue) throws ProcessException {
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		String text = value.toString().trim();
		if (text.length() == 0) {
			return defaultValue;
		}
		if (text.equalsIgnoreCase("true")) {
			return true;
		}
		if (text.equalsIgnoreCase("false")) {
			return false;
		}
		throw new ProcessException(PRTExceptionConstants.EXC_BAD_PARAM_VAL, key, text);
	}
}
