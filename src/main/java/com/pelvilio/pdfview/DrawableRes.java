/*
 * Gives the book viewer's code the drawable ids it uses, under its own names.
 */
package com.pelvilio.pdfview;

import com.pelvilio.R;

/**
 * Drawable resource ids of the book viewer: the search icon is the one the search menu item is made with.
 */
public abstract class DrawableRes {
    public static final int ic_search = R.drawable.search_theme;
}
