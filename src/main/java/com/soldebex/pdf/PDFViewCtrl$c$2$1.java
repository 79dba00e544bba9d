/*
 * Click listener that passes the PDFViewCtrl.c held by its outer listener to the static
 * PDFViewCtrl.c.a on each click.
 */
package com.soldebex.pdf;

import android.view.View;

public final class PDFViewCtrl$c$2$1 implements View.OnClickListener
{
    public PDFViewCtrl$c$2 a;

    public PDFViewCtrl$c$2$1(final PDFViewCtrl$c$2 outer) {
        this.a = outer;
    }

    @Override
    public final void onClick(final View view) {
        PDFViewCtrl.c.a(this.a.this$1);
    }
}
