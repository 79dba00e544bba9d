// Replacement of the outside PDF SDK (com.soldebex) for this build: save options.
package com.soldebex.sdf;

public class SDFDoc {

    /** How a document is written. The replacement always writes the whole file. */
    public enum SaveMode { INCREMENTAL, LINEARIZED, REMOVE_UNUSED }
}
