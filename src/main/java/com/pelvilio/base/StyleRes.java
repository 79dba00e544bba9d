/*
 * Maps three R.style resource ids to names; each is an AppTheme style, and the recording one sits
 * among the dialog styles.
 */
package com.pelvilio.base;

import com.pelvilio.R;

/**
 * Theme ids: the windows with an action bar, the message dialogs and the recording window on tablets.
 */
public abstract class StyleRes {
    public static final int actionBarTheme = R.style.AppTheme_ActionBar;
    public static final int dialogTheme = R.style.AppTheme_Dialog;
    public static final int record_audio_theme = R.style.AppTheme_Dialog_RecordAudio;
}
