/*
 * Holds one menu item, built either from its five string fields or from a JSON object that carries
 * them.
 */
package com.pelvilio.base.structs;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuEntry {
    public String id;
    /**
     * No constructor sets sortOrder, so it stays 0 until assigned.
     */
    public int sortOrder;
    public String title;
    public String icon;
    public String url;
    public String action;

    private void setIcon(String icon) {
        this.icon = icon;
    }

    public MenuEntry(String id, String title, String icon, String url, String action) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.action = action;
        setIcon(icon);
    }

    /**
     * All five keys are required; JSONObject.getString throws JSONException when one is missing.
     */
    public MenuEntry(JSONObject json) throws JSONException {
        this(json.getString("id"),
                json.getString("title"),
                json.getString("icon"),
                json.getString("url"),
                json.getString("action"));
    }
}
