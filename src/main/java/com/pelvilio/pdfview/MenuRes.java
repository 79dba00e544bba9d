/*
 * Gives the book viewer's code its text-selection menu id.
 */
package com.pelvilio.pdfview;

import com.pelvilio.R;

/**
 * Menu resource ids of the book viewer.
 */
public abstract class MenuRes {
    public static final int textSelectMenu = R.menu.pdf_text_select;
}
