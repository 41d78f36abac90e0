// Stand-in for the host API: the directories of the server and of its packages.
package com.wm.app.b2b.server;

import java.io.File;

public class Resources {
    private final File root;

    public Resources(File root) {
        this.root = root;
    }

    public Resources(Resources other) {
        this(other.root);
    }

    public File getPackagesDir() {
        return new File(root, "packages");
    }

    public File getPackageDir(String pkg) {
        return new File(getPackagesDir(), pkg);
    }

    public File getPackageConfigDir(String pkg) {
        return new File(getPackageDir(pkg), "config");
    }

    public File getPackagePubDir(String pkg) {
        return new File(getPackageDir(pkg), "pub");
    }
}
