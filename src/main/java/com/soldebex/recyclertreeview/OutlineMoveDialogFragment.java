/*
 * Lets the user pick where a bookmark should move in a PDF outline by browsing the outline one
 * level at a time inside a dialog. The fragment and its adapter share one `bookmarks` list:
 * tapping a row refills it with that bookmark's children and makes the bookmark current, and the
 * header's back action refills it with the parent's children or the root level. The moving
 * bookmark is removed from each level that is listed, so it can never be tapped as its own
 * destination. The Move button passes `currentBookmark` (null at the root) to the listener, and
 * the dialog closes only when the listener returns true. Document reads run inside the viewer's
 * read lock.
 */
package com.soldebex.recyclertreeview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldebex.pdf.Bookmark;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.controls.OutlineDialogFragment;
import com.soldebex.pdf.tools.R;
import com.soldebex.pdf.utils.BookmarkManager;

import java.util.ArrayList;

public class OutlineMoveDialogFragment extends DialogFragment {

    /**
     * The list on screen. It is the same instance the adapter holds, so every navigation clears
     * and refills it in place and must then call notifyDataSetChanged for the rows to update.
     */
    private final ArrayList bookmarks;

    protected int depth;

    /**
     * The bookmark whose children are listed, and the destination handed to the listener on Move;
     * null means the root level is shown.
     */
    private Bookmark currentBookmark;
    private final PDFViewCtrl pdfViewCtrl;
    private BookmarkListAdapter adapter;

    /**
     * Excluded from every level listed, both in the constructor and after each refill.
     */
    private final Bookmark movingBookmark;

    /**
     * Shown instead of rows when the current level has no entries, for example after tapping a
     * bookmark that has no children.
     */
    protected RelativeLayout emptyLayout;

    // Header
    private RelativeLayout headerLayout;
    private TextView titleView;

    /**
     * Receives the chosen destination, which is null if the user confirms at the root; returning
     * true closes the dialog, and returning false leaves it open on the same level.
     */
    public interface BookmarkMoveListener {
        boolean moveBookmarkSelected(Bookmark bookmark);
    }

    private final BookmarkMoveListener moveListener;

    private OutlineDialogFragment.Theme theme;

    // Constructor
    public OutlineMoveDialogFragment(int maxDepth, ArrayList bookmarks, PDFViewCtrl pdfViewCtrl, BookmarkMoveListener moveListener,
        Bookmark movingBookmark) {
        // The caller's list is stored by reference, not copied, so the removal below and every
        // later navigation also change the caller's list.
        this.bookmarks = bookmarks;
        this.depth = maxDepth;
        this.pdfViewCtrl = pdfViewCtrl;
        this.moveListener = moveListener;
        this.movingBookmark = movingBookmark;

        // remove moving bookmark
        bookmarks.remove(movingBookmark);
    }

    /**
     * Goes up one level. Example: while viewing the children of B, a child of top-level A (B has
     * indent 1), A becomes current, A's children are listed and the header shows A's title. While
     * viewing the children of A (indent 0), the root level is listed and the header is hidden.
     */
    private void navigateToParent() {
        // With no viewer or no document loaded there is nothing to read, so the list and header
        // stay as they are.
        if (pdfViewCtrl == null || pdfViewCtrl.getDoc() == null){
            return;
        }
        try {
            pdfViewCtrl.docLockRead(new PDFViewCtrl.LockRunnable() {
                @Override
                public void run() throws Exception {
                    ArrayList<Bookmark> outlineList;
                    // A null or top-level current bookmark has no parent level to show, so those
                    // cases fall through to the root.
                    if (currentBookmark != null && currentBookmark.getIndent() > 0) {
                        currentBookmark = currentBookmark.getParent();

                        outlineList = BookmarkManager.getBookmarkList(pdfViewCtrl.getDoc(), currentBookmark.getFirstChild());
                        titleView.setText(currentBookmark.getTitle());
                        // The parent's children are still a nested level, so the header keeps
                        // offering Back to the level above.
                        headerLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        // Back to root
                        outlineList = BookmarkManager.getBookmarkList(pdfViewCtrl.getDoc(), null);
                        currentBookmark = null;
                        headerLayout.setVisibility(View.GONE);
                    }
                    // The moving bookmark is dropped from the new level before it is copied in,
                    // and the empty view is updated before the adapter rebinds.
                    bookmarks.clear();
                    outlineList.remove(movingBookmark);
                    bookmarks.addAll(outlineList);
                    updateEmptyView();
                    adapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            // A failed read leaves the list unchanged but forgets the current level, so a Move
            // confirmed next targets the root.
            currentBookmark = null;
        }
    }

    /**
     * Must run after each refill of `bookmarks`, because nothing else switches the empty message
     * on or off.
     */
    private void updateEmptyView() {
        if (bookmarks.isEmpty()) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the dialog view, the adapter over the shared list and the Move and Cancel buttons.
     * Wiring that needs the dialog's real buttons or the current level is delayed until the dialog
     * is shown.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The theme is read here, before any row holder is created, because BookmarkListAdapter's
        // holders read their colors from it.
        theme = OutlineDialogFragment.Theme.fromContext(requireContext());
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.m(R.string.edit_pdf_outline_move_to_entry);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The view is inflated without attaching it (false), so the dialog builder can take it as
        // its content.
        View dialogView = inflater.inflate(R.layout.dialog_edit_outline_move, (ViewGroup) getView(), false);

        emptyLayout = dialogView.findViewById(R.id.empty_list_message_layout);
        TextView emptyBodyTv = dialogView.findViewById(R.id.empty_list_body);
        emptyBodyTv.setTextColor(theme.textColor);
        TextView emptySecondarryText = dialogView.findViewById(R.id.empty_list_secondary_text);
        emptySecondarryText.setTextColor(theme.secondaryTextColor);

        RecyclerView recyclerView = dialogView.findViewById(R.id.edit_outline_move_recyclerview);
        // The adapter receives the same list object, so the in-place refills made by either class
        // are what it renders.
        adapter = new BookmarkListAdapter(bookmarks);

        // Header
        headerLayout = dialogView.findViewById(R.id.edit_outline_move_navigation);
        titleView = headerLayout.findViewById(R.id.edit_outline_move_navigation_title);
        ImageView navigationBack = headerLayout.findViewById(R.id.edit_outline_move_navigation_back);
        // The dialog opens at the root level, which has no parent to go back to, so the header
        // starts hidden.
        headerLayout.setVisibility(View.GONE);
        headerLayout.setBackgroundColor(theme.headerBackgroundColor);
        titleView.setTextColor(theme.headerTextColor);
        navigationBack.setColorFilter(theme.headerTextColor, PorterDuff.Mode.SRC_IN);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        builder.o(dialogView);
        // The button's click is set once the dialog shows, since a builder button always closes
        // the dialog.
        builder.k(getString(R.string.action_move), null);
        builder.h(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final Dialog dialog = builder.a();

        // Runs once the dialog is visible. If a nested bookmark is already current, its title is
        // shown with the header; a top-level current bookmark is reset to null, and a read failure
        // also falls back to null.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                try {
                    if (currentBookmark != null) {
                        if (currentBookmark.getIndent() > 0) {
                            pdfViewCtrl.docLockRead(new PDFViewCtrl.LockRunnable() {
                                @Override
                                public void run() throws Exception {
                                    // The bookmark title is read from the document, so this
                                    // happens under the read lock.
                                    titleView.setText(currentBookmark.getTitle());
                                }
                            });
                            headerLayout.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentBookmark = null;
                        }
                    }
                } catch (Exception e) {
                    currentBookmark = null;
                }

                // Set on click listener on header
                headerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        navigateToParent();
                    }
                });

                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is cancelled only on a true result, so the listener can
                        // refuse a destination and keep the user browsing.
                        if (moveListener.moveBookmarkSelected(currentBookmark)) {
                            dialog.cancel();
                        }
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Renders the shared list as tappable rows; a tap on a row's icon or title drills into that
     * bookmark.
     */
    private class BookmarkListAdapter extends RecyclerView.Adapter {

        /**
         * The same list instance as the fragment's field, not a copy.
         */
        private final ArrayList bookmarks;

        BookmarkListAdapter(ArrayList bookmarks) {
            this.bookmarks = bookmarks;
        }

        /**
         * Builds a listener for the row at `position`. A tap makes that bookmark current and
         * replaces the list with its children, or with an empty list when it has none, so the
         * empty message appears. A bookmark with no children can still be confirmed as the
         * destination.
         */
        private View.OnClickListener createClickListener(final int position) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position was fixed when the row was bound; notifyDataSetChanged below
                    // rebinds every row, so each listener matches the refilled list.
                    currentBookmark = (Bookmark) bookmarks.get(position);
                    if (currentBookmark == null) {
                        return;
                    }
                    // Without a loaded document the tapped bookmark still becomes current, but the
                    // list and header stay unchanged.
                    if (pdfViewCtrl != null && pdfViewCtrl.getDoc() != null) {
                        try {
                            pdfViewCtrl.docLockRead(new PDFViewCtrl.LockRunnable() {
                                @Override
                                public void run() throws Exception {
                                    ArrayList childList = new ArrayList();
                                    // Bookmarks without children keep the empty list created
                                    // above.
                                    if (currentBookmark.hasChildren()) {
                                        childList = BookmarkManager.getBookmarkList(pdfViewCtrl.getDoc(), currentBookmark.getFirstChild());
                                    }
                                    bookmarks.clear();
                                    childList.remove(movingBookmark);
                                    bookmarks.addAll(childList);
                                    updateEmptyView();
                                    notifyDataSetChanged();
                                    headerLayout.setVisibility(View.VISIBLE);
                                    titleView.setText(currentBookmark.getTitle());
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                }
            };
        }

        /**
         * A null list is reported as zero rows rather than failing.
         */
        @Override
        public int getItemCount() {
            if (bookmarks != null) {
                return bookmarks.size();
            } else {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final OutlineMoveDialogFragment.BookmarkListAdapter.BookmarkViewHolder bookmarkViewHolder = (OutlineMoveDialogFragment.BookmarkListAdapter.BookmarkViewHolder) holder;
            // Only the icon and the title get click listeners; a fresh listener is created on each
            // bind so that it carries the current position.
            bookmarkViewHolder.iconView.setOnClickListener(createClickListener(position));
            bookmarkViewHolder.titleView.setOnClickListener(createClickListener(position));

            final Bookmark b = (Bookmark) bookmarks.get(position);
            try {
                // The title is read under the read lock; if the read throws, the icon's visibility
                // is not set on this bind either.
                pdfViewCtrl.docLockRead(new PDFViewCtrl.LockRunnable() {
                    @Override
                    public void run() throws Exception {
                        bookmarkViewHolder.titleView.setText(b.getTitle());
                    }
                });

                // Arrow is always visible
                bookmarkViewHolder.iconView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        }

        @Override
        public OutlineMoveDialogFragment.BookmarkListAdapter.BookmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are inflated with the fragment's context, not the parent's.
            Context context = getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.controls_fragment_outline_listview_item, parent, false);
            return new OutlineMoveDialogFragment.BookmarkListAdapter.BookmarkViewHolder(view);
        }

        private class BookmarkViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            ImageView iconView;

            BookmarkViewHolder(View view) {
                super(view);

                titleView = (TextView) view.findViewById(R.id.control_outline_listview_item_textview);
                iconView = (ImageView) view.findViewById(R.id.control_outline_listview_item_imageview);

                // The `theme` set in onCreateDialog supplies the text and icon tint of every row.
                titleView.setTextColor(theme.textColor);
                iconView.setColorFilter(theme.iconColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
