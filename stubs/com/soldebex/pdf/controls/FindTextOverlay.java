// Replacement of the outside PDF SDK (com.soldebex) for this build: find as you type. Each query or
// submit selects the next match in reading order, going round the document, and shows its page.
package com.soldebex.pdf.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.TextSearchResult;

import java.util.List;

public class FindTextOverlay extends View {
    private PDFViewCtrl pdfViewCtrl;
    private String query = "";
    private TextSearchResult current;
    private int currentIndex;

    public FindTextOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPdfViewCtrl(PDFViewCtrl pdfViewCtrl) {
        this.pdfViewCtrl = pdfViewCtrl;
    }

    /** A new query: the first match from the current page on. */
    public void setSearchQuery(String query) {
        this.query = query;
        current = null;
        findNext();
    }

    /** The next match of the query. */
    public void queryTextSubmit(String query) {
        if (!query.equals(this.query)) setSearchQuery(query);
        else findNext();
    }

    public void cancelFindText() {
        current = null;
        if (pdfViewCtrl != null) pdfViewCtrl.clearSelection();
    }

    public void exitSearchMode() {
        query = "";
        cancelFindText();
    }

    /** Forgets the match chosen from the full-text results. */
    public void resetFullTextResults() {
        cancelFindText();
    }

    public void highlightFullTextSearchResult(TextSearchResult result) {
        current = result;
        currentIndex = 0;
        show(result);
    }

    private void findNext() {
        if (pdfViewCtrl == null || pdfViewCtrl.getDoc() == null || query.trim().isEmpty()) return;
        int count = pdfViewCtrl.getPageCount();
        int start = current == null ? pdfViewCtrl.getCurrentPage() : current.getPageNum();
        for (int i = 0; i <= count; i++) {
            int page = (start - 1 + i) % count + 1;
            List<TextSearchResult> hits = TextSearchResult.find(pdfViewCtrl, page, query);
            int from = i == 0 && current != null ? currentIndex + 1 : 0;
            if (from < hits.size()) {
                current = hits.get(from);
                currentIndex = from;
                show(current);
                return;
            }
        }
    }

    private void show(TextSearchResult result) {
        pdfViewCtrl.setCurrentPage(result.getPageNum());
        pdfViewCtrl.setSelection(result.getPageNum(), result.getResultStr(), result.getRects());
    }
}
