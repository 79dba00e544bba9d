/*
 * Gives the book viewer's code the layout ids it inflates, each taken from R.layout.
 */
package com.pelvilio.pdfview;

import com.pelvilio.R;

/**
 * Layout resource ids of the book viewer.
 */
public abstract class LayoutRes {
    public static final int annotationList = R.layout.annotation_list;
    public static final int annotationListItem = R.layout.annotation_list_item;
    public static final int bookmarksDialog = R.layout.bookmarks_dialog;
    public static final int tocItem = R.layout.toc_item;
}
