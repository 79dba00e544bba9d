// Replacement of the outside PDF SDK (com.soldebex) for this build: the user bookmarks of a document
// (a title and a page each). They are kept with the open PDFDoc and carried in and out as JSON:
// {"userBookmarks":[{"title":"...","page":3}]}.
package com.soldebex.pdf.utils;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFViewCtrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class BookmarkManager {
    private static final String KEY = "userBookmarks";

    public static class UserBookmark {
        public String title;
        public int page;

        public UserBookmark(String title, int page) {
            this.title = title;
            this.page = page;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /** Replaces the user bookmarks of the view's document with those in the JSON ("" is none). */
    public static void importPdfBookmarks(PDFViewCtrl ctrl, String json) {
        List<UserBookmark> bookmarks = ctrl.getDoc().getUserBookmarks();
        bookmarks.clear();
        if (json == null || json.trim().isEmpty()) return;
        try {
            JSONArray list = new JSONObject(json).optJSONArray(KEY);
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject b = list.getJSONObject(i);
                bookmarks.add(new UserBookmark(b.getString("title"), b.getInt("page")));
            }
        } catch (JSONException e) {
            throw new PDFNetException("Bad bookmarks: " + json, e);
        }
    }

    /** The user bookmarks as a JSON object. */
    public static String exportPdfBookmarks(PDFDoc doc) {
        try {
            JSONArray list = new JSONArray();
            for (UserBookmark b : doc.getUserBookmarks()) list.put(new JSONObject().put("title", b.title).put("page", b.page));
            return new JSONObject().put(KEY, list).toString();
        } catch (JSONException e) {
            throw new PDFNetException("Cannot write bookmarks", e);
        }
    }
}
