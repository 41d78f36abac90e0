/*
 * Holds a model ID and version as a fixed pair. equals and hashCode compare both fields through
 * Objects, so identifiers with matching values, nulls included, are equal and can key hash maps.
 */
package com.wm.app.prt.model;

import java.util.Objects;

/**
 * Identifies a process model by its ID and version.
 */
public class ModelIdentifier {

    private final String modelId;
    private final String modelVersion;

    public ModelIdentifier(String modelId, String modelVersion) {
        this.modelId = modelId;
        this.modelVersion = modelVersion;
    }

    public String getModelId() {
        return modelId;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    /** True when the ID or the version is missing. */
    public boolean isNull() {
        return modelId == null || modelVersion == null;
    }

    @Override
    public boolean equals(Object other) {
        // A null argument fails instanceof and so yields false.
        return other instanceof ModelIdentifier
            && Objects.equals(modelId, ((ModelIdentifier) other).modelId)
            && Objects.equals(modelVersion, ((ModelIdentifier) other).modelVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(modelId, modelVersion);
    }

    @Override
    public String toString() {
        // A missing part prints as "null", so ID "m1" without a version gives "m1/null".
        return modelId + "/" + modelVersion;
    }
}
