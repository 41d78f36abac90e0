package com.wm.app.prt.transport;

import com.wm.app.b2b.server.Service;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The transports of the engine by name ("EDA" is always there), and the service call they send
 * through.
 */
public final class TransportManager {

	private static final Map<String, Transport> transports = new ConcurrentHashMap<String, Transport>();

	static {
		register(new Transport_EDA());
	}

	private TransportManager() {
	}

	/** Registers a transport under its name, replacing one of the same name. */
	public static void register(Transport transport) {
		transports.put(transport.getName(), transport);
	}

	/** The transport of the given name, or null. */
	public static Transport getTransport(String name) {
		return transports.get(name);
	}

	/**
	 * Invokes the host service a transport sends through, with the given pipeline.
	 *
	 * @throws ProcessException when the service fails
	 */
	public static void invoke(NSName service, IData pipe) throws ProcessException {
		try {
			Service.doInvoke(service, pipe);
		}
		catch (Exception e) {
			throw new ProcessException(e, PRTExceptionConstants.EXC_SVCERR, service.toString());
		}
	}
}
