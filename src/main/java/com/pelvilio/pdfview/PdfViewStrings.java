package com.pelvilio.pdfview;

/**
 * Resource id constants.
 */
public abstract class PdfViewStrings {

    /**
     * Fixed value that has to agree with the generated resource id.
     */
    public static final int stringOne = 2131689531;
}
