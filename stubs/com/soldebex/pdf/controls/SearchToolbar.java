// Replacement of the outside PDF SDK (com.soldebex) for this build: the search bar: a query field, a
// progress bar, an exit button and the options menu the layout gives it (app:menu).
package com.soldebex.pdf.controls;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

public class SearchToolbar extends Toolbar {

    public interface SearchToolbarListener {
        void onSearchQueryChange(String query);

        void onSearchQuerySubmit(String query);

        void onClearSearchQuery();

        void onExitSearch();

        void onSearchOptionsItemSelected(MenuItem item, String query);
    }

    private final EditText query;
    private final ProgressBar progress;
    private SearchToolbarListener listener;

    public SearchToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        query = new EditText(context);
        query.setSingleLine();
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener == null) return;
                if (s.length() == 0) listener.onClearSearchQuery();
                listener.onSearchQueryChange(s.toString());
            }
        });
        query.setOnEditorActionListener((v, actionId, event) -> {
            if (listener != null) listener.onSearchQuerySubmit(query.getText().toString());
            return true;
        });
        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
        addView(query, new Toolbar.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(progress, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (getNavigationIcon() == null) setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel);
        setNavigationOnClickListener(v -> {
            if (listener != null) listener.onExitSearch();
        });
        setOnMenuItemClickListener(item -> {
            if (listener != null) listener.onSearchOptionsItemSelected(item, query.getText().toString());
            return true;
        });
    }

    public void setSearchToolbarListener(SearchToolbarListener listener) {
        this.listener = listener;
    }

    public void setSearchProgressBarVisible(boolean visible) {
        progress.setVisibility(visible ? VISIBLE : GONE);
    }
}
