/*
 * A non-interactive popup showing an indeterminate spinner over a PDFViewCtrl. It is built
 * full-screen, and showAtView shrinks it to 100 by 100 before showing it relative to the view.
 */
package com.pelvilio.pdfview.pdf;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.pelvilio.base.common.BlinkApp;
import com.soldebex.pdf.PDFViewCtrl;

class LoadingPopup extends PopupWindow {
    PDFViewCtrl viewCtrl;
    ProgressBar progressBar;

    public LoadingPopup(PDFViewCtrl viewCtrl) {
        super(viewCtrl.getContext());
        this.viewCtrl = viewCtrl;

        this.progressBar = new ProgressBar(this.viewCtrl.getContext(), null,
                android.R.attr.progressBarStyle);
        
        this.setBackgroundDrawable(new BitmapDrawable(BlinkApp.getInstance().getResources()));
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setFocusable(false);
        // Not focusable or touchable, so touches go to the PDF view underneath while the spinner
        // shows.
        this.setTouchable(false);
        this.setOutsideTouchable(false);
        this.setAnimationStyle(-1);
        this.setContentView(this.progressBar);
    }

    public void showAtView() {
        int[] location = new int[2];
        this.viewCtrl.getLocationOnScreen(location);
        // These sizes replace the MATCH_PARENT sizes set in the constructor; with Gravity.CENTER
        // the view's screen location is passed as x and y offsets from the centre.
        this.setWidth(100);
        this.setHeight(100);
        this.showAtLocation(this.viewCtrl, Gravity.CENTER, location[0], location[1]);
    }
}
