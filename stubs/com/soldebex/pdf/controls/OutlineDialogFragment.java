// Replacement of the outside PDF SDK (com.soldebex) for this build: the outline (the document's own
// bookmarks) as an indented list; a tap goes to the entry's page.
package com.soldebex.pdf.controls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.soldebex.pdf.Bookmark;
import com.soldebex.pdf.PDFViewCtrl;

import java.util.ArrayList;
import java.util.List;

public class OutlineDialogFragment extends DialogFragment {

    public interface OutlineDialogListener {
        void onOutlineClicked(Bookmark parent, Bookmark bookmark);
    }

    private PDFViewCtrl pdfViewCtrl;
    private OutlineDialogListener listener;
    private final List<Bookmark[]> entries = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public static OutlineDialogFragment newInstance() {
        return new OutlineDialogFragment();
    }

    public OutlineDialogFragment setPdfViewCtrl(PDFViewCtrl pdfViewCtrl) {
        this.pdfViewCtrl = pdfViewCtrl;
        return this;
    }

    public void setOutlineDialogListener(OutlineDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        entries.clear();
        titles.clear();
        if (pdfViewCtrl != null && pdfViewCtrl.getDoc() != null) collect(pdfViewCtrl.getDoc().getFirstBookmark(), null, 0);
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Bookmark bookmark = entries.get(position)[1];
            if (bookmark.getPageNumber() > 0) pdfViewCtrl.setCurrentPage(bookmark.getPageNumber());
            if (listener != null) listener.onOutlineClicked(entries.get(position)[0], bookmark);
        });
        return list;
    }

    private void collect(Bookmark bookmark, Bookmark parent, int depth) {
        for (; bookmark.isValid(); bookmark = bookmark.getNext()) {
            entries.add(new Bookmark[]{parent, bookmark});
            titles.add(new String(new char[depth * 3]).replace('\0', ' ') + bookmark.getTitle());
            collect(bookmark.getFirstChild(), bookmark, depth + 1);
        }
    }
}
