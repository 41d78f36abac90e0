// Stand-in for the host API: the access control lists of namespace nodes.
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ACLManager {
    private static final Map<String, String> browseAcls = new ConcurrentHashMap<>();

    public static void setBrowseAclGroup(String node, String acl) {
        browseAcls.put(node, acl);
    }

    public static String getBrowseAclGroup(String node) {
        return browseAcls.get(node);
    }
}
