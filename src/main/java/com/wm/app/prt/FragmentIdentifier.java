/*
 * Pairs a model identifier with a fragment ID as one value, the form ModelIndexer.remove takes;
 * equality and hash code both rest on the two parts.
 */
package com.wm.app.prt;

import com.wm.app.prt.model.ModelIdentifier;
import java.util.Objects;

/**
 * Identifies one fragment of a process model.
 */
public class FragmentIdentifier {

    private final ModelIdentifier modelIdentifier;
    private final String fragmentId;

    public FragmentIdentifier(ModelIdentifier modelIdentifier, String fragmentId) {
        this.modelIdentifier = modelIdentifier;
        this.fragmentId = fragmentId;
    }

    public ModelIdentifier getModelIdentifier() {
        return modelIdentifier;
    }

    public String getFragmentId() {
        return fragmentId;
    }

    @Override
    public boolean equals(Object other) {
        // Objects.equals lets null parts match, so two identifiers of one model with null fragment
        // IDs are equal; a null argument fails instanceof and gives false.
        return other instanceof FragmentIdentifier
            && Objects.equals(modelIdentifier, ((FragmentIdentifier) other).modelIdentifier)
            && Objects.equals(fragmentId, ((FragmentIdentifier) other).fragmentId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(modelIdentifier, fragmentId);
    }
}
