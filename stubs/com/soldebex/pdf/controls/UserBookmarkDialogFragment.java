// Replacement of the outside PDF SDK (com.soldebex) for this build: the user bookmarks list: the button
// adds the current page, a tap goes to a bookmark, a long press renames or deletes it. Each change
// is reported through the ToolManager.
package com.soldebex.pdf.controls;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.utils.BookmarkManager.UserBookmark;

import java.util.List;

public class UserBookmarkDialogFragment extends DialogFragment {

    public interface UserBookmarkDialogListener {
        void onUserBookmarkClicked(int pageNum);

        void onEditBookmarkFocusChanged(boolean isActive);
    }

    private PDFViewCtrl pdfViewCtrl;
    private UserBookmarkDialogListener listener;
    private ArrayAdapter<UserBookmark> adapter;

    public static UserBookmarkDialogFragment newInstance() {
        return new UserBookmarkDialogFragment();
    }

    public UserBookmarkDialogFragment setPdfViewCtrl(PDFViewCtrl pdfViewCtrl) {
        this.pdfViewCtrl = pdfViewCtrl;
        return this;
    }

    public void setUserBookmarkListener(UserBookmarkDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        if (pdfViewCtrl == null || pdfViewCtrl.getDoc() == null) return root;
        final List<UserBookmark> bookmarks = pdfViewCtrl.getDoc().getUserBookmarks();
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, bookmarks);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener((p, v, position, id) -> {
            if (listener != null) listener.onUserBookmarkClicked(bookmarks.get(position).page);
        });
        list.setOnItemLongClickListener((p, v, position, id) -> {
            edit(context, bookmarks, bookmarks.get(position));
            return true;
        });
        ImageButton add = new ImageButton(context);
        add.setImageResource(android.R.drawable.ic_input_add);
        add.setOnClickListener(v -> {
            int page = pdfViewCtrl.getCurrentPage();
            int at = 0;
            while (at < bookmarks.size() && bookmarks.get(at).page <= page) at++;
            bookmarks.add(at, new UserBookmark(String.valueOf(page), page));
            changed(bookmarks);
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(add, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private void edit(Context context, List<UserBookmark> bookmarks, UserBookmark bookmark) {
        EditText title = new EditText(context);
        title.setText(bookmark.title);
        if (listener != null) listener.onEditBookmarkFocusChanged(true);
        new AlertDialog.Builder(context)
                .setView(title)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    bookmark.title = title.getText().toString();
                    changed(bookmarks);
                })
                .setNeutralButton("", (d, w) -> {
                    bookmarks.remove(bookmark);
                    changed(bookmarks);
                })
                .setNeutralButtonIcon(context.getDrawable(android.R.drawable.ic_menu_delete))
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(d -> {
                    if (listener != null) listener.onEditBookmarkFocusChanged(false);
                })
                .show();
    }

    private void changed(List<UserBookmark> bookmarks) {
        adapter.notifyDataSetChanged();
        if (pdfViewCtrl.getToolManager() != null) pdfViewCtrl.getToolManager().raiseBookmarkModified(bookmarks);
    }
}
