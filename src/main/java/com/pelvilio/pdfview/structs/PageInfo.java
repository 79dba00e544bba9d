/*
 * Holds a page entry read by position from a JSON array: index, title, path and version at
 * positions 0 to 3, so a short array or a wrong value type throws JSONException.
 */
package com.pelvilio.pdfview.structs;

import org.json.JSONArray;
import org.json.JSONException;

public class PageInfo {

    private int index;
    private String title;
    private String path;
    private int version;

    public PageInfo(JSONArray data) throws JSONException {

        index = data.getInt(0);
        title = data.getString(1);
        path = data.getString(2);
        version = data.getInt(3);
    }

    public String getPath() { return path; }

    public String getTitle() { return title; }

    public int getVersion() { return version; }
}
