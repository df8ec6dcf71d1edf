package com.solladex.callblocker.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import com.solladex.callblocker.database.BlockDatabase;
import com.solladex.callblocker.model.CallItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for the list adapters. It keeps the row selection by position and provides the background
 * save used by replaceAll.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	/**
	 * Holds only selected positions. toggleSelection deletes an entry instead of storing false, so
	 * the size is the selected count.
	 */
	private final SparseBooleanArray selected;

	/**
	 * Database save class
	 */
	class SaveTask extends AsyncTask<ArrayList<CallItem>, Void, Void> {
		private final Context context;
		private final int listType;

		/**
		 * Constructor
		 */
		SaveTask(int listType, Context context) {
			this.listType = listType;
			this.context = context;
		}

		/**
		 * Background task to save list of contacts to database
		 *
		 * @param params: database list
		 * @return null
		 */
		@SafeVarargs
		@Override
		protected final Void doInBackground(ArrayList<CallItem>... params) {
			BlockDatabase database = BlockDatabase.getInstance(context);
			database.deleteTable(listType); // erase table first
			database.insertItems(listType, params[0]);
			return null;
		}
	}

	/**
	 * Class constructor
	 */
	SelectableAdapter() {
		selected = new SparseBooleanArray();
	}

	/**
	 * Add call item into list
	 *
	 * @param item : call item to add
	 */
	public abstract void add(CallItem item);

	/**
	 * Replace all list content with new items
	 *
	 * @param items: new list of contacts
	 */
	public abstract void replaceAll(ArrayList<CallItem> items);

	/**
	 * Remove multiple items at position
	 *
	 * @param positions: remove items at positions (position can be out of order)
	 */
	public abstract void removeItems(List<Integer> positions);

	/**
	 * Get call items
	 *
	 * @return call items
	 */
	public abstract List<CallItem> getItems();

	/**
	 * Clear all item selections
	 */
	public void clearSelection() {
		// The positions are copied before clearing, so each formerly selected row can still be
		// refreshed.
		List<Integer> selection = getSelectedPositions();
		selected.clear();
		for (Integer i : selection) {
			notifyItemChanged(i);
		}
	}

	/**
	 * Get call item
	 *
	 * @param p : position of item to get
	 */
	public abstract CallItem getItem(int p);

	/**
	 * Get number of items selected
	 */
	public int getSelectedCount() {
		return selected.size();
	}

	/**
	 * Remove item at position
	 *
	 * @param p : position of item to remove
	 */
	public abstract void removeAt(int p);

	/**
	 * Returns the list of currently selected items positions
	 */
	public List<Integer> getSelectedPositions() {
		// Keys come back in ascending order, so the returned positions are sorted from low to
		// high.
		List<Integer> items = new ArrayList<>(selected.size());
		for (int i = 0; i < selected.size(); ++i) {
			items.add(selected.keyAt(i));
		}
		return items;
	}

	/**
	 * Check if the position is selected
	 *
	 * @param position positions to check
	 * @return true if selected
	 */
	boolean isSelected(int position) {
		return getSelectedPositions().contains(position);
	}

	/**
	 * Toggle the selection status of the item at a given position
	 *
	 * @param position Position of the item to toggle the selection status for
	 */
	public void toggleSelection(int position) {
		// An absent position reads as false, so the first toggle selects it.
		if (selected.get(position, false)) {
			selected.delete(position);
		} else {
			selected.put(position, true);
		}
		notifyItemChanged(position);
	}
}
