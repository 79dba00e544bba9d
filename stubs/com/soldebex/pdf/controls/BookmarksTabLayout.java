// Replacement of the outside PDF SDK (com.soldebex) for this build: the tab strip of the bookmarks panel.
package com.soldebex.pdf.controls;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.soldebex.pdf.Bookmark;
import com.soldebex.pdf.PDFViewCtrl;

public class BookmarksTabLayout extends TabLayout {
    private PDFViewCtrl pdfViewCtrl;
    private int viewPagerId;

    public BookmarksTabLayout(Context context) {
        super(context);
    }

    public BookmarksTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Binds the tabs to the panel's pager and view; the tabs themselves are added by the caller. */
    public void setup(Activity activity, FragmentManager fragmentManager, int viewPagerId, PDFViewCtrl pdfViewCtrl,
                      Bookmark currentBookmark) {
        this.viewPagerId = viewPagerId;
        this.pdfViewCtrl = pdfViewCtrl;
    }
}
