package com.wm.app.prt.transport;

import com.wm.app.prt.ProcessException;
import com.wm.data.IData;

/**
 * A way for the engine to send messages out of the server (e.g. EDA, the event routing of the
 * host). TransportManager keeps the transports by name.
 */
public abstract class Transport {

	public Transport() {
	}

	/** The name the transport is registered under. */
	public abstract String getName();

	/**
	 * Sends msg as a message of the given type, in the given domain (null for the transport's
	 * default).
	 */
	public abstract void send(String domain, String type, IData msg) throws ProcessException;

	/** Answers a message received in pipe, where the transport supports answers. */
	public abstract void reply(IData pipe, String domain, IData msg);
}
