package com.solladex.callblocker.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.solladex.callblocker.R;
import com.solladex.callblocker.model.IconTextRow;

import java.util.ArrayList;

/**
 * Array adapter whose rows build their own views from the dialog_add_item layout.
 */
public class ItemAdapter extends ArrayAdapter<IconTextRow> {

	private final Context context;
	private final int layoutResId;

	/**
	 * Type of row items
	 */
	public enum ItemType {
		LIST_ITEM, HEADER_ITEM
	}

	/**
	 * Class constructor
	 *
	 * @param context : context
	 * @param values  : list of icontextview items
	 */
	public ItemAdapter(Context context, ArrayList<IconTextRow> values) {
		super(context, R.layout.dialog_add_item, values);
		this.context = context;
		this.layoutResId = R.layout.dialog_add_item;
	}

	/**
	 * Set item view contents
	 *
	 * @param position    : layout position
	 * @param convertView : view
	 * @param parent      : viewgroup
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The context must be an Activity. Any other Context fails this cast with a
		// ClassCastException.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		IconTextRow row = getItem(position);
		return row.getView(inflater, convertView, parent, layoutResId);
	}

	/**
	 * Get view type count
	 *
	 * @return view type count
	 */
	@Override
	public int getViewTypeCount() {
		// Reports one view type per ItemType constant, which is two.
		return ItemType.values().length;
	}
}
