/*
 * Gets the PDFViewCtrl from the reference that PDFViewCtrl.u.a returns, and calls b() on the outer
 * u only when both checks on it are false.
 */
package com.soldebex.pdf;

public final class PDFViewCtrl$u$1 implements Runnable
{
    public PDFViewCtrl.u a;

    public PDFViewCtrl$u$1(final PDFViewCtrl.u outer) {
        this.a = outer;
    }
    
    @Override
    public final void run() {
        final PDFViewCtrl pdfViewCtrl = (PDFViewCtrl) PDFViewCtrl.u.a(this.a).get();
        // A null controller ends the run with nothing done.
        if (pdfViewCtrl == null) {
            return;
        }
        if (!PDFViewCtrl.j.a(PDFViewCtrl.d(pdfViewCtrl)) && !PDFViewCtrl.e(pdfViewCtrl)) {
            this.a.b();
        }
    }
}
