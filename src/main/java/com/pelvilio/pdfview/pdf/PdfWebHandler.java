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
        // Only modes 0 and 1 do anything. Other values leave the web views as they are.
        if (mode == 0) {
            getActivity().showPrimaryWebView();
        }
        if (mode == 1) {
            getActivity().showSecondaryWebView();
        }
    }

    @Override
    public boolean handleCustomMessage(Message message) {
        // The message counts as handled only while PDFView has no web view. Its content is not
        // read.
        return getActivity().getWebView() == null;
    }

    @Override
    protected PDFView getActivity() {
        return (PDFView) this.activityRef.get();
    }
    
    @Override
    public void onLoaded() {
        // initViewer and setupViewer run only on the first load. Later loads just set the loaded
        // and ready flags again.
        if (!this.initialized) {
            getActivity().initViewer();
            getActivity().setupViewer();
        }

        getActivity().setDocumentLoaded(true);
        getActivity().setDocumentReady(true);
        this.initialized = true;
    }
}
