/*
 * Static-only wrapper that asks native code whether this module is available.
 */
package com.soldebex.pdf;

public class PDF2WordModule {
    private PDF2WordModule() {
    }

    public static boolean isModuleAvailable() {
        return IsModuleAvailable();
    }

    static native boolean IsModuleAvailable();
}
