/*
 * Shows a PDF outline as a tree of bookmark rows on top of TreeAdapter. Children are loaded
 * lazily: a bookmark with children first gets a single placeholder child, which
 * loadPlaceholderChildren recognizes by its "PLACEHOLDER" tag and replaces with real nodes read
 * under the viewer's read lock. Bookmarks stored as open are loaded and expanded at once unless
 * the cache is bypassed. Binding sets each row's indent from its depth, lets the binder whose view
 * type matches fill the row, and then applies selection mode, theme and font style. A drag drop is
 * written into the outline with insertBefore or insertAfter before the moved rows are animated.
 */
package com.soldebex.recyclertreeview;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Bookmark;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.controls.OutlineDialogFragment;
import com.soldebex.pdf.utils.BookmarkManager;

import java.util.ArrayList;
import java.util.List;

public class OutlineTreeAdapter extends TreeAdapter {

    /**
     * Despite its name, this switches selection mode: when true, rows show their checkbox and hide
     * the expand arrow. expandAll and collapseAll set it and rebind every row, while the expansion
     * of tree nodes stays as it is.
     */
    private boolean allExpanded = false;

    // Listener for clicks
    private NodeListener listener;

    // Apply theme to views
    private OutlineDialogFragment.Theme theme;

    /**
     * onClick receives taps on any row. onToggle is called during a partial bind whose first
     * payload carries an "IS_EXPAND" key.
     */
    public interface NodeListener {
        boolean onClick(TreeNode node, RecyclerView.ViewHolder holder);

        void onToggle(boolean expand, RecyclerView.ViewHolder holder);
    }

    public OutlineTreeAdapter(List binders, List nodes, PDFViewCtrl viewCtrl, float density) {
        super(binders, nodes, viewCtrl, density);
    }

    /**
     * Gives a node one child built from a null bookmark, so the node counts as a parent without
     * reading its real children yet.
     */
    public static void addPlaceholderChild(TreeNode parent) {
        BookmarkNode childNode = new BookmarkNode(null);
        parent.addChild(new TreeNode(childNode));
    }

    /**
     * Reads the direct children of `parent` and wraps each one in a TreeNode. Example: A is open
     * with two children and B is closed with children. With byPassCache false, A comes back
     * expanded with two child nodes and B gets a placeholder; with true, both get placeholders. A
     * null viewer or a failed lock returns an empty list, and an error while reading returns the
     * nodes built so far.
     */
    public static List loadChildNodes(final PDFViewCtrl pdfViewCtrl, Bookmark parent, boolean byPassCache) {
        List childNodes = new ArrayList();
        if (pdfViewCtrl != null) {
            try {
                // The lock is taken outside the try below, so the finally block only unlocks a
                // lock that was actually acquired.
                pdfViewCtrl.docLockRead();
            } catch (Exception e) {
                return childNodes;
            }
            try {
                ArrayList<Bookmark> childList = BookmarkManager.getBookmarkList(pdfViewCtrl.getDoc(), parent.getFirstChild());
                for (Bookmark b : childList) {
                    BookmarkNode bn = new BookmarkNode(pdfViewCtrl.getDoc(), b);
                    TreeNode parentNode = new TreeNode(bn);

                    // Add placeholder children if they exist
                    if (b.hasChildren()) {

                        // If it's a parent with children and expanded, load those children
                        if (b.isOpen() && !byPassCache) {
                            // The recursion repeats the open-or-placeholder choice at every depth,
                            // so an open branch inside a closed one is still not loaded.
                            parentNode.setChildren(loadChildNodes(pdfViewCtrl, b, byPassCache));
                            parentNode.expand();
                        }
                        else {
                            addPlaceholderChild(parentNode);
                        }
                    }

                    childNodes.add(parentNode);
                }
            } catch (Exception e) {
                return childNodes;
            } finally {
                pdfViewCtrl.docUnlockRead();
            }

        }
        return childNodes;
    }

    /**
     * Check to see if a node is parent with a placeholder child; if so, load the child list.
     */
    public static void loadPlaceholderChildren(PDFViewCtrl pdfViewCtrl, TreeNode n, boolean isParentNode) {
        // If it's a parent with a placeholder child, load the real child list
        List children = n.getChildren();
        // Only the first child is checked, because a placeholder is always added as the sole
        // child. Nodes with no children, or with children already loaded, are left as they are.
        if (children.size() > 0) {
            if (((BookmarkNode)((TreeNode) children.get(0)).getContent()).getTag().equals("PLACEHOLDER")) {
                n.setChildren(loadChildNodes(pdfViewCtrl,
                    ((BookmarkNode)n.getContent()).getBookmark(), isParentNode));
            }
        }
    }

    /**
     * Maps 0, 1, 2 and 3 to normal, italic, bold and bold-italic on the view's current font
     * family; any other value leaves the typeface unchanged. `style` must not be null, because
     * switching on a null Integer throws.
     */
    private void applyTypefaceStyle(TextView textView, Integer style) {
        switch (style) {
            case 0:
                textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.NORMAL));
                break;
            case 1:
                textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.ITALIC));
                break;
            case 2:
                textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.BOLD));
                break;
            case 3:
                textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.BOLD_ITALIC));
                break;
        }
    }

    /**
     * Detaches `child` from `parent`. When that leaves the parent with no children, the parent is
     * collapsed and its content marked as not expanded, so its row stops showing as expandable.
     * The parent row is then rebound, and the child's parent link is cleared last.
     */
    @Override
    protected void removeChildNode(TreeNode child, TreeNode parent) {
        parent.getChildren().remove(child);

        int parentPosition = positionOf(parent);

        // Check to see if parent has any children left
        if (parent.getChildren() == null || parent.getChildren().isEmpty()) {
            parent.collapse();
            ((BookmarkNode)parent.getContent()).setExpanded(false).notifyChanged();
        }

        notifyItemChanged(parentPosition);

        child.setParent(null);
    }

    /**
     * Offsets a bookmark row's indent view by its depth times 16dp. Example: density 2 gives px =
     * 16 × 2 + 0.5 = 32.5, and depth 3 gives (int) 97.5 = 97 px of left margin. The other margins
     * are a fixed 3 px, and holders of other types are left as they are.
     */
    @Override
    protected void applyIndent(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof BookmarkNodeBinder.BookmarkNodeHolder) {
            final float scale = density;
            float dp16 = 16; // 16 dp
            float px = dp16 * scale + 0.5f;

            View indentView  = ((BookmarkNodeBinder.BookmarkNodeHolder) holder).getIndentView();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) indentView.getLayoutParams();
            lp.setMargins((int)(((TreeNode)nodes.get(position)).getDepth() * px), 3, 3, 3);
            indentView.setLayoutParams(lp);
        }
    }

    // Ensure children of the given node are loaded
    @Override
    public void loadChildren(PDFViewCtrl pdfViewCtrl, TreeNode n, boolean byPassCache) {
        // byPassCache becomes loadPlaceholderChildren's isParentNode, which decides whether open
        // descendants are loaded eagerly.
        loadPlaceholderChildren(pdfViewCtrl, n, byPassCache);
    }

    public void collapseAll() {
        allExpanded = false;
        notifyDataSetChanged();
    }

    public void expandAll() {
        allExpanded = true;
        notifyDataSetChanged();
    }

    /**
     * Matches by equals against each node's bookmark in the adapter's node list; `b` must not be
     * null. Returns null when no node in the list holds the bookmark.
     */
    public TreeNode findNode(Bookmark b) {
        for (TreeNode node : (ArrayList<TreeNode>)nodes) {
            if (b.equals(((BookmarkNode)node.getContent()).getBookmark())) {
                return node;
            }
        }
        return null;
    }

    public boolean isAllExpanded() {
        return allExpanded;
    }

    // Attach listener for clicks
    public void setListener(NodeListener listener) {
        this.listener = listener;
    }

    public void setTheme(OutlineDialogFragment.Theme theme) {
        this.theme = theme;
    }

    /**
     * Each content's view type is what onBindViewHolder compares with each binder's getViewType to
     * pick the binder for a row.
     */
    @Override
    public int getItemViewType(int position) {
        return ((TreeNode)nodes.get(position)).getContent().getViewType();
    }

    /**
     * Handles partial rebinds: the first payload is read as a Bundle, an "IS_EXPAND" entry is
     * passed to the listener, and other keys are ignored. The full bind in the superclass then
     * still runs.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        boolean isExpand = false;
        if (!payloads.isEmpty()) {
            Bundle bundle = (Bundle) payloads.get(0);
            for (String key : bundle.keySet()) {
                switch (key) {
                    case "IS_EXPAND":
                        isExpand = bundle.getBoolean(key);
                        if (listener != null) {
                            listener.onToggle(isExpand, holder);
                        }
                        break;
                }
            }
        }
        super.onBindViewHolder(holder, position, payloads);
    }

    /**
     * Commits a finished drag. When the target is a child position, the pending node goes before
     * the next row, or before the target row itself when it is last; example: with 5 rows and
     * target 4, nextPos 5 is out of range, so it goes before row 4. Otherwise it goes after the
     * row above the target. A pending insert then expands the target node and inserts its
     * flattened children, and finally the rows animate from the original position.
     */
    @Override
    public void onNodeDropped(RecyclerView.ViewHolder holder, int fromPosition, int toPosition) {
        // Insert node at target position
        final int targetPos = this.findNodePosition(toPosition);
        // With no pending node the outline is not changed, but the expansion and animation below
        // still run.
        if (pendingNode != null) {
            final TreeNodeContent currentContent = pendingNode.getContent();
            if (isChildPosition(targetPos) && nodes.size() > targetPos) {
                // add node before the next node (or the target node if it is the last one)
                // else add node after previous node
                int nextPos = targetPos + 1;
                if (nextPos >= nodes.size()) {
                    nextPos = targetPos;
                }
                final BookmarkNode nextContent = (BookmarkNode) ((TreeNode) nodes.get(nextPos)).getContent();
                ((BookmarkNode) currentContent).insertBefore(nextContent);
            } else {
                final BookmarkNode previousContent = (BookmarkNode) ((TreeNode) nodes.get(targetPos - 1)).getContent();
                ((BookmarkNode) currentContent).insertAfter(previousContent);
            }
        }

        // Expand node
        if (pendingInsert) {
            final TreeNode parentNode = (TreeNode) nodes.get(targetPos);
            parentNode.expand();
            final int parentPos = this.indexOf(parentNode);
            final int size = flattenChildren(parentNode, parentPos);

            // Show node changes
            notifyItemRangeInserted(parentPos, size);
        }
        // Cleared on every drop, so an expansion requested for one drag cannot carry over to the
        // next.
        pendingInsert = false;

        // Animate positions
        final int originalPos = pendingPosition;
        if (targetPos > originalPos) {
            animateMoveForward(targetPos, originalPos);
        } else {
            animateMoveBackward(targetPos, originalPos);
        }
        // Reset so the next drag records its own start position.
        pendingPosition = -1;
    }

    /**
     * Binds in a fixed order: indent first, then the click listener, the type-specific binder,
     * then selection mode, theme and style, so the later steps override anything the binder set on
     * the same views.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Apply indentation to preserve hierarchy
        applyIndent(holder, position);

        // Set listener on the view
        final TreeNode node = (TreeNode) this.nodes.get(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position was captured at bind time; the bounds check keeps a stale listener
                // from reporting a row that no longer exists.
                if (position < nodes.size() && position >= 0
                        && listener != null) {
                    listener.onClick(node, holder);
                }
            }
        });

        // Generic binding
        for (NodeBinder binder : (List<NodeBinder>) this.binders) {
            // Every binder whose view type matches is applied, and a PDF read error in one binder
            // is only logged, so the row still gets the steps below.
            if (binder.getViewType() == ((TreeNode)this.nodes.get(position)).getContent().getViewType()) {
                try {
                    binder.bindViewHolder(holder, position, (TreeNode) this.nodes.get(position));
                } catch (PDFNetException e) {
                    e.printStackTrace();
                }
            }
        }

        // Set properties specific to the holder
        if (holder instanceof BookmarkNodeBinder.BookmarkNodeHolder) {
            final TreeNode n = (TreeNode) this.nodes.get(position);

            BookmarkNodeBinder.BookmarkNodeHolder h = (BookmarkNodeBinder.BookmarkNodeHolder)holder;
            // Selection mode shows the checkbox with the node's selected state and hides the
            // arrow; the lock is visible only while `mode` is 0.
            if (allExpanded) {
                h.getCheckBox().setVisibility(View.VISIBLE);
                // If we have selected an item, show all the selectable views
                h.getLockView().setVisibility(mode != 0 ? View.INVISIBLE : View.VISIBLE);
                h.getArrowView().setVisibility(View.GONE);
                h.getCheckBox().setChecked(((BookmarkNode)n.getContent()).selected);
            }
            else {
                // Show nodes normally - no selection enabled
                h.getCheckBox().setVisibility(View.GONE);
                h.getLockView().setVisibility(View.INVISIBLE);
                h.getArrowView().setVisibility(View.VISIBLE);
            }

            if (hideIndent) {
                h.getIndentView().setVisibility(View.INVISIBLE);
            }

            // Apply theme
            if (theme != null) {
                h.getLockView().setColorFilter(theme.secondaryTextColor);
                h.getIndentView().setColorFilter(theme.iconColor);
                h.getNameView().setTextColor(theme.textColor);
                // Selected rows get a separate background color, so selection shows even when the
                // checkbox is hidden.
                final int bgColor = ((BookmarkNode) n.getContent()).selected ? theme.selectedBackgroundColor : theme.backgroundColor;
                holder.itemView.setBackgroundColor(bgColor);
            }

            applyTypefaceStyle(h.getNameView(), ((BookmarkNode) n.getContent()).getStyle());
        }
    }
}
