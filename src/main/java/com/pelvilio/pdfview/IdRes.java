/*
 * Maps the view and menu item ids that the book viewer's code uses onto the app's R.id values.
 * Each constant takes the R.id field of the same name, so viewer code refers to IdRes instead of
 * to R directly. Renaming an id in the layouts or menus requires changing the matching line here.
 * Because the fields are static final, their values are fixed when the class initializes.
 */
package com.pelvilio.pdfview;

import com.pelvilio.R;

/**
 * View and menu item ids of the book viewer.
 */
public abstract class IdRes {
    public static final int action_show_results = R.id.action_show_results;
    public static final int annotationIcon = R.id.annotationIcon;
    public static final int annotationRecyclerView = R.id.annotationRecyclerView;
    public static final int annotationsFooter = R.id.annotationsFooter;
    public static final int contentText = R.id.contentText;
    public static final int defineMenuItem = R.id.defineMenuItem;
    public static final int emptyListText = R.id.emptyListText;
    public static final int find_text_overlay = R.id.find_text_overlay;
    /**
     * The stub id and the overlay id are separate resources, so code that looks up one does not
     * find the other.
     */
    public static final int find_text_overlay_stub = R.id.find_text_overlay_stub;
    public static final int hidden_search_option_first = R.id.hidden_search_option_first;
    public static final int hidden_search_option_second = R.id.hidden_search_option_second;
    public static final int hidden_search_option_third = R.id.hidden_search_option_third;
    public static final int pageHeader = R.id.pageHeader;
    public static final int removeAllButton = R.id.removeAllButton;
    public static final int reviewModeButton = R.id.reviewModeButton;
    public static final int search_results_sibling = R.id.search_results_sibling;
    public static final int search_results_view = R.id.search_results_view;
    public static final int search_toolbar = R.id.search_toolbar;
    /**
     * Like the find-text pair above, the toolbar and its stub each keep their own id.
     */
    public static final int search_toolbar_stub = R.id.search_toolbar_stub;
    public static final int spinner = R.id.spinner;
    public static final int tabLayout = R.id.tabLayout;
    public static final int tocTitle = R.id.tocTitle;
    public static final int toolbar = R.id.toolbar;
    public static final int typeText = R.id.typeText;
    public static final int viewPager = R.id.viewPager;
}
