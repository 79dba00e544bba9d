/*
 * Holds one PDF layer for a tree row, caching the layer's name; a null layer produces a
 * placeholder row named "PLACEHOLDER". New nodes start enabled.
 */
package com.soldebex.recyclertreeview;

import com.soldebex.pdf.dialog.pdflayer.PdfLayer;
import com.soldebex.pdf.tools.R;

public class PdfLayerNode implements TreeNodeContent{

    private PdfLayer layer;

    private String layerName;
    public boolean checked;
    public boolean enabled;

    public PdfLayerNode(PdfLayer node) {
        this.layer = node;
        if (node == null) {
            this.layerName = "PLACEHOLDER";
        } else {
            this.layerName = node.getName();
        }
        this.enabled = true;
    }

    @Override
    public int getViewType() {
        return R.layout.pdf_layer_tree_view_list_item;
    }

    public PdfLayer getLayer() {
        return layer;
    }

    public String getLayerName() {
        return layerName;
    }
}
