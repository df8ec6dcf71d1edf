/*
 * Adapts SortableContactItem rows for a ListView; each row's view is built by its item, and view
 * types come from a two-value enum.
 */
package com.solladex.callblocker;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

class SortableContactAdapter extends ArrayAdapter<SortableContactItem> {

    private final Context context;
    private final int layoutId;

    /** The type of views that the ListView will have */
    public enum ViewType {
        LIST_ITEM, HEADER_ITEM
    }

    public SortableContactAdapter(Context context, ArrayList<SortableContactItem> rowsArray) {
        super(context, R.layout.row_contact_list, rowsArray);
        layoutId = R.layout.row_contact_list;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Items all report type 0, which stays below the count of 2 returned by getViewTypeCount,
        // as ListView requires.
        return getItem(position).getItemViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Requires an Activity context for this cast; convertView is not reused, so the item
        // inflates a new row each time.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        SortableContactItem rowData = getItem(position);
        return rowData.inflateRow(inflater, parent, layoutId);
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }
}
