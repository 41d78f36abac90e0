package com.wm.app.prt;

import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The index of the fragments this server holds: by model (ID and version), fragment ID and step ID.
 * Every method locks the index, and collections handed out are copies, so callers may iterate them
 * while fragments are added or removed.
 */
public final class ModelIndexer {

    /** model => fragment ID => fragment, fragment IDs in sorted order. */
    private static final Map<ModelIdentifier, TreeMap<String, PRTFragmentDef>> fragments = new LinkedHashMap<>();
    /** model => step ID => ID of the fragment holding the step. */
    private static final Map<ModelIdentifier, Map<String, String>> stepIndex = new HashMap<>();
    /**
     * model => its endpoint, the fragment getFirstFragforMid answers with. Resolved on first use and
     * dropped whenever the model's fragments change or removeEndpointReference is called.
     */
    private static final Map<ModelIdentifier, PRTFragmentDef> endpoints = new HashMap<>();

    private ModelIndexer() {
    }

    /**
     * Adds a fragment, replacing an indexed fragment of the same model and fragment ID together
     * with its step entries. A step ID held by two fragments of one model maps to the later one.
     */
    public static synchronized void add(PRTFragmentDef frag) {
        ModelIdentifier mid = frag.getModelIdentifier();
        TreeMap<String, PRTFragmentDef> frags = fragments.get(mid);
        if (frags == null) {
            frags = new TreeMap<>(ModelIndexer::compareIds);
            fragments.put(mid, frags);
            stepIndex.put(mid, new HashMap<>());
        }
        Map<String, String> steps = stepIndex.get(mid);
        if (frags.put(frag.fragmentId, frag) != null) {
            steps.values().removeIf(fid -> compareIds(fid, frag.fragmentId) == 0);
        }
        for (BaseStep step : frag.getSteps()) {
            steps.put(step.getStepId(), frag.fragmentId);
        }
        endpoints.remove(mid);
    }

    /**
     * Removes a fragment and its step entries.
     * @return 1 when the fragment was not indexed, 2 when it was removed and other fragments of
     *         its model remain, 3 when it was the last fragment of its model
     */
    public static synchronized int remove(FragmentIdentifier fragId) {
        ModelIdentifier mid = fragId.getModelIdentifier();
        String fid = fragId.getFragmentId();
        TreeMap<String, PRTFragmentDef> frags = fragments.get(mid);
        if (frags == null || !frags.containsKey(fid)) {
            return 1;
        }
        frags.remove(fid);
        endpoints.remove(mid);
        if (frags.isEmpty()) {
            fragments.remove(mid);
            stepIndex.remove(mid);
            return 3;
        }
        stepIndex.get(mid).values().removeIf(stepFid -> compareIds(stepFid, fid) == 0);
        return 2;
    }

    /** Drops the resolved endpoint of a model, so the next getFirstFragforMid resolves it again. */
    public static synchronized void removeEndpointReference(ModelIdentifier mid) {
        endpoints.remove(mid);
    }

    public static synchronized PRTFragmentDef getFragment(ModelIdentifier mid, String fid) {
        TreeMap<String, PRTFragmentDef> frags = fragments.get(mid);
        return (frags == null) ? null : frags.get(fid);
    }

    /** The fragment of the model that holds the step, or null. */
    public static synchronized PRTFragmentDef getFragmentForStep(ModelIdentifier mid, String sid) {
        String fid = getFragmentIDForStep(mid, sid);
        return (fid == null) ? null : getFragment(mid, fid);
    }

    /** ID of the fragment of the model that holds the step, or null. */
    public static synchronized String getFragmentIDForStep(ModelIdentifier mid, String sid) {
        Map<String, String> steps = stepIndex.get(mid);
        return (steps == null) ? null : steps.get(sid);
    }

    /**
     * The fragment that stands for the whole model (its endpoint): the first, by fragment ID, of
     * those holding a start step, or the first of all when none does. Null for a model not indexed.
     */
    public static synchronized PRTFragmentDef getFirstFragforMid(ModelIdentifier mid) {
        PRTFragmentDef endpoint = endpoints.get(mid);
        if (endpoint != null) {
            return endpoint;
        }
        TreeMap<String, PRTFragmentDef> frags = fragments.get(mid);
        if (frags == null) {
            return null;
        }
        endpoint = frags.firstEntry().getValue();
        search:
        for (PRTFragmentDef frag : frags.values()) {
            for (BaseStep step : frag.getSteps()) {
                if (step.getIsStart()) {
                    endpoint = frag;
                    break search;
                }
            }
        }
        endpoints.put(mid, endpoint);
        return endpoint;
    }

    /**
     * The first fragment of the model of an instance, as getFirstFragforMid. The index keeps no
     * instance state, so the instance ID does not change the answer; null for a null model.
     */
    public static PRTFragmentDef getFirstFragforPidAndMid(String pid, ModelIdentifier mid) {
        return (mid == null) ? null : getFirstFragforMid(mid);
    }

    /** The fragment IDs of the model in sorted order; empty for a model not indexed. */
    public static synchronized String[] fragIdsForModel(ModelIdentifier mid) {
        TreeMap<String, PRTFragmentDef> frags = fragments.get(mid);
        return (frags == null) ? new String[0] : frags.keySet().toArray(new String[0]);
    }

    /**
     * The fragments of every indexed version of a model ID: one map (fragment ID => fragment) per
     * version. Empty when no version is indexed.
     */
    public static synchronized Set<Map<String, PRTFragmentDef>> fragIdsForMid(String modelId) {
        Set<Map<String, PRTFragmentDef>> result = new LinkedHashSet<>();
        for (Map.Entry<ModelIdentifier, TreeMap<String, PRTFragmentDef>> entry : fragments.entrySet()) {
            if (compareIds(entry.getKey().getModelId(), modelId) == 0) {
                result.add(new TreeMap<>(entry.getValue()));
            }
        }
        return result;
    }

    /** Every indexed model ID and version. */
    public static synchronized ModelIdentifier[] listAllModelIDs() {
        return fragments.keySet().toArray(new ModelIdentifier[0]);
    }

    /** The distinct indexed model IDs (without versions), sorted. */
    public static synchronized Collection<String> listModelTypes() {
        Set<String> ids = new TreeSet<>(ModelIndexer::compareIds);
        for (ModelIdentifier mid : fragments.keySet()) {
            ids.add(mid.getModelId());
        }
        return new ArrayList<>(ids);
    }

    /**
     * A document view of the index: "models", one document per model with ProcessModelID,
     * ProcessModelVersion, FirstFragmentID and "fragments" (FragmentID, Package, StepIDs).
     */
    public static synchronized IData getModelIndex() {
        List<IData> models = new ArrayList<>();
        for (Map.Entry<ModelIdentifier, TreeMap<String, PRTFragmentDef>> entry : fragments.entrySet()) {
            ModelIdentifier mid = entry.getKey();
            List<IData> frags = new ArrayList<>();
            for (PRTFragmentDef frag : entry.getValue().values()) {
                List<String> stepIds = new ArrayList<>();
                for (BaseStep step : frag.getSteps()) {
                    stepIds.add(step.getStepId());
                }
                frags.add(IDataFactory.create(new Object[][]{
                    {"FragmentID", frag.fragmentId},
                    {"Package", frag.packageName},
                    {"StepIDs", stepIds.toArray(new String[0])}}));
            }
            models.add(IDataFactory.create(new Object[][]{
                {"ProcessModelID", mid.getModelId()},
                {"ProcessModelVersion", mid.getModelVersion()},
                {"FirstFragmentID", getFirstFragforMid(mid).fragmentId},
                {"fragments", frags.toArray(new IData[0])}}));
        }
        return IDataFactory.create(new Object[][]{{"models", models.toArray(new IData[0])}});
    }

    /** Orders IDs with null first, so a fragment without an ID can still be indexed. */
    private static int compareIds(String a, String b) {
        if (a == null || b == null) {
            return (a == null) ? ((b == null) ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }
}
