/*
 * Gives names to the drawable ids for the audio player seek bar, the notification icons, the logo
 * and the pin icons, so other code need not refer to R directly. Pin icons come in pairs: each
 * type has a plain drawable and an Alt field that points at its pin_*_audio drawable, while
 * iconGeneric has no Alt. The notification fields map to the notify_* drawables.
 */
package com.pelvilio.base;

import com.pelvilio.R;

/**
 * Drawable resource ids (icons), except the icon colours of the styles, which are colour ints.
 */
public abstract class Drawables {
    public static final int audio_seekbar_progress = R.drawable.audio_seekbar_progress;
    public static final int audio_seekbar_thumb = R.drawable.audio_seekbar_thumb;
    public static final int ic_audio_close = R.drawable.ic_audio_close;
    public static final int home_indicator = R.drawable.home_indicator;
    public static final int logo = R.drawable.logo;
    public static final int installIcon = R.drawable.notify_install;
    public static final int downloadIcon = R.drawable.notify_download;
    public static final int notification_icon = R.drawable.notify_push;
    public static final int iconGeneric = R.drawable.pin_generic;
    public static final int iconTask = R.drawable.pin_task;
    public static final int iconTaskAlt = R.drawable.pin_task_audio;
    public static final int iconVideo = R.drawable.pin_video;
    public static final int iconVideoAlt = R.drawable.pin_video_audio;
    public static final int iconAudio = R.drawable.pin_audio;
    public static final int iconAudioAlt = R.drawable.pin_audio_audio;
    public static final int iconLink = R.drawable.pin_link;
    public static final int iconLinkAlt = R.drawable.pin_link_audio;
    public static final int iconImage = R.drawable.pin_image;
    public static final int iconImageAlt = R.drawable.pin_image_audio;
    public static final int iconDocument = R.drawable.pin_document;
    public static final int iconDocumentAlt = R.drawable.pin_document_audio;

    /**
     * Opaque ARGB values, not resource ids: 0xFF212121 and white, the same values as textColor and
     * darkTextColor in Themes.
     */
    public static final int iconColor = 0xFF212121;
    public static final int darkIconColor = 0xFFFFFFFF;
}
