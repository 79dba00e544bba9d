/*
 * Maps the string names that the book viewer's code uses onto the app's R.string values. Each name
 * follows the viewer's code rather than the resource's own name.
 */
package com.pelvilio.pdfview;

import com.pelvilio.R;

/**
 * String resource ids of the book viewer. Names that stand for the same text share one resource.
 */
public abstract class StringRes {
    public static final int annotationsTab = R.string.annotations_tab;
    public static final int defineMenuTitle = R.string.define;
    /**
     * dialogAccept and okButton both point to R.string.accept, so editing that one string changes
     * both buttons.
     */
    public static final int dialogAccept = R.string.accept;
    public static final int hide_results = R.string.hide_results;
    public static final int noConnectionMessage = R.string.no_connection;
    /**
     * The title comes from R.string.offline, while the message uses R.string.no_connection.
     */
    public static final int noConnectionTitle = R.string.offline;
    public static final int okButton = R.string.accept;
    public static final int outlineTab = R.string.outline_tab;
    public static final int pageHeaderFormat = R.string.page_header_format;
    public static final int show_results = R.string.show_results;
    public static final int ttsDialogTitle = R.string.tts_dialog_title;
    public static final int ttsErrorMessage = R.string.tts_error_message;
    public static final int userBookmarksTab = R.string.user_bookmarks_tab;
}
