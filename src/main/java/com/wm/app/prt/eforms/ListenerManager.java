package com.wm.app.prt.eforms;

import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.logging.JL;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import wm.econtent.econtent;

/**
 * The e-form listeners of the package: one per process model whose forms start its instances
 * (the models the e-forms product has a form listener for, enabled with the model by
 * wm.prt.model). The package start starts them and the package stop stops them; a model enabled
 * while the package runs gets its listener from the e-forms product at once.
 * <p>
 * This server has no content repository to watch, so a running listener is its entry here: the
 * model and the time it started.
 */
public final class ListenerManager {

	/** The running listeners: model to start time, in the order they were started. */
	private static final Map<ModelIdentifier, Date> listeners = new LinkedHashMap<ModelIdentifier, Date>();

	private ListenerManager() {
	}

	/**
	 * Starts a listener for every model that has its form listener on. Listeners of an earlier
	 * start that was not stopped are stopped first, so a package reload starts each one once.
	 */
	public static synchronized void init() {
		listeners.clear();
		Date now = new Date();
		for (ModelIdentifier modelIdentifier : econtent.getEFormListeners()) {
			listeners.put(modelIdentifier, now);
		}
		JL.logGeneral(5, 3, new Object[] { "E-form listeners started: " + listeners.keySet() });
	}

	/** Stops every listener. */
	public static synchronized void destroy() {
		JL.logGeneral(5, 3, new Object[] { "E-form listeners stopped: " + listeners.keySet() });
		listeners.clear();
	}
}
