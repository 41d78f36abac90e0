package com.wm.app.prt.model;

import com.wm.app.prt.join.JoinExpression;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

import java.util.Objects;

/**
 * A step of a process fragment. The fragment file holds each step as a record of its own kind
 * (Task, UserTask, StartNoneEvent, ...); the fields here are the ones every kind has.
 * <p>
 * Keys of a step record in a fragment file (all optional except stepId):
 * <ul>
 * <li>stepId: the step's ID, unique in its model.</li>
 * <li>logSid: the ID the step is audited under, when not its step ID.</li>
 * <li>isStart (true/false): the step can start an instance (a document it receives, see
 * inputDocuments, then creates one).</li>
 * <li>skip, subEnd, isISStep, containerId: see the getters.</li>
 * <li>inputDocuments: PRTPublishedDocInputDef records (DocumentName, DocumentType, Filter) of the
 * published documents the step receives; a document reaches the step in its pipeline under its
 * DocumentName.</li>
 * <li>joinExpression: which of the events queued for the step let it run, in the string form of
 * JoinExpression: a leaf is an event type, i.e. the ID of the step a transition comes from or the
 * type of a received document; "S1 &amp; S2" waits for both, "S1 | S2" for either, "S1 ^ S2" takes
 * the first and drops the other. Without it every queued event runs the step on its own.</li>
 * <li>transitions: PRTTransitionOutputDef records of the transitions taken when the step
 * completes (each with an optional condition, see PRTTransitionOutputDef).</li>
 * <li>errorTransitions: PRTTransitionOutputDef records with a type (2 the step's own, 1 and 4
 * its container's, 3 the process-wide error track); a failing step takes the one
 * getErrorTransitionPrioritized chooses. Without one the failure fails the instance.</li>
 * <li>stepTimeout: how long the step may run before timeoutTransition is taken instead of its
 * transitions; a duration "PT30S" (ISO-8601), a number of milliseconds, or "%path%" naming a
 * pipeline value that holds either.</li>
 * <li>timeoutType ("relative") and joinTimeout: how long the step waits, after its first event
 * arrives, for its join to be satisfied (same forms as stepTimeout); then the timeout
 * transition is taken and the events queued for it are dropped.</li>
 * <li>timeoutTransition: the PRTTransitionOutputDef taken when a step or join timeout expires
 * (the fragment's processTimeout transition when the step has none).</li>
 * <li>subprocessTransition: for the end step of an inline subprocess, the transition back to
 * the step after the subprocess in the parent instance.</li>
 * </ul>
 */
public abstract class BaseStep implements IDataCodable {

    private String stepId;
    private String logSid;
    private boolean isStart;
    private boolean skip;
    private boolean subEnd;
    private boolean isISStep;
    private String containerId;
    private String timeoutType;
    private PRTTransitionOutputDef timeoutTransition;
    private PRTTransitionOutputDef[] errorTransitions;
    private PRTTransitionOutputDef subprocessTransition;
    private PRTPublishedDocInputDef[] inputDocuments;
    private String joinExpression;
    private PRTTransitionOutputDef[] transitions;
    private String stepTimeout;
    private String joinTimeout;

    /** joinExpression parsed on first use; not encoded. */
    private transient JoinExpression parsedJoin;

    /** The fragment that holds this step. PRTFragmentDef sets it when it takes its steps; it is not encoded. */
    PRTFragmentDef fragment;

    public String getStepId() { return stepId; }

    /** The ID the step is logged and audited under; the step ID unless the step logs as another one. */
    public String getLogSid() { return logSid != null ? logSid : stepId; }

    /** True for a step that can start an instance of the process. */
    public boolean getIsStart() { return isStart; }

    /** True for a step that writes no audit record of its own, so the process start is logged at once. */
    public boolean isSkip() { return skip; }

    /** True for the end step of a subprocess; a restart of it starts again from its "PRESUB_" step. */
    public boolean isSubEnd() { return subEnd; }

    /** True for a step that runs in this server itself rather than in another engine. */
    public boolean isISStep() { return isISStep; }

    /** ID of the container (inline subprocess) that holds the step, null at the top level. */
    public String getContainerId() { return containerId; }

    /** "relative" or "absolute" for a step with a join timeout, else null. */
    public String getTimeoutType() { return timeoutType; }

    /** The fragment that holds this step, or null for a step not yet in a fragment. */
    public PRTFragmentDef getFragment() { return fragment; }

    /** The join in its string form, or null when every queued event runs the step on its own. */
    public String getJoinExpressionString() { return joinExpression; }

    /**
     * The join of the step, or null when it has none.
     *
     * @throws IllegalArgumentException when the step's joinExpression is not a join expression
     */
    public synchronized JoinExpression getJoinExpression() {
        if (parsedJoin == null && joinExpression != null && joinExpression.trim().length() > 0) {
            parsedJoin = JoinExpression.parse(joinExpression);
        }
        return parsedJoin;
    }

    /** The transitions taken when the step completes, in file order; never null. */
    public PRTTransitionOutputDef[] getTransitions() {
        return transitions == null ? new PRTTransitionOutputDef[0] : transitions.clone();
    }

    /** The error transitions of the step; never null. */
    public PRTTransitionOutputDef[] getErrorTransitions() {
        return errorTransitions == null ? new PRTTransitionOutputDef[0] : errorTransitions.clone();
    }

    /** The published documents the step receives; never null. */
    public PRTPublishedDocInputDef[] getInputDocuments() {
        return inputDocuments == null ? new PRTPublishedDocInputDef[0] : inputDocuments.clone();
    }

    /** How long the step may run (see the class comment), or null for no limit. */
    public String getStepTimeout() { return stepTimeout; }

    /** How long the step waits for its join (see the class comment), or null. */
    public String getJoinTimeout() { return joinTimeout; }

    /** The step's own timeout transition, or null. */
    public PRTTransitionOutputDef getTimeoutTransition() { return timeoutTransition; }

    /** For the end step of an inline subprocess: the transition back to the step after the subprocess. */
    public PRTTransitionOutputDef getSubprocessTransition() { return subprocessTransition; }

    /**
     * The step's own timeout transition, else the process timeout transition of its fragment.
     */
    public PRTTransitionOutputDef getStepOrProcTimeoutTrans() {
        if (timeoutTransition != null || fragment == null) {
            return timeoutTransition;
        }
        return fragment.processTimeout;
    }

    /**
     * The error transition a failure takes: the step's own (type 2) before its container's (types 1
     * and 4) before the process-wide one (type 3); of equal rank, the first listed. Null when the
     * step has none.
     */
    public PRTTransitionOutputDef getErrorTransitionPrioritized() {
        PRTTransitionOutputDef best = null;
        if (errorTransitions != null) {
            for (PRTTransitionOutputDef trans : errorTransitions) {
                if (trans != null && (best == null || errorRank(trans.type) < errorRank(best.type))) {
                    best = trans;
                }
            }
        }
        return best;
    }

    private static int errorRank(int type) {
        switch (type) {
            case 2:
                return 0;
            case 1:
            case 4:
                return 1;
            case 3:
                return 2;
            default:
                return 3;
        }
    }

    /**
     * The start step of the step's container. By the naming rule of fragments, the container "S1"
     * starts at the step "S1_Start" of the same fragment. Null at the top level.
     */
    public BaseStep getContainerStartStep() {
        if (containerId == null || fragment == null) {
            return null;
        }
        return fragment.getStep(containerId + "_Start");
    }

    /**
     * The published document of the given type the step receives; null if it receives none of that type.
     */
    public PRTPublishedDocInputDef getPublishedDocInputDef(String docType) {
        if (inputDocuments != null) {
            for (PRTPublishedDocInputDef def : inputDocuments) {
                if (def != null && !(def instanceof PRTBizDocInputDef) && Objects.equals(def.docType, docType)) {
                    return def;
                }
            }
        }
        return null;
    }

    /**
     * The trading-partner document of the given document type ID the step receives; null if none.
     */
    public PRTBizDocInputDef getBizDocInputDef(String docTypeId) {
        if (inputDocuments != null) {
            for (PRTPublishedDocInputDef def : inputDocuments) {
                if (def instanceof PRTBizDocInputDef && Objects.equals(def.docType, docTypeId)) {
                    return (PRTBizDocInputDef) def;
                }
            }
        }
        return null;
    }

    /**
     * See com.wm.util.coder.IDataCodable.getIData(). Subclasses add their keys to this document.
     */
    @Override
    public IData getIData() {
        return IDataFactory.create(new Object[][]{
            {"stepId", stepId},
            {"logSid", logSid},
            {"isStart", Boolean.valueOf(isStart)},
            {"skip", Boolean.valueOf(skip)},
            {"subEnd", Boolean.valueOf(subEnd)},
            {"isISStep", Boolean.valueOf(isISStep)},
            {"containerId", containerId},
            {"timeoutType", timeoutType},
            {"timeoutTransition", timeoutTransition},
            {"errorTransitions", errorTransitions},
            {"subprocessTransition", subprocessTransition},
            {"inputDocuments", inputDocuments},
            {"joinExpression", joinExpression},
            {"transitions", transitions},
            {"stepTimeout", stepTimeout},
            {"joinTimeout", joinTimeout}});
    }

    /**
     * Populates this step from the given IData. Missing keys keep the current values; flags may be
     * Booleans or the text "true"/"false".
     */
    @Override
    public void setIData(IData data) {
        IDataCursor dataCur = data.getCursor();

        if (dataCur.first("stepId")) {
            stepId = (String) dataCur.getValue();
        }
        if (dataCur.first("logSid")) {
            logSid = (String) dataCur.getValue();
        }
        if (dataCur.first("isStart")) {
            isStart = IDataUtil.getBoolean(dataCur, "isStart");
        }
        if (dataCur.first("skip")) {
            skip = IDataUtil.getBoolean(dataCur, "skip");
        }
        if (dataCur.first("subEnd")) {
            subEnd = IDataUtil.getBoolean(dataCur, "subEnd");
        }
        if (dataCur.first("isISStep")) {
            isISStep = IDataUtil.getBoolean(dataCur, "isISStep");
        }
        if (dataCur.first("containerId")) {
            containerId = (String) dataCur.getValue();
        }
        if (dataCur.first("timeoutType")) {
            timeoutType = (String) dataCur.getValue();
        }
        if (dataCur.first("timeoutTransition")) {
            timeoutTransition = (PRTTransitionOutputDef) dataCur.getValue();
        }
        if (dataCur.first("subprocessTransition")) {
            subprocessTransition = (PRTTransitionOutputDef) dataCur.getValue();
        }
        // Arrays are read as Object[] and copied into typed arrays; an element of another class
        // throws ArrayStoreException.
        if (dataCur.first("errorTransitions")) {
            Object[] values = (Object[]) dataCur.getValue();
            errorTransitions = null;
            if (values != null) {
                errorTransitions = new PRTTransitionOutputDef[values.length];
                System.arraycopy(values, 0, errorTransitions, 0, values.length);
            }
        }
        if (dataCur.first("joinExpression")) {
            joinExpression = (String) dataCur.getValue();
            parsedJoin = null;
        }
        if (dataCur.first("stepTimeout")) {
            stepTimeout = (String) dataCur.getValue();
        }
        if (dataCur.first("joinTimeout")) {
            joinTimeout = (String) dataCur.getValue();
        }
        if (dataCur.first("transitions")) {
            Object[] values = (Object[]) dataCur.getValue();
            transitions = null;
            if (values != null) {
                transitions = new PRTTransitionOutputDef[values.length];
                System.arraycopy(values, 0, transitions, 0, values.length);
            }
        }
        if (dataCur.first("inputDocuments")) {
            Object[] values = (Object[]) dataCur.getValue();
            inputDocuments = null;
            if (values != null) {
                inputDocuments = new PRTPublishedDocInputDef[values.length];
                System.arraycopy(values, 0, inputDocuments, 0, values.length);
            }
        }

        dataCur.destroy();
    }
}
