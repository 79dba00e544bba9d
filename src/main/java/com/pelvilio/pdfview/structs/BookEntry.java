/*
 * Holds one book record read from a JSON object; a missing required key throws JSONException.
 */
package com.pelvilio.pdfview.structs;

import org.json.JSONException;
import org.json.JSONObject;

public class BookEntry {
    public String name;
    public String remoteId;
    public boolean active;
    public String url;
    public int numPages;
    public int offset;

    public BookEntry(JSONObject bookEntryObject) throws JSONException {

        name = bookEntryObject.getString("nombre");
        remoteId = bookEntryObject.getString("ID");
        // Only 1 means active; any other integer gives false.
        active = bookEntryObject.getInt("active") == 1;
        url = bookEntryObject.getString("url");
        // numPages and offset are optional and default to 0 when their key is absent.
        numPages = bookEntryObject.has("numPages") ? bookEntryObject.getInt("numPages") : 0;
        offset = bookEntryObject.has("offset") ? bookEntryObject.getInt("offset") : 0;
    }
}
