/*
 * Holds one entry shown in a pin list: its texts, url, kind, popover style and the values needed
 * to find its icon. Items sort by priority through comparePriority. loadBitmap fetches the icon
 * the same way as Pin, using subPath where Pin uses mediaType.
 */
package com.pelvilio.base.pines;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvilio.base.Drawables;
import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.helpers.BitmapCache;
import com.pelvilio.base.helpers.UrlHelper;

import java.io.Serializable;

public class PinItem implements Serializable,Comparable{

    public String title;
    public String description;
    public String url;
    public int priority;
    public AppConfig.ResourceKind kind;
	public AppConfig.PopoverMode styleType = AppConfig.PopoverMode.undefined;
    private String basePath;
    private String subPath;
    private int iconType;
	public int iconResource;
    private String extraText = "";

    /**
     * Leaves basePath and subPath null and iconType 0, so PineAdapter uses iconResource directly
     * for these items.
     */
    public PinItem(String title, String description, int iconResource, String url, int priority, AppConfig.ResourceKind kind) {
        this.title = title;
        this.description = description;
        this.iconResource = iconResource;
        this.url = url;
        this.priority = priority;
        this.kind = kind;
    }

    public PinItem(String title, String description, int iconResource, String url, int priority,
                   AppConfig.ResourceKind kind, AppConfig.PopoverMode styleType,
                   String basePath, String subPath, int iconType, String extraText) {
        this(title, description, iconResource, url, priority, kind);
        this.styleType = styleType;
        this.basePath = basePath; // used to build url's using basePath
        this.subPath = subPath;   // used to build url's using basePath
        this.iconType = iconType;
        this.extraText = extraText;
    }

    /**
     * iconType -1 decodes the bundled generic drawable. Any other value builds a URL from
     * basePath, iconType and subPath and reads it through BitmapCache.
     */
    public Bitmap loadBitmap() {
        Bitmap result = null;
        if (iconType == -1) {
            // No type: use the built-in icon
            BlinkApp app = BlinkApp.getInstance();
            Resources res = app.getResources();
            result = BitmapFactory.decodeResource(res, Drawables.iconGeneric);
        } else {
            String path = UrlHelper.buildPinIconUrl(basePath, iconType, subPath);
            result = BitmapCache.getInstance().getBitmap(path);
        }

        return result;
    }

    /**
     * Ascending order puts every item with priority 0 or less first, by title, then positive
     * priorities from low to high, with ties broken by title. Example: (0,"B"), (3,"A"), (1,"C"),
     * (0,"A") sort as (0,"A"), (0,"B"), (1,"C"), (3,"A").
     */
    public int comparePriority(PinItem other) {
        if (priority > 0 && other.priority <= 0) {  // this is higher
            return 1;
        } else if (priority <= 0 && other.priority > 0) {  // other is higher
            return -1;
        } else if (priority > 0 && other.priority > 0) {   // compare
            if (priority < other.priority) {
                return -1;
            } else if (priority > other.priority) {
                return 1;
            } else {   // same, so sort by title on return
                return title.compareTo(other.title);
            }
        } else {   // priority<=0 for both
            return title.compareTo(other.title);
        }
    }

    @Override
    public int compareTo(Object o) {
        PinItem other = (PinItem)o;
        return comparePriority(other);
    }

    public String getBasePath() {
        return basePath;
    }

    public String getExtraText() { return extraText; }

}
