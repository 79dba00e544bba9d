/*
 * WebViewHandler bound to a PDFView that shows or hides its overlay web view. On every load it
 * re-enables the TOC and sets locked tools, and on the first load only it also starts the timer
 * and opens the lateral menu.
 */
package com.pelvilio.pdfview.pdf;

import android.os.Message;

import com.pelvilio.base.webview.WebViewHandler;

public class PdfWebHandler extends WebViewHandler {
    private boolean initialized = false;

    public PdfWebHandler(PDFView activity) {
        super(activity);
    }

    @Override
    public void showWebView(int mode) {
        // Modes other than 0 and 1 leave the overlay unchanged.
        if (mode == 0) {
            getActivity().hideOverlayWebView();
        }
        if (mode == 1) {
            getActivity().showOverlayWebView();
        }
    }

    @Override
    public boolean handleCustomMessage(Message message) {
        // Returns true only while the PDFView has no web view.
        return getActivity().getWebView() == null;
    }

    @Override
    protected PDFView getActivity() {
        // activityRef holds the object passed to the constructor, which only accepts a PDFView, so
        // this cast matches it.
        return (PDFView) this.activityRef.get();
    }
    
    @Override
    public void onLoaded() {
        // The timer and lateral menu start only on the first load. Later loads just enable the
        // TOC item again.
        if (!this.initialized) {
            getActivity().initTimer();
            getActivity().openLateralMenuIfNeeded();
        }

        getActivity().setTocEnabled(true);
        getActivity().setLockedTools(true);
        this.initialized = true;
    }
}
