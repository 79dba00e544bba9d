/*
 * Content shown by one tree row; getViewType selects the row's binder and layout.
 */
package com.soldebex.recyclertreeview;

public interface TreeNodeContent {
    int getViewType();
}
