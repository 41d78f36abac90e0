// Stand-in for the e-forms product: the process models whose form listener is on (kept in memory).
package wm.econtent;

import com.wm.app.prt.model.ModelIdentifier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A form listener starts the model's process for each form that arrives; there is no content
 * repository here, so a listener is only its entry. One listener per model ID: enabling another
 * version of a model moves the listener to that version, as only one version runs new instances.
 */
public class econtent {
    /** Model ID to the version whose listener is on, in the order they were enabled. */
    private static final Map<String, ModelIdentifier> listeners = new LinkedHashMap<>();

    /** Turns the listener of the model on, replacing one for another version of the same model. */
    public static void enableEFormListener(ModelIdentifier modelIdentifier) {
        synchronized (listeners) {
            listeners.remove(modelIdentifier.getModelId());
            listeners.put(modelIdentifier.getModelId(), modelIdentifier);
        }
    }

    /** Turns the listener of that model version off; a listener of another version stays on. */
    public static void disableEFormListener(ModelIdentifier modelIdentifier) {
        synchronized (listeners) {
            listeners.remove(modelIdentifier.getModelId(), modelIdentifier);
        }
    }

    /** The models whose listener is on, in the order they were enabled. */
    public static List<ModelIdentifier> getEFormListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners.values());
        }
    }
}
