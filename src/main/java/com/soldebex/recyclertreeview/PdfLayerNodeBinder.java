/*
 * Fills PDF layer rows in a tree list. The expand arrow is rotated to 180° for an expanded node
 * and 90° for a collapsed one, and is hidden for leaves. Arrow and checkbox taps are forwarded to
 * the listener supplied at construction, which must not be null because it is called without a
 * check. The checkbox shows the layer's checked state whenever the layer reports one.
 */
package com.soldebex.recyclertreeview;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldebex.pdf.tools.R;

public class PdfLayerNodeBinder extends NodeBinder {

    private final NodeActionListener listener;

    /**
     * onNodeCheckBoxSelected receives checkbox taps; onExpandNode receives arrow taps with the
     * position the row was bound at.
     */
    public interface NodeActionListener {
        void onNodeCheckBoxSelected(TreeNode node, RecyclerView.ViewHolder holder);
        void onExpandNode(TreeNode node, int position);
    }

    public PdfLayerNodeBinder(NodeActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getViewType() {
        return R.layout.pdf_layer_tree_view_list_item;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position, TreeNode node) {
        bindNode((LayerNodeViewHolder)holder, position, node);
    }

    /**
     * Re-registers the click listeners on every bind, so recycled holders always act on the node
     * they currently show.
     */
    public void bindNode(final LayerNodeViewHolder holder, int position, final TreeNode node) {
        final PdfLayerNode content = (PdfLayerNode)node.getContent();
        int startDegree    = node.isExpanded() ? 180 : 90;

        holder.getArrowView().setRotation(startDegree);
        holder.getNameView().setText(content.getLayerName());

        if (node.isLeaf()) {
            // INVISIBLE rather than GONE keeps the arrow's space, so leaf names stay aligned with
            // their siblings.
            holder.getArrowView().setVisibility(View.INVISIBLE);
        } else {
            holder.getArrowView().setVisibility(View.VISIBLE);

            holder.getArrowView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onExpandNode(node, position);
                    // The rotation is read after the listener returns, so the arrow reflects
                    // whatever expanded state the node has then.
                    int endDegree = node.isExpanded() ? 180 : 90;
                    holder.getArrowView().setRotation(endDegree);
                }
            });
        }

        holder.getCheckBox().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNodeCheckBoxSelected(node, holder);
            }
        });

        // Check box checked or not
        if (content.getLayer() != null && content.getLayer().isChecked() != null) {
            // isChecked is unboxed only after the null check; when the layer reports no state,
            // setChecked is not called on this bind.
            holder.getCheckBox().setChecked(content.getLayer().isChecked());
        }
    }

    @Override
    public LayerNodeViewHolder createViewHolder(View root) {
        return new LayerNodeViewHolder(root);
    }

    /**
     * Looks up the checkbox, arrow, lock, name and divider views once per inflated row, so binds
     * reuse them.
     */
    public static class LayerNodeViewHolder extends NodeViewHolder {

        private final CheckBox checkBox;
        private final ImageView arrowView;
        private final ImageView lockView;
        private final TextView nameView;
        private final View dividerView;

        public LayerNodeViewHolder(View itemView) {
            super(itemView);
            arrowView = (ImageView)itemView.findViewById(R.id.tree_view_arrow);
            lockView = (ImageView)itemView.findViewById(R.id.tree_view_lock);
            nameView = (TextView)itemView.findViewById(R.id.tree_view_name);
            checkBox = (CheckBox)itemView.findViewById(R.id.tree_view_selected);
            dividerView = itemView.findViewById(R.id.pdf_layer_divider);
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public ImageView getArrowView() {
            return arrowView;
        }

        public ImageView getLockView() {
            return lockView;
        }

        public View getDividerView() {return  dividerView;}

        public TextView getNameView() {
            return nameView;
        }
    }
}
