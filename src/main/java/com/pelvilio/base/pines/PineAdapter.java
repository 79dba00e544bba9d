/*
 * Feeds PinItem rows to an Android list, showing either every item or a filtered subset. allItems
 * is kept as given and applyFilter rebuilds visibleItems from it. getCount, getItem and getView
 * all read visibleItems.
 */
package com.pelvilio.base.pines;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvilio.base.IdRes;
import com.pelvilio.base.LayoutIds;

import java.util.ArrayList;
import java.util.List;

public class PineAdapter extends BaseAdapter {

    public static abstract class PineFilter
    {
        public abstract boolean accept(PinItem item);
    }

    private final Activity activity;
    private final List allItems;
    private List visibleItems;   // can be filtered or equal to allItems

    public PineAdapter(Activity activity, List items) {
        this.activity = activity;
        allItems = items;
        // Until applyFilter runs, visibleItems is the same list object as allItems.
        visibleItems = items;
    }

    /**
     * Each call starts again from allItems, so filters do not stack. The view is not told to
     * refresh here, so a caller uses notifyDataSetChanged.
     */
    public void applyFilter(PineFilter filter)
    {
        visibleItems = new ArrayList();
        for (Object obj: allItems)
        {
            PinItem item = (PinItem)obj;
            if (filter.accept(item))
                visibleItems.add(item);
        }
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Object getItem(int i) {
        return visibleItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position in visibleItems, so it changes after filtering.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call, and the view passed in is not reused.
        View rowView = activity.getLayoutInflater().inflate(LayoutIds.pinRow, null, true);
        PinItem item = (PinItem) visibleItems.get(i);
        TextView txtTitle = rowView.findViewById(IdRes.pinTitle);
        txtTitle.setText(item.title);

        TextView txtDesc = rowView.findViewById(IdRes.pinDescription);
        // An empty description hides its TextView instead of leaving a blank line.
        if (item.description.isEmpty())
            txtDesc.setVisibility(View.GONE);
        else
            txtDesc.setText(item.description);

        ImageView imageView = rowView.findViewById(IdRes.pinIcon);
        // Without a basePath, iconResource is used directly as the drawable resource id.
        if (item.getBasePath() != null) {
            // If it has a basepath, build the image from it
            imageView.setImageBitmap(item.loadBitmap());
        } else {
            // Otherwise use the icon resource
            imageView.setImageResource(item.iconResource);
        }

        return rowView;
    }
}
