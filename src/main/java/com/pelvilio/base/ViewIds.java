/*
 * Gives the R.id values of two views names that other code can pass to findViewById.
 */
package com.pelvilio.base;

import com.pelvilio.R;

/**
 * Ids of the pins panel views.
 */
public abstract class ViewIds {
    public static final int pinList = R.id.pinList;
    public static final int pinPanel = R.id.pinPanel;
}
