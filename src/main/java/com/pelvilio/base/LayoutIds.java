/*
 * Gives names to the layout resource ids used by the activities and dialogs; each constant is just
 * the R.layout value, so a renamed layout changes only this mapping.
 */
package com.pelvilio.base;

import com.pelvilio.R;

/**
 * Layout resource ids.
 */
public abstract class LayoutIds {
    public static final int ACTION_BAR = R.layout.action_bar;
    /**
     * Content view of Webview1Activity, which looks up the TabHost with the android tabhost id
     * inside it.
     */
    public static final int WEBVIEW1 = R.layout.activity_webview1;
    public static final int WEBVIEW2 = R.layout.activity_webview2;
    public static final int activity_barcode_capture = R.layout.activity_barcode_capture;
    public static final int activity_record_audio = R.layout.activity_record_audio;
    public static final int activity_video = R.layout.activity_video;
    public static final int ageDialog = R.layout.dialog_age;
    public static final int dialog_progress = R.layout.dialog_progress;
    public static final int layout_transcript_popup = R.layout.layout_transcript_popup;
    public static final int loginActivity = R.layout.activity_login;
    public static final int pinRow = R.layout.pin_row;
    public static final int twoButtonDialog = R.layout.dialog_two_buttons;
}
