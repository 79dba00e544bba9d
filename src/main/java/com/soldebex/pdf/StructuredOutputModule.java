package com.soldebex.pdf;

public class StructuredOutputModule {
    private StructuredOutputModule() {
    }

    /**
     * Answered by native code. The private constructor leaves only this static check.
     */
    public static boolean isModuleAvailable() {
        return IsModuleAvailable();
    }

    static native boolean IsModuleAvailable();
}
