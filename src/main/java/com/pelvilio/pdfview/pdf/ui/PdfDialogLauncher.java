/*
 * Opens PDF viewer panels and applies viewer settings for one PDFViewCtrl, using the context,
 * activity and fragment manager given to the constructor. Each show method builds a new dialog
 * fragment, hands it the viewer control, applies the shared dialog theme from StyleFactory and
 * shows it through the stored fragment manager under a fixed tag. Color mode and search go through
 * helper objects created on each call, so the only state kept between calls is the four
 * constructor arguments.
 */
package com.pelvilio.pdfview.pdf.ui;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.pelvilio.base.styles.StyleFactory;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.controls.ThumbnailsViewFragment;
import com.soldebex.pdf.dialog.BookmarksDialogFragment;

public class PdfDialogLauncher {

    private PDFViewCtrl pdfViewCtrl;
    private Context context;
    private Activity activity;
    private FragmentManager fragmentManager;

    public PdfDialogLauncher(PDFViewCtrl pdfViewCtrl, Context context, Activity activity, FragmentManager fragmentManager) {

        this.pdfViewCtrl = pdfViewCtrl;
        this.context = context;
        this.activity = activity;
        this.fragmentManager = fragmentManager;
    }

    public void showBookmarks(Boolean outlineEnabled, Boolean userBookmarkEnabled) {

        BookmarksPanelFragment bookmarksPanel = new BookmarksPanelFragment();
        bookmarksPanel.setPdfViewCtrl(pdfViewCtrl);
        bookmarksPanel.setOutlineEnabled(outlineEnabled);
        bookmarksPanel.setUserBookmarkEnabled(userBookmarkEnabled);
        // Both listener callbacks are empty, so closing the panel triggers nothing further here.
        bookmarksPanel.setBookmarksDialogListener(new BookmarksDialogFragment.BookmarksDialogListener() {
            @Override
            public void onBookmarksDialogWillDismiss(int tabIndex) {
            }

            @Override
            public void onBookmarksDialogDismissed(int tabIndex) {

            }

        });
        bookmarksPanel.setStyle(DialogFragment.STYLE_NO_TITLE, StyleFactory.getStyle().getDialogTheme());
        bookmarksPanel.show(fragmentManager, "bookmarks_dialog");
    }
    public void setColorMode(int colorMode) {

        ColorModeHelper colorModeHelper =  new ColorModeHelper(activity);
        colorModeHelper.setViewCtrl(pdfViewCtrl);
        colorModeHelper.setColorMode(colorMode);
    }
    public void searchDocument(String searchTerm) {
        // The document is read from the viewer control when the method runs, not when the launcher
        // is built, and is passed with the search term to the helper, which shows its dialog
        // through the stored fragment manager.
        PrintOptionsHelper printOptionsHelper =  new PrintOptionsHelper(pdfViewCtrl, pdfViewCtrl.getDoc(),context,searchTerm);
        printOptionsHelper.showSummaryDialog(this.fragmentManager);
    }

    public void showThumbnails() {

        ThumbnailsViewFragment fragment = ThumbnailsViewFragment.newInstance(true);
        fragment.setPdfViewCtrl(pdfViewCtrl);
        fragment.setStyle(DialogFragment.STYLE_NO_FRAME, StyleFactory.getStyle().getDialogTheme());
        fragment.show(fragmentManager, "thumbnails_view_dialog");
    }


}
