/*
 * Builds a tabbed panel over the viewer. The annotation list is always first, followed by a
 * user-bookmark tab if enabled and an outline tab if enabled and the document has a valid first
 * bookmark. setPdfViewCtrl and the enable flags must be set before the view is created, since
 * onCreateView reads them once to build the tabs and the pager's page count. The pager asks
 * createPageFragment for each position, and the panel registers itself as the listener on each
 * child, so clicks are reported back to it. A footer with a remove-all button sits below the
 * annotations page and slides out as the user swipes away from it.
 */
package com.pelvilio.pdfview.pdf.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvilio.base.log.DebugLog;
import com.pelvilio.pdfview.IdRes;
import com.pelvilio.pdfview.LayoutRes;
import com.pelvilio.pdfview.StringRes;
import com.pelvilio.pdfview.pdf.tools.PdfToolManager;
import com.google.android.material.tabs.TabLayout;
import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.Bookmark;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.PageIterator;
import com.soldebex.pdf.controls.AnnotationDialogFragment;
import com.soldebex.pdf.controls.BookmarksTabLayout;
import com.soldebex.pdf.controls.OutlineDialogFragment;
import com.soldebex.pdf.controls.UserBookmarkDialogFragment;
import com.soldebex.pdf.dialog.BookmarksDialogFragment;
import com.soldebex.pdf.utils.Utils;

/**
 * Gets annotations, user bookmarks, and outlines and allows navigation to these entries.
 */
public class BookmarksPanelFragment extends BookmarksDialogFragment implements OutlineDialogFragment.OutlineDialogListener, AnnotationDialogFragment.AnnotationDialogListener, UserBookmarkDialogFragment.UserBookmarkDialogListener {
    /**
     * Taken from the view control in setPdfViewCtrl; remove-all marks the document modified
     * through it.
     */
    private PdfToolManager toolManager;
    private boolean userBookmarkEnabled;
    private boolean outlineEnabled;
    private PDFViewCtrl pdfViewCtrl;
    /**
     * Footer below the pager that holds the remove-all button; PageScrollListener hides it, shows
     * it and offsets it.
     */
    View annotationsFooter;
    
    /**
     * The page count is fixed at creation from the tab count, and only the current page's fragment
     * is resumed.
     */
    private class BookmarksPagerAdapter extends FragmentPagerAdapter {
        int pageCount;

        BookmarksPagerAdapter(FragmentManager fragmentManager, int pageCount) {
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.pageCount = pageCount;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int page) {
            // Positions map to tabs through createPageFragment, which must follow the same order
            // in which onCreateView adds the tabs.
            return createPageFragment(page);
        }
    }

    /**
     * Listens to page scrolls. When enough swiping has occurred between the Annotations page and
     * a neighbor, hides or shows the {@link #annotationsFooter}.
     */
    private class PageScrollListener implements ViewPager.OnPageChangeListener {
        /**
         * Read lazily from the footer, because its height is 0 until it has been laid out; it
         * stays 0 until then.
         */
        private int footerHeight = 0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Show footer only when we're on the annotations page
            if (position != 0) {
                annotationsFooter.setVisibility(View.GONE);
                return;
            }

            // hasAnnotations walks the pages on each scroll callback and counts any annotation,
            // links and widgets included.
            if (!hasAnnotations()) {
                annotationsFooter.setVisibility(View.GONE);
                return;
            }

            // On the Annotations page, we transition the footer's position based on how
            // far the user's swiped over
            if (position == 0) {
                if (footerHeight <= 0) {
                    footerHeight = annotationsFooter.getHeight();
                }

                if (footerHeight > 0) {
                    // The footer moves twice as fast as the swipe and is fully out at the halfway
                    // point. Example: a height of 120 and an offset of 0.25 give 60, so
                    // bottomMargin becomes -60; an offset of 0.6 gives 144, which is capped at
                    // 120.
                    int dimension = (int) (positionOffset * footerHeight * 2);

                    if (dimension > footerHeight) {
                        dimension = footerHeight;
                    }
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) annotationsFooter.getLayoutParams();
                    // A margin of exactly minus the height means the footer has been fully pushed
                    // out, so it is hidden.
                    if (params.bottomMargin == -footerHeight) {
                        annotationsFooter.setVisibility(View.GONE);
                    }
                    // Once the swipe comes back under the full height, the footer is shown again
                    // so that the margin can follow the swipe.
                    if (dimension < footerHeight && annotationsFooter.getVisibility() == View.GONE) {
                        annotationsFooter.setVisibility(View.VISIBLE);
                    }
                    // The margin is only changed while the footer is visible; a hidden footer
                    // keeps its last margin.
                    if (annotationsFooter.getVisibility() == View.VISIBLE) {
                        params.bottomMargin = -dimension;
                        annotationsFooter.setLayoutParams(params);
                    }
                }
            }
        }

        // Required by interface, not used
        @Override
        public void onPageSelected(int position) {
        }

        // Required by interface, not used
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }



    @Override
    public View onCreateView(final LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The base class's onCreateView result is not used; this method inflates its own layout.
        super.onCreateView(layoutInflater, viewGroup, bundle);
        // A panel the framework rebuilds for a recreated viewer has no view control, so it closes.
        if (pdfViewCtrl == null) {
            dismiss();
            return null;
        }
        // Inflated with no parent, so the layout parameters of the XML root are not applied.
        View rootView = layoutInflater.inflate(LayoutRes.bookmarksDialog, null);

        Toolbar toolbar = rootView.findViewById(IdRes.toolbar);
        // The title is left empty; the navigation button closes the panel.
        toolbar.setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookmarksPanelFragment.this.dismiss();
            }
        });

        mTabLayout = (BookmarksTabLayout) rootView.findViewById(IdRes.tabLayout);
        final ViewPager viewPager = rootView.findViewById(IdRes.viewPager);
        Button removeAll = rootView.findViewById(IdRes.removeAllButton);
        annotationsFooter = rootView.findViewById(IdRes.annotationsFooter);

        // Set up the tabs and view pager
        mTabLayout.setup(getActivity(), getChildFragmentManager(), viewPager.getId(), pdfViewCtrl, null);
        // Tabs are added in the order annotations, user bookmarks, outline, and createPageFragment
        // relies on this order to map positions.
        mTabLayout.addTab(mTabLayout.newTab().setText(StringRes.annotationsTab));

        if (isUserBookmarkEnabled()) {
            mTabLayout.addTab(mTabLayout.newTab().setText(StringRes.userBookmarksTab));
        }

        // The outline tab needs both the flag and a valid first bookmark in the document.
        if (isOutlineEnabled() && (hasBookmarks())) {
            mTabLayout.addTab(mTabLayout.newTab().setText(StringRes.outlineTab));
        }

        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Unselected tabs show white at half alpha, and the selected tab shows plain white.
        int unselectedColor = ContextCompat.getColor(rootView.getContext(), android.R.color.white);
        unselectedColor = Utils.adjustAlphaColor(unselectedColor, 0.5f);

        mTabLayout.setTabTextColors(unselectedColor, ContextCompat.getColor(rootView.getContext(), android.R.color.white));
        // The tab count is read after all tabs are added, so the pager has exactly one page per
        // tab.
        BookmarksPagerAdapter bookmarksPagerAdapter = new BookmarksPagerAdapter(getChildFragmentManager(), mTabLayout.getTabCount());
        viewPager.setAdapter(bookmarksPagerAdapter);
        viewPager.addOnPageChangeListener(new PageScrollListener());
        // Selecting a tab moves the pager to the same position.
        mTabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }
        });

        // Removes every non-widget annotation, marks the document modified on the tool manager and
        // then closes the panel.
        removeAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeAllAnnotations();
                toolManager.setDocModified(true);
                DebugLog.debug("[ANNOT] set annotsChanged because remove all annots");
                BookmarksPanelFragment.this.dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onUserBookmarkClicked(int pageNumber) {
        // Page numbers from the bookmark list are passed straight to setCurrentPage before the
        // panel closes.
        pdfViewCtrl.setCurrentPage(pageNumber);
        DebugLog.debug("Go to the bookmark page: " + pageNumber);

        dismiss();
    }

    @Override
    public void onOutlineClicked(Bookmark parent, Bookmark bookmark) {
        // This method only closes the panel and does no navigation itself.
        dismiss();
    }

    @Override
    public void onAnnotationClicked(Annot annot, int page) {
        // The annotation list has already asked the viewer to jump before calling this, so the
        // panel only closes.
        dismiss();
    }

    @Override
    public void onEditBookmarkFocusChanged(boolean isActive) {

    }

    @Override
    public void onExportAnnotations(PDFDoc doc) {

    }

    /**
     * The argument is unboxed into a primitive, so passing null throws NullPointerException; the
     * flag is read only when the view is created.
     */
    public void setUserBookmarkEnabled(Boolean isEnabled) {
        this.userBookmarkEnabled = isEnabled;
    }

    public void setOutlineEnabled(Boolean isEnabled) {
        this.outlineEnabled = isEnabled;
    }

    /**
     * Requires a non-null view control whose tool manager is a PdfToolManager, otherwise the call
     * throws; returns this for chaining.
     */
    @Override
    public BookmarksPanelFragment setPdfViewCtrl(PDFViewCtrl pdfViewCtrl) {
        this.pdfViewCtrl = pdfViewCtrl;
        toolManager = (PdfToolManager) pdfViewCtrl.getToolManager();
        return this;
    }

    public boolean isUserBookmarkEnabled() { return userBookmarkEnabled; }

    public boolean isOutlineEnabled() { return outlineEnabled; }

    /**
     * Holds the write lock for the whole walk and the view update. Widget annotations are kept.
     */
    private void removeAllAnnotations() {
        boolean docLockTaken = false;
        try {
            // docLock(true) takes the write lock, and the flag set right after it makes the
            // finally block unlock only a lock that was actually taken.
            pdfViewCtrl.docLock(true);
            docLockTaken = true;
            PageIterator itr = pdfViewCtrl.getDoc().getPageIterator();

            while (itr.hasNext()) {
                Page page = itr.next();
                // Indices are walked from last to first, so removing one annotation doesn't shift
                // the indices still to visit. Example: with 3 annotations, the order is index 2,
                // then 1, then 0.
                for (int i = page.getNumAnnots() - 1; i >= 0; --i) {
                    Annot annot = page.getAnnot(i);

                    if (annot != null && annot.isValid() && annot.getType() != Annot.e_Widget) {
                        page.annotRemove(annot);
                    }
                }
            }

            pdfViewCtrl.update(true);
        } catch (PDFNetException e) {
            // A PDFNetException stops the walk; annotations removed before it stay removed.
            e.printStackTrace();
        } finally {
            if (docLockTaken) {
                pdfViewCtrl.docUnlock();
            }
        }

    }

    private Fragment createPageFragment(int position) {
        switch (position) {
            // Position 0 is always the annotation list, built with this panel's view control.
            case 0:
                AnnotationListFragment annotationListFragment = new AnnotationListFragment(pdfViewCtrl, getActivity(), getContext());
                annotationListFragment.setAnnotationDialogListener(this);
                return annotationListFragment;
            // Example: with user bookmarks off and the outline on for a document with bookmarks,
            // there are two tabs, and position 1 falls through to case 2 and yields the outline.
            case 1:
                if (isUserBookmarkEnabled()) {
                    UserBookmarkDialogFragment userBookmarkDialog = UserBookmarkDialogFragment.newInstance().setPdfViewCtrl(pdfViewCtrl);
                    userBookmarkDialog.setUserBookmarkListener(this);
                    return userBookmarkDialog;
                }
                // Without user bookmarks, this position shows the outline
            case 2:
                if (isOutlineEnabled()) {
                    OutlineDialogFragment outlineDialog = OutlineDialogFragment.newInstance().setPdfViewCtrl(pdfViewCtrl);
                    outlineDialog.setOutlineDialogListener(this);
                    return  outlineDialog;
                }
                // Not reached for any tab as long as the flags are unchanged since onCreateView,
                // because the outline tab is only added when the outline is enabled.
                return null;
            default:
                return null;
        }
    }

    /**
     * True as soon as any page has at least one annotation of any type; false for a document
     * without annotations or on a PDFNetException.
     */
    private Boolean hasAnnotations() {
        PageIterator iterator;
        try {
            for (iterator = pdfViewCtrl.getDoc().getPageIterator(); iterator.hasNext();) {
                Page page = iterator.next();
                if (page.getNumAnnots() > 0) {
                    return true;
                }
            }
        } catch (PDFNetException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when the document's first bookmark is valid; a PDFNetException counts as no bookmarks.
     */
    private Boolean hasBookmarks() {
        try {
            Bookmark bookmark = pdfViewCtrl.getDoc().getFirstBookmark();
            if (bookmark.isValid()) {
                return true;
            }
        } catch (PDFNetException e) {
            e.printStackTrace();
        }
        return false;
    }
}
