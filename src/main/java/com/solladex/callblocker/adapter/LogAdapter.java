package com.solladex.callblocker.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solladex.callblocker.R;
import com.solladex.callblocker.database.BlockDatabase;
import com.solladex.callblocker.model.CallItem;
import com.solladex.callblocker.dialogs.DialogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter over the call log entries. Every database call here uses list type 2, and list changes
 * are written to the database as they happen.
 */
public class LogAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {

	private Context context;
	private final LogViewHolder.LogListener listener;
	private List<CallItem> numbers;

	public static class LogViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		private final TextView nameView, numberView, methodView, timeView, dateView;
		private final ImageView imageView;
		private final LogListener listener;
		private final View overlayView;

		/**
		 * Class constructor
		 *
		 * @param listener : log listener
		 */
		LogViewHolder(final View itemView, final LogListener listener) {
			super(itemView);
			nameView = (TextView) itemView.findViewById(R.id.contact_name);
			numberView = (TextView) itemView.findViewById(R.id.contact_number);
			methodView = (TextView) itemView.findViewById(R.id.block_method);
			timeView = (TextView) itemView.findViewById(R.id.time);
			dateView = (TextView) itemView.findViewById(R.id.date);
			imageView = (ImageView) itemView.findViewById(R.id.contact_image);
			// Tapping the photo is routed to the long-click handler, so it acts like a long press
			// on the row.
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLongClick(itemView);
				}
			});
			overlayView = itemView.findViewById(R.id.selected_overlay);
			this.listener = listener;
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		/**
		 * OnClick
		 *
		 * @param v : view clicked
		 */
		@Override
		public void onClick(View v) {
			// With no listener the click is ignored.
			if (listener != null) listener.onItemClick(getAdapterPosition());
		}

		/**
		 * OnLongClick
		 *
		 * @param v : view long clicked
		 */
		@Override
		public boolean onLongClick(View v) {
			// Returns false when there is no listener, so the long press is not consumed.
			return listener != null && listener.onItemLongClick(getAdapterPosition());
		}

		public interface LogListener {
			void onItemClick(int p);

			boolean onItemLongClick(int p);
		}

	}

	/**
	 * Class constructor
	 *
	 * @param numbers  : list of log contacts
	 * @param listener : log listener
	 */
	public LogAdapter(List<CallItem> numbers, LogViewHolder.LogListener listener) {
		this.numbers = numbers;
		this.listener = listener;
	}

	/**
	 * Remove items at position with start index
	 *
	 * @param pos   : starting item index to remove
	 * @param count : number of items to remove from the index onwards
	 */
	private void removeRange(int pos, int count) {
		// Deletes one database row per item, matched by the item's time. Each pass reads the item
		// at pos before removing it from the list.
		BlockDatabase database = BlockDatabase.getInstance(context);
		// Removing at the same index each time works because the list shifts down. For pos 3 and
		// count 2 it removes the items first found at 3 and 4.
		for (int i = 0; i < count; i++) {
			database.deleteByTime(2, getItem(pos).getTime());
			numbers.remove(pos);
		}
		notifyItemRangeRemoved(pos, count);
	}

	/**
	 * Get list size
	 *
	 * @return size
	 */
	@Override
	public int getItemCount() {
		return numbers.size();
	}

	/**
	 * Create view holder
	 *
	 * @param parent   : viewgroup
	 * @param viewType : view type
	 * @return LogViewHolder
	 */
	public LogViewHolder createHolder(final ViewGroup parent, int viewType) {
		// The context is only assigned here, when a holder is created. Database calls and toasts
		// elsewhere read this field.
		context = parent.getContext();
		View view = LayoutInflater.from(context).inflate(R.layout.row_log_list, parent, false);
		return new LogViewHolder(view, listener);
	}

	/**
	 * Bind view holder
	 *
	 * @param holder   : log view holder
	 * @param position: list position
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindViewHolder((LogViewHolder) holder, position);
	}

	/**
	 * Bind view holder
	 *
	 * @param holder   : log view holder
	 * @param position : list position
	 */
	public void bindViewHolder(LogViewHolder holder, int position) {
		CallItem item = numbers.get(position);
		holder.nameView.setText(item.getName());
		holder.nameView.setSelected(true);
		holder.numberView.setText(item.getNumber());
		holder.methodView.setText(item.getBlockMethod());
		// The time is stored as the text of a long and feeds both the time and the date fields. A
		// null time leaves both blank, and text that is not numeric throws NumberFormatException.
		String time = item.getTime();
		if (time != null) {
			holder.timeView.setText(DialogHelper.formatTime(Long.parseLong(time)));
			holder.dateView.setText(DialogHelper.formatDate(Long.parseLong(time)));
		} else {
			holder.timeView.setText("");
			holder.dateView.setText("");
		}
		// Holders are recycled, so the previous image is cleared before a new one is chosen.
		holder.imageView.setImageResource(android.R.color.transparent);

		// A selected row shows the check box in place of the photo.
		if (isSelected(position)) {
			holder.imageView.setImageResource(R.drawable.ic_check_box_black_24dp);
		} else if (item.getContactId() == null) {
			holder.imageView.setImageResource(R.drawable.ic_account_box_black_24dp);
		} else {
			Uri photoUri, contactUri;
			// The contact id is held as text. A value that is not numeric throws
			// NumberFormatException here.
			contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(item.getContactId()));
			photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
			// The stream is opened only to test whether the contact has a photo, and closed again;
			// without READ_CONTACTS there is none. The image itself is loaded from photoUri.
			InputStream inputStream = null;
			try {
				inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
			} catch (SecurityException se) {
				;
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ioe) {
					;
				}
				holder.imageView.setImageURI(photoUri);
			} else {
				holder.imageView.setImageResource(R.drawable.ic_account_box_black_24dp);
			}
		}
		holder.overlayView.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Add call item into list
	 *
	 * @param item : call item to add
	 */
	@Override
	public void add(CallItem item) {
		// An item already in the list is updated in the database instead of being inserted again.
		// A negative result means the write failed, and a toast reports it.
		if (!numbers.contains(item)) {
			numbers.add(item);
			long id = BlockDatabase.getInstance(context).insertItem(2, item);
			if (id < 0) DialogHelper.showToast(context, "Error inserting number into log table!");
		} else {
			long id = BlockDatabase.getInstance(context).updateItem(2, item);
			if (id < 0) DialogHelper.showToast(context, "Error updating number into log table!");
		}
		// Sorting can move any item, so the whole list is refreshed rather than one position.
		CallItem.sort(numbers);
		notifyDataSetChanged();
	}

	/**
	 * Replace all list content with new items
	 *
	 * @param items: new list of contacts
	 */
	@Override
	public void replaceAll(ArrayList<CallItem> items) {
		// The given list becomes the backing list itself. A copy is handed to the background
		// save, which erases table 2 and writes these items.
		numbers = items;
		new SaveTask(2, context).execute(new ArrayList<>(items));
		CallItem.sort(items);
		notifyDataSetChanged();
	}

	/**
	 * Remove multiple items at position
	 *
	 * @param positions: remove items at positions (position can be out of order)
	 */
	@Override
	public void removeItems(List<Integer> positions) {
		// Positions are removed from highest to lowest, so each removal leaves the lower positions
		// still valid. Positions are not negative, so the subtraction cannot overflow.
		Collections.sort(positions, new Comparator<Integer>() {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				return rhs - lhs;
			}
		});

		// Each pass handles the run of consecutive positions at the head. For [9, 8, 4, 3, 0] the
		// passes remove 8 to 9, then 3 to 4, then 0.
		while (!positions.isEmpty()) {
			if (positions.size() == 1) {
				removeAt(positions.get(0));
				positions.remove(0);
			} else {
				int count = 1;
				// The run grows while the next position is exactly one below the previous one.
				while (positions.size() > count && positions.get(count).equals(positions.get(count - 1) - 1)) {
					++count;
				}

				if (count == 1) {
					removeAt(positions.get(0));
				} else {
					// The last entry of the run is its lowest position, which is where the range
					// starts.
					removeRange(positions.get(count - 1), count);
				}

				// Drops the handled run from the head of the position list.
				for (int i = 0; i < count; ++i) {
					positions.remove(0);
				}
			}
		}
	}

	/**
	 * Create log view holder
	 *
	 * @param parent   : viewgroup
	 * @param viewType : view type
	 * @return view holder
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	/**
	 * Get log items
	 *
	 * @return log items
	 */
	@Override
	public List<CallItem> getItems() {
		return numbers;
	}

	/**
	 * Get log item
	 *
	 * @param p : position of item to get
	 */
	@Override
	public CallItem getItem(int p) {
		return numbers.get(p);
	}

	/**
	 * Remove item at position
	 *
	 * @param p : position of item to remove
	 */
	@Override
	public void removeAt(int p) {
		// The database row is deleted before the item leaves the list, because getItem reads it.
		BlockDatabase.getInstance(context).deleteByTime(2, getItem(p).getTime());
		numbers.remove(p);
		notifyItemRemoved(p);
	}

}
