/*
 * Supplies the dark set of values for the Style interface. Text, header, icon and link colors come
 * from the dark fields of shared holders, and both the animation flag and the dark-theme flag are
 * fixed to true.
 */
package com.pelvilio.base.styles;

import android.graphics.Color;

import com.pelvilio.base.AppColors;
import com.pelvilio.base.Themes;
import com.pelvilio.base.Drawables;

public class DarkStyle implements Style {

    @Override
    public int getTextColor() {
        return Themes.darkTextColor;
    }

    @Override
    public int getIconColor() {
        return Drawables.darkIconColor;
    }

    @Override
    public int getLinkColor() {
        return AppColors.darkLinkColor;
    }

    @Override
    public int getHeaderColor() {
        return Themes.darkHeaderColor;
    }

    @Override
    public boolean isAnimated() {
        return true;
    }

    @Override
    public int getBackgroundColor() {
        // The background is parsed from a hex string on every call instead of read from a shared
        // holder, and a malformed string would make parseColor throw IllegalArgumentException.
        return Color.parseColor("#323232");
    }

    @Override
    public boolean isDarkTheme() {
        // Returning true also hides the action bar, because Style's default isActionBarHidden
        // returns isDarkTheme.
        return true;
    }

}
