// Stand-in for the business calendar library: only remembers that it was initialised.
package com.webmethods.sc.mws;

public final class MWSLibrary {
    private static volatile boolean initialized;

    private MWSLibrary() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void init() {
        initialized = true;
    }
}
