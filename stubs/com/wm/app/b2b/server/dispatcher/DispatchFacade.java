// Stand-in for the host API: entry point to the server's messaging configuration.
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;

public final class DispatchFacade {
    private static final RuntimeConfiguration runtimeConfiguration = new RuntimeConfiguration();

    private DispatchFacade() {
    }

    public static RuntimeConfiguration getRuntimeConfiguration() {
        return runtimeConfiguration;
    }
}
