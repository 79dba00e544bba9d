/*
 * Wraps two native calls: an availability check, and PrintToPdf, which receives the document
 * handle, the output path and the options handle.
 */
package com.soldebex.pdf;

import com.soldebex.sdf.Document;

public class PrintToPdfModule {
    private PrintToPdfModule() {
    }

    public static boolean isModuleAvailable() {
        return IsModuleAvailable();
    }

    public static void printToPdf(Document document, String outputPath, PrintToPdfOptions options) {
        // A null document or null options throws NullPointerException here, before native code
        // runs.
        PrintToPdf(document.__GetHandle(), outputPath, options.getHandle());
    }

    static native boolean IsModuleAvailable();

    static native void PrintToPdf(long document, String outputPath, long options);
}
