// Stand-in for the host API: clustering; this server is never part of a cluster.
package com.wm.app.b2b.server.cluster;

public class ClusterManager {
    public static boolean isConfigForCluster() {
        return false;
    }
}
