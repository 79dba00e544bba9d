// Replacement of the outside PDF SDK (com.soldebex) for this build: the full-text search results list.
package com.soldebex.pdf.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.TextSearchResult;

import java.util.List;

public class SearchResultsView extends ListView {

    public interface SearchResultsListener {
        void onSearchResultClicked(TextSearchResult result);

        void onFullTextSearchStart();

        void onSearchResultFound(TextSearchResult result);
    }

    private final ArrayAdapter<TextSearchResult> adapter;
    private PDFViewCtrl pdfViewCtrl;
    private SearchResultsListener listener;

    public SearchResultsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        setAdapter(adapter);
        setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) listener.onSearchResultClicked(adapter.getItem(position));
        });
    }

    public void setPdfViewCtrl(PDFViewCtrl pdfViewCtrl) {
        this.pdfViewCtrl = pdfViewCtrl;
    }

    public void setSearchResultsListener(SearchResultsListener listener) {
        this.listener = listener;
    }

    /** Lists every match in the document; the first one found is reported. */
    public void findText(String query) {
        reset();
        if (pdfViewCtrl == null || pdfViewCtrl.getDoc() == null) return;
        if (listener != null) listener.onFullTextSearchStart();
        for (int page = 1; page <= pdfViewCtrl.getPageCount(); page++) {
            List<TextSearchResult> hits = TextSearchResult.find(pdfViewCtrl, page, query);
            if (!hits.isEmpty() && adapter.isEmpty() && listener != null) listener.onSearchResultFound(hits.get(0));
            adapter.addAll(hits);
        }
    }

    public void reset() {
        adapter.clear();
    }
}
