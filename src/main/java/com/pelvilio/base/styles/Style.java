package com.pelvilio.base.styles;

import com.pelvilio.base.AppColors;
import com.pelvilio.base.StyleRes;
import com.pelvilio.base.Drawables;

/**
 * Colors are Android color ints, as Color.parseColor returns in the implementations.
 */
public interface Style {
    
    public int getTextColor();
    
    public int getIconColor();
    
    public int getLinkColor();
    
    public int getBackgroundColor();
    
    public int getHeaderColor();
    
    public boolean isAnimated();

    /** Color int of the action bar */
    default int getActionBarColor() {
        return getHeaderColor();
    }

    /** Style resource of the windows that show the action bar */
    default int getThemeRes() {
        return StyleRes.actionBarTheme;
    }

    /** Same as getThemeRes */
    default int getThemeId() {
        return getThemeRes();
    }

    /** Drawable resource of the action bar's back (home-as-up) indicator */
    default int getHomeIndicator() {
        return Drawables.home_indicator;
    }

    /** Drawable resource of the logo in the custom action bar */
    default int getLogoRes() {
        return Drawables.logo;
    }

    /** Style resource of the dialogs */
    default int getDialogTheme() {
        return StyleRes.dialogTheme;
    }

    /** Color resource of a selected icon */
    default int getSelectedIconColor() {
        return AppColors.ACTIVE_TOOL;
    }

    public boolean isDarkTheme();

    default boolean isActionBarHidden() {
        return isDarkTheme();
    }
    
}
