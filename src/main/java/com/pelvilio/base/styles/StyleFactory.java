package com.pelvilio.base.styles;

import com.pelvilio.base.common.BlinkApp;

public abstract class StyleFactory {
    
    public static Style getStyle() {
        
        if (BlinkApp.getInstance().userData == null) {
            return new DefaultStyle();
        }
        
        // Only "tmpux" selects DarkStyle; other names get DefaultStyle. getStyleName() must not
        // return null, since switching on a null String throws.
        switch (BlinkApp.getInstance().userData.getStyleName()) {
            case "tmpux":
                return new DarkStyle();
            default:
                return new DefaultStyle();
        }
    }

}
