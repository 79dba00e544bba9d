// Replacement of the outside PDF SDK (com.soldebex) for this build: the bookmarks panel base, a dialog
// fragment that tells its listener when it closes.
package com.soldebex.pdf.dialog;

import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.controls.BookmarksTabLayout;

public class BookmarksDialogFragment extends DialogFragment {

    public interface BookmarksDialogListener {
        void onBookmarksDialogWillDismiss(int tabIndex);

        void onBookmarksDialogDismissed(int tabIndex);
    }

    protected BookmarksTabLayout mTabLayout;
    protected PDFViewCtrl mPdfViewCtrl;
    private BookmarksDialogListener listener;

    public BookmarksDialogFragment setPdfViewCtrl(PDFViewCtrl pdfViewCtrl) {
        mPdfViewCtrl = pdfViewCtrl;
        return this;
    }

    public void setBookmarksDialogListener(BookmarksDialogListener listener) {
        this.listener = listener;
    }

    private int tab() {
        return mTabLayout == null ? 0 : mTabLayout.getSelectedTabPosition();
    }

    @Override
    public void dismiss() {
        if (listener != null) listener.onBookmarksDialogWillDismiss(tab());
        super.dismiss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) listener.onBookmarksDialogDismissed(tab());
    }
}
