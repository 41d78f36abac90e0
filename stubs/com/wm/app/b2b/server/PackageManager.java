// Stand-in for the host API: the packages of the server, one folder each under packages/.
package com.wm.app.b2b.server;

import java.io.File;
import java.util.Arrays;

public class PackageManager {
    public static Package[] getAllPackages() {
        File[] dirs = Server.getResources().getPackagesDir().listFiles(File::isDirectory);
        if (dirs == null) {
            return new Package[0];
        }
        Arrays.sort(dirs);
        return Arrays.stream(dirs).map(d -> new Package(d.getName())).toArray(Package[]::new);
    }
}
