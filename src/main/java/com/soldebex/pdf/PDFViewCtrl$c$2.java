/*
 * When the dialog that PDFViewCtrl.an returns for the outer controller is shown, sets
 * PDFViewCtrl$c$2$1 as the click listener of that dialog's positive button.
 */
package com.soldebex.pdf;

import android.content.DialogInterface;
import android.widget.Button;

public final class PDFViewCtrl$c$2 implements DialogInterface.OnShowListener
{
    public final PDFViewCtrl.c this$1;

    public PDFViewCtrl$c$2(final PDFViewCtrl.c outer, final PDFViewCtrl ctrl) {
        this.this$1 = outer;
    }
    
    @Override
    public final void onShow(final DialogInterface dialogInterface) {
        Button button;
        // If an returns null or the dialog has no positive button, nothing is attached.
        if (PDFViewCtrl.an(this.this$1.this$0) != null) {
            button = PDFViewCtrl.an(this.this$1.this$0).getButton(DialogInterface.BUTTON_POSITIVE);
        }
        else {
            button = null;
        }
        if (button != null) {
            button.setOnClickListener(new PDFViewCtrl$c$2$1(this));
        }
    }
}
