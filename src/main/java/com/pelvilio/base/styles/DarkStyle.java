package com.pelvilio.base.styles;

import android.graphics.Color;

import com.pelvilio.base.AppColors;
import com.pelvilio.base.BaseActivity;
import com.pelvilio.base.StyleRes;
import com.pelvilio.base.ThemeColors;

public class DarkStyle implements Style {

    @Override
    public int getTextColor() {
        return BaseActivity.darkTextColor;
    }

    @Override
    public int getIconColor() {
        return ThemeColors.darkIconColor;
    }

    @Override
    public int getLinkColor() {
        return AppColors.darkLinkColor;
    }

    @Override
    public int getHeaderColor() {
        return BaseActivity.darkHeaderColor;
    }

    @Override
    public boolean isAnimated() {
        // Always animated, ignoring AppConfig.animationsEnabled, which DefaultStyle follows.
        return true;
    }

    @Override
    public int getBackgroundColor() {
        // Fixed dark background, parsed on each call rather than read from a shared field.
        return Color.parseColor("#323232");
    }

    @Override
    public int getActionBarColor() {
        return getHeaderColor();
    }

    @Override
    public int getThemeRes() {
        return StyleRes.actionBarTheme;
    }

    @Override
    public int getThemeId() {
        return getThemeRes();
    }

    @Override
    public int getHomeIndicator() {
        return ThemeColors.home_indicator;
    }

    @Override
    public int getActionBarTitle() {
        return getHomeIndicator();
    }

    @Override
    public int getLogoRes() {
        return ThemeColors.logo;
    }

    @Override
    public int getDialogTheme() {
        return StyleRes.dialogTheme;
    }

    @Override
    public int getSelectedIconColor() {
        return AppColors.ACTIVE_TOOL;
    }

    @Override
    public boolean isDarkTheme() {
        return true;
    }

    @Override
    public boolean isActionBarHidden() {
        return isDarkTheme();
    }

}
