package com.pelvilio.base.styles;

import android.graphics.Color;

import com.pelvilio.base.AppColors;
import com.pelvilio.base.BaseActivity;
import com.pelvilio.base.StyleRes;
import com.pelvilio.base.ThemeColors;
import com.pelvilio.base.config.AppConfig;

public class DefaultStyle implements Style {

    @Override
    public int getTextColor() {
        return BaseActivity.textColor;
    }

    @Override
    public int getIconColor() {
        return ThemeColors.iconColor;
    }

    @Override
    public int getLinkColor() {
        return AppColors.linkColor;
    }

    @Override
    public int getHeaderColor() {
        return BaseActivity.headerColor;
    }

    @Override
    public boolean isAnimated() {
        // Follows the app-wide animation setting, whereas DarkStyle always animates.
        return AppConfig.animationsEnabled;
    }

    @Override
    public int getBackgroundColor() {
        // This is the only color here not read from a shared field. It is parsed again on every
        // call.
        return Color.parseColor("#89d321");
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
        return false;
    }

    @Override
    public boolean isActionBarHidden() {
        return isDarkTheme();
    }

}
