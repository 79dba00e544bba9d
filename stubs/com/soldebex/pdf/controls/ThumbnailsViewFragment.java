// Replacement of the outside PDF SDK (com.soldebex) for this build: the page grid. Each cell shows its
// page number (no page image); a tap goes there.
package com.soldebex.pdf.controls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;

import com.soldebex.pdf.PDFViewCtrl;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailsViewFragment extends DialogFragment {
    private static final String READ_ONLY = "read_only";
    private PDFViewCtrl pdfViewCtrl;

    /** A read-only grid only navigates; the replacement offers nothing else either way. */
    public static ThumbnailsViewFragment newInstance(boolean readOnly) {
        ThumbnailsViewFragment fragment = new ThumbnailsViewFragment();
        Bundle args = new Bundle();
        args.putBoolean(READ_ONLY, readOnly);
        fragment.setArguments(args);
        return fragment;
    }

    public void setPdfViewCtrl(PDFViewCtrl pdfViewCtrl) {
        this.pdfViewCtrl = pdfViewCtrl;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<String> pages = new ArrayList<>();
        for (int i = 1; pdfViewCtrl != null && i <= pdfViewCtrl.getPageCount(); i++) pages.add(String.valueOf(i));
        GridView grid = new GridView(inflater.getContext());
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth((int) (96 * inflater.getContext().getResources().getDisplayMetrics().density));
        grid.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, pages));
        grid.setOnItemClickListener((parent, view, position, id) -> {
            pdfViewCtrl.setCurrentPage(position + 1);
            dismiss();
        });
        return grid;
    }
}
