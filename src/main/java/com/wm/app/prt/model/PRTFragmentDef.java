package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A process fragment: the part of a process model (ID and version) that runs on one server, with
 * its steps and the settings that hold for the whole process. A fragment file
 * config/wmprt/&lt;name&gt;.xml holds the XML encoding of this object under the key "fragment".
 * <p>
 * Keys the engine reads when it runs instances (besides modelId, modelVersion, fragmentId and
 * packageName, which name the fragment):
 * <ul>
 * <li>steps: the step records (BaseStep and its kinds; see their class comments).</li>
 * <li>inputTriggerName: the trigger of the fragment's package that subscribes to the documents
 * its steps receive (see PRTPublishedDocInputDef); such a trigger invokes
 * wm.prt.dispatch:dispatchDocument. A document reaching that service through another trigger
 * is not given to this fragment's steps.</li>
 * <li>optimizeLocally, volatileTracking, volatileTransitions, loggingLevel, logTransitions,
 * eventLoggingLevel, enableResubmission: the quality of service of models whose definition
 * table row does not carry it (optimizeLocally hands transitions to their target steps on this
 * server directly instead of publishing them).</li>
 * <li>processTimeout: the PRTTransitionOutputDef taken when the process times out, and
 * processTimeoutDuration: how long after its start an instance times out ("PT1H", a number of
 * milliseconds); without a duration no process timer is set.</li>
 * <li>cancel: the transition a cancelled instance takes.</li>
 * <li>escalateUnhandledFailures (true/false): a step failure that no transition handles fails
 * the instance with the failure escalated (status 3) rather than not escalated (8).</li>
 * </ul>
 */
public class PRTFragmentDef implements IDataCodable {

    public String fragmentId;
    /** The package whose config/wmprt folder holds the fragment file. */
    public String packageName;
    /** The trigger that subscribes to the process's start documents; null if it has none. */
    public String inputTriggerName;
    /** True when the input trigger is a JMS trigger and the process's events travel over JMS. */
    public boolean usesJMS;
    /** True when the whole process runs on this one server, so control changes need no broadcast. */
    public boolean singleServer;
    public boolean volatileTracking;

    // Quality of service of the model, used for models built by tool versions below 4 (newer ones
    // keep it in the process definition table). A level of 0 means not set.
    public int loggingLevel;
    public int eventLoggingLevel;
    public boolean logTransitions;
    public boolean volatileTransitions;
    public boolean optimizeLocally;
    /** The steps whose pipelines are kept for resubmission, in the form QualityOfService reads. */
    public String enableResubmission;

    private String modelId;
    private String modelVersion;
    private String[] processStartDoc;
    private boolean failedNotEscalatedConsideredComplete;
    private boolean failedNotEscalatedConsideredRunning;
    private boolean newEscalationPolicy;
    private boolean escalateUnhandledFailures;
    private PRTTransitionOutputDef cancel;
    /** Transition taken when the process times out; BaseStep falls back to it for a step timeout. */
    PRTTransitionOutputDef processTimeout;
    /** How long after its start an instance times out; null for no process timer. */
    private String processTimeoutDuration;
    private BaseStep[] steps = new BaseStep[0];
    private Map<String, BaseStep> stepsById = new HashMap<>();

    public PRTFragmentDef() {
    }

    public ModelIdentifier getModelIdentifier() {
        return new ModelIdentifier(modelId, modelVersion);
    }

    public String getModelId() {
        return modelId;
    }

    /** The step of the given ID, or null when this fragment has none. */
    public BaseStep getStep(String stepId) {
        return stepsById.get(stepId);
    }

    /** A copy of the step list, in file order. */
    public BaseStep[] getSteps() {
        return steps.clone();
    }

    public boolean hasUserTaskSteps() {
        for (BaseStep step : steps) {
            if (step instanceof UserTask) {
                return true;
            }
        }
        return false;
    }

    /** True when the process has a timeout, with the transition it takes. */
    public boolean hasProcessTimeout() {
        return processTimeout != null;
    }

    /** The transition taken when the process times out, or null. */
    public PRTTransitionOutputDef getProcessTimeout() {
        return processTimeout;
    }

    /** How long after its start an instance times out (see the class comment), or null. */
    public String getProcessTimeoutDuration() {
        return processTimeoutDuration;
    }

    /** The transition a cancelled instance takes; null means a cancel ends the instance at once. */
    public PRTTransitionOutputDef getCancel() {
        return cancel;
    }

    /** The document types that start the process; null if it declares none. */
    public String[] getProcessStartDoc() {
        return processStartDoc;
    }

    /** True when an instance that failed without escalating counts as completed. */
    public boolean isFailedNotEscalatedConsideredComplete() {
        return failedNotEscalatedConsideredComplete;
    }

    /** True when an instance that failed without escalating counts as still running. */
    public boolean isFailedNotEscalatedConsideredRunning() {
        return failedNotEscalatedConsideredRunning;
    }

    /** True when an escalated failure of an instance without a parent is also logged as escalated. */
    public boolean useNewEscalationPolicy() {
        return newEscalationPolicy;
    }

    /** True when a failure no transition handles is escalated to the parent process. */
    public boolean escalateUnhandledFailures() {
        return escalateUnhandledFailures;
    }

    /**
     * See com.wm.util.coder.IDataCodable.getIData(). The steps are written as a BaseStep[] whose
     * elements each carry their own class.
     */
    @Override
    public IData getIData() {
        return IDataFactory.create(new Object[][]{
            {"modelId", modelId},
            {"modelVersion", modelVersion},
            {"fragmentId", fragmentId},
            {"packageName", packageName},
            {"inputTriggerName", inputTriggerName},
            {"usesJMS", Boolean.valueOf(usesJMS)},
            {"singleServer", Boolean.valueOf(singleServer)},
            {"volatileTracking", Boolean.valueOf(volatileTracking)},
            {"loggingLevel", Integer.valueOf(loggingLevel)},
            {"eventLoggingLevel", Integer.valueOf(eventLoggingLevel)},
            {"logTransitions", Boolean.valueOf(logTransitions)},
            {"volatileTransitions", Boolean.valueOf(volatileTransitions)},
            {"optimizeLocally", Boolean.valueOf(optimizeLocally)},
            {"enableResubmission", enableResubmission},
            {"processStartDoc", processStartDoc},
            {"failedNotEscalatedConsideredComplete", Boolean.valueOf(failedNotEscalatedConsideredComplete)},
            {"failedNotEscalatedConsideredRunning", Boolean.valueOf(failedNotEscalatedConsideredRunning)},
            {"newEscalationPolicy", Boolean.valueOf(newEscalationPolicy)},
            {"escalateUnhandledFailures", Boolean.valueOf(escalateUnhandledFailures)},
            {"cancel", cancel},
            {"processTimeout", processTimeout},
            {"processTimeoutDuration", processTimeoutDuration},
            {"steps", steps.clone()}});
    }

    /**
     * Populates this fragment from the given IData. Missing keys keep the current values; flags may
     * be Booleans or the text "true"/"false", levels numbers or their text. Steps are indexed by
     * their IDs (a later step replaces an earlier one of the same ID) and told their fragment. A
     * transition without a targetServerId gets this fragment's ID.
     */
    @Override
    public void setIData(IData data) {
        IDataCursor dataCur = data.getCursor();

        if (dataCur.first("modelId")) {
            modelId = (String) dataCur.getValue();
        }
        if (dataCur.first("modelVersion")) {
            modelVersion = (String) dataCur.getValue();
        }
        if (dataCur.first("fragmentId")) {
            fragmentId = (String) dataCur.getValue();
        }
        if (dataCur.first("packageName")) {
            packageName = (String) dataCur.getValue();
        }
        if (dataCur.first("inputTriggerName")) {
            inputTriggerName = (String) dataCur.getValue();
        }
        if (dataCur.first("enableResubmission")) {
            enableResubmission = (String) dataCur.getValue();
        }
        if (dataCur.first("processStartDoc")) {
            Object[] docs = (Object[]) dataCur.getValue();
            processStartDoc = (docs == null) ? null : Arrays.copyOf(docs, docs.length, String[].class);
        }
        if (dataCur.first("cancel")) {
            cancel = (PRTTransitionOutputDef) dataCur.getValue();
        }
        if (dataCur.first("processTimeout")) {
            processTimeout = (PRTTransitionOutputDef) dataCur.getValue();
        }
        if (dataCur.first("processTimeoutDuration")) {
            processTimeoutDuration = (String) dataCur.getValue();
        }
        usesJMS = flag(dataCur, "usesJMS", usesJMS);
        singleServer = flag(dataCur, "singleServer", singleServer);
        volatileTracking = flag(dataCur, "volatileTracking", volatileTracking);
        logTransitions = flag(dataCur, "logTransitions", logTransitions);
        volatileTransitions = flag(dataCur, "volatileTransitions", volatileTransitions);
        optimizeLocally = flag(dataCur, "optimizeLocally", optimizeLocally);
        failedNotEscalatedConsideredComplete = flag(dataCur, "failedNotEscalatedConsideredComplete", failedNotEscalatedConsideredComplete);
        failedNotEscalatedConsideredRunning = flag(dataCur, "failedNotEscalatedConsideredRunning", failedNotEscalatedConsideredRunning);
        newEscalationPolicy = flag(dataCur, "newEscalationPolicy", newEscalationPolicy);
        escalateUnhandledFailures = flag(dataCur, "escalateUnhandledFailures", escalateUnhandledFailures);
        loggingLevel = IDataUtil.getInt(dataCur, "loggingLevel", loggingLevel);
        eventLoggingLevel = IDataUtil.getInt(dataCur, "eventLoggingLevel", eventLoggingLevel);

        // Each element must be a BaseStep (ClassCastException otherwise); null elements are
        // dropped, and a null value leaves no steps.
        if (dataCur.first("steps")) {
            Object[] values = (Object[]) dataCur.getValue();
            List<BaseStep> read = new ArrayList<>();
            Map<String, BaseStep> byId = new HashMap<>();
            if (values != null) {
                for (Object value : values) {
                    if (value != null) {
                        BaseStep step = (BaseStep) value;
                        step.fragment = this;
                        read.add(step);
                        byId.put(step.getStepId(), step);
                    }
                }
            }
            steps = read.toArray(new BaseStep[0]);
            stepsById = byId;
        }

        dataCur.destroy();

        // a transition without a target fragment leads to a step of this fragment
        localTarget(cancel);
        localTarget(processTimeout);
        for (BaseStep step : steps) {
            for (PRTTransitionOutputDef trans : step.getTransitions()) {
                localTarget(trans);
            }
            for (PRTTransitionOutputDef trans : step.getErrorTransitions()) {
                localTarget(trans);
            }
            localTarget(step.getTimeoutTransition());
            localTarget(step.getSubprocessTransition());
        }
    }

    private void localTarget(PRTTransitionOutputDef trans) {
        if (trans != null && trans.targetServerId == null) {
            trans.targetServerId = fragmentId;
        }
    }

    private static boolean flag(IDataCursor dataCur, String key, boolean current) {
        return dataCur.first(key) ? IDataUtil.getBoolean(dataCur, key) : current;
    }
}
