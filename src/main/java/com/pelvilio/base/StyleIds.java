/*
 * Names two R.style ids so callers can apply them without referring to R directly.
 */
package com.pelvilio.base;

import com.pelvilio.R;

/**
 * Theme ids: the app theme without action bar and the progress dialog theme.
 */
public abstract class StyleIds {
    public static final int APP_THEME = R.style.AppTheme;
    public static final int progress_dialog_theme = R.style.AppTheme_Dialog_Progress;
}
