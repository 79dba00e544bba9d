/*
 * Backs a table-of-contents list: it renders each BookEntry as a row showing its name, in bold
 * when the entry is active. Items are read by position from the list passed in, which it does not
 * copy.
 */
package com.pelvilio.pdfview.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvilio.pdfview.IdRes;
import com.pelvilio.pdfview.LayoutRes;
import com.pelvilio.pdfview.structs.BookEntry;

import java.util.List;

public class TocAdapter extends BaseAdapter {

	private final Activity activity;
	/**
	 * Raw list; getView casts each element to BookEntry, so it must hold only BookEntry objects.
	 */
	private final List items;

	public TocAdapter(Activity activity, List items) {
		super();
		this.activity = activity;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convert, ViewGroup parent) {
		View row;

		// A new row is inflated on every call; the convert view is not reused.
		row = activity.getLayoutInflater().inflate(LayoutRes.tocItem, null,true);

		BookEntry content = (BookEntry) items.get(position);

		TextView title = (TextView) row.findViewById(IdRes.tocTitle);
		title.setText(content.name);
		// Inactive rows keep the layout's default typeface.
		if (content.active) {
			title.setTypeface(null, Typeface.BOLD);			
		}
				

		return row;
	}
}
