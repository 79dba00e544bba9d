/*
 * Gives names to string resource ids; dialogTitle points at the notice string, so a caller asking
 * for a dialog title gets that text.
 */
package com.pelvilio.base;

import com.pelvilio.R;

/**
 * String resource ids of the pins and QR code messages.
 */
public abstract class Strings {
    public static final int accept = R.string.accept;
    public static final int dialogTitle = R.string.notice;
    public static final int errorLoadingImage = R.string.error_loading_image;
    public static final int loading = R.string.loading;
    public static final int noConnection = R.string.no_connection;
    public static final int pinWithoutName = R.string.pin_without_name;
    public static final int qrInvalid = R.string.qr_invalid;
    public static final int qrScriptError = R.string.qr_script_error;
}
