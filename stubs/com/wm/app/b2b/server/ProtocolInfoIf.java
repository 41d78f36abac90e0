// Stand-in for the host API: the properties of the protocol that started an invocation.
package com.wm.app.b2b.server;

public interface ProtocolInfoIf {
    Object getProtocolProperty(String key);
}
