/*
 * Declares an empty abstract base class with no members.
 */
package com.pelvilio.pdfview.pdf.ui;

public abstract class PdfUiBase {
}
