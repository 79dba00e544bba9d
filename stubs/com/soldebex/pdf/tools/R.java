// Replacement of the outside PDF SDK (com.soldebex) for this build: the SDK's resource ids. The
// replacement ships no resources of its own; its strings are the app's.
package com.soldebex.pdf.tools;

public final class R {

    public static final class string {
        public static final int error_printing_file = com.pelvilio.R.string.error_printing_file;
    }
}
