package com.pelvilio.base.styles;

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
    public int getActionBarColor();

    /** Style resource of the windows that show the action bar */
    public int getThemeRes();

    /** Same as getThemeRes */
    public int getThemeId();

    /** Drawable resource of the action bar's back (home-as-up) indicator */
    public int getHomeIndicator();

    /** Same as getHomeIndicator */
    public int getActionBarTitle();

    /** Drawable resource of the logo in the custom action bar */
    public int getLogoRes();

    /** Style resource of the dialogs */
    public int getDialogTheme();

    /** Color resource of a selected icon */
    public int getSelectedIconColor();

    public boolean isDarkTheme();

    public boolean isActionBarHidden();
    
}
