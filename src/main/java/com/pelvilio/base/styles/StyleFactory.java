package com.pelvilio.base.styles;

import com.pelvilio.base.common.BlinkApp;

public abstract class StyleFactory {
    
    public static Style getStyle() {
        
        if (BlinkApp.getInstance().userData == null) {
            return new DefaultStyle();
        }
        
        // Only "tmpux" selects DarkStyle; other names get DefaultStyle. getLayout() never returns
        // null ("responsive" by default).
        switch (BlinkApp.getInstance().userData.getLayout()) {
            case "tmpux":
                return new DarkStyle();
            default:
                return new DefaultStyle();
        }
    }

}
