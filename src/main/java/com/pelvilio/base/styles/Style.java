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
    
}
