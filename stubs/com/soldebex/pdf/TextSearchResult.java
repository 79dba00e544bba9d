// Replacement of the outside PDF SDK (com.soldebex) for this build: one place where a searched text was
// found, and the search itself over the words of a page.
package com.soldebex.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TextSearchResult {
    private final int page;
    private final String result;
    /** The words around the match, shown in the results list. */
    private final String ambient;
    private final List<Rect> rects;

    TextSearchResult(int page, String result, String ambient, List<Rect> rects) {
        this.page = page;
        this.result = result;
        this.ambient = ambient;
        this.rects = rects;
    }

    public int getPageNum() {
        return page;
    }

    public String getResultStr() {
        return result;
    }

    /** The boxes of the words the match covers. */
    public List<Rect> getRects() {
        return rects;
    }

    @Override
    public String toString() {
        return page + ": " + ambient;
    }

    /** Every match of the query (ignoring case) on the page, in reading order. */
    public static List<TextSearchResult> find(PDFViewCtrl ctrl, int page, String query) {
        List<TextSearchResult> results = new ArrayList<>();
        if (query == null || query.trim().isEmpty()) return results;
        List<TextExtractor.Word> words = ctrl.getWords(page);
        StringBuilder text = new StringBuilder();
        int[] starts = new int[words.size()];
        for (int i = 0; i < words.size(); i++) {
            starts[i] = text.length();
            text.append(words.get(i).text).append(' ');
        }
        String hay = text.toString().toLowerCase(Locale.ROOT), needle = query.trim().toLowerCase(Locale.ROOT);
        for (int at = hay.indexOf(needle); at >= 0; at = hay.indexOf(needle, at + needle.length())) {
            List<Rect> rects = new ArrayList<>();
            int first = -1;
            for (int i = 0; i < words.size(); i++) {
                if (starts[i] < at + needle.length() && starts[i] + words.get(i).text.length() > at) {
                    rects.add(words.get(i).rect);
                    if (first < 0) first = i;
                }
            }
            StringBuilder ambient = new StringBuilder();
            for (int i = Math.max(0, first - 4); i < Math.min(words.size(), first + rects.size() + 4); i++) {
                ambient.append(words.get(i).text).append(' ');
            }
            results.add(new TextSearchResult(page, text.substring(at, at + needle.length()), ambient.toString().trim(), rects));
        }
        return results;
    }
}
