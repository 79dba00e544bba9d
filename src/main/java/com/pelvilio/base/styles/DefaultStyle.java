/*
 * Supplies the standard set of values for the Style interface, reading colors from the non-dark
 * fields of the same shared holders that DarkStyle uses. Unlike DarkStyle, the animation flag
 * follows the AppConfig setting and the dark-theme flag is false.
 */
package com.pelvilio.base.styles;

import android.graphics.Color;

import com.pelvilio.base.AppColors;
import com.pelvilio.base.Themes;
import com.pelvilio.base.Drawables;
import com.pelvilio.base.config.AppConfig;

public class DefaultStyle implements Style {

    @Override
    public int getTextColor() {
        return Themes.textColor;
    }

    @Override
    public int getIconColor() {
        return Drawables.iconColor;
    }

    @Override
    public int getLinkColor() {
        return AppColors.linkColor;
    }

    @Override
    public int getHeaderColor() {
        return Themes.headerColor;
    }

    @Override
    public boolean isAnimated() {
        // The setting is read on each call, so callers that query again see a change to
        // AppConfig.animationsEnabled.
        return AppConfig.animationsEnabled;
    }

    @Override
    public int getBackgroundColor() {
        return Color.parseColor("#89d321");
    }

    @Override
    public boolean isDarkTheme() {
        // False keeps the action bar shown, through Style's default isActionBarHidden.
        return false;
    }

}
