/*
 * Maps the app's colour names to R.color ids so shared code need not refer to R; several names
 * point at the same resource, such as the audio player icon and text.
 */
package com.pelvilio.base;

import com.pelvilio.R;

/**
 * Colour resource ids, except the link colours of the styles, which are colour ints.
 */
public abstract class AppColors {
    public static final int ACTIVE_TOOL = R.color.icon_active;
    public static final int audio_player_background = R.color.audio_player_background;
    public static final int audio_player_icon = R.color.text_light;
    public static final int audio_player_text = R.color.text_light;
    public static final int audio_player_thumb = R.color.audio_player_progress;
    public static final int notification_color = R.color.header;
    public static final int transcript_close_icon = R.color.transcript_close_icon;

    /**
     * Opaque ARGB values that are used as colours directly and never looked up as resources.
     */
    public static final int linkColor = 0xFF1565C0;
    public static final int darkLinkColor = 0xFF90CAF9;
}
