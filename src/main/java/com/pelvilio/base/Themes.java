/*
 * Names two R.style ids and four literal colour values.
 */
package com.pelvilio.base;

import com.pelvilio.R;

/**
 * Theme ids of the date picker and the popup menus, and the text and header colours of the styles
 * (colour ints).
 */
public abstract class Themes {
    public static final int datePickerTheme = R.style.AppTheme_DatePicker;
    public static final int PopupMenuTheme = R.style.AppTheme_PopupMenu;

    /**
     * Opaque ARGB colour ints that are used directly and never looked up as resources; each has a
     * dark counterpart below.
     */
    public static final int textColor = 0xFF212121;
    public static final int headerColor = 0xFF89D321;
    public static final int darkTextColor = 0xFFFFFFFF;
    public static final int darkHeaderColor = 0xFF323232;
}
