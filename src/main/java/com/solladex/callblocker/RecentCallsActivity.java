package com.solladex.callblocker;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;

import com.solladex.callblocker.model.CallItem;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The contact picker's sibling for the phone's call log: one row per name and number, checked
 * rows going back to the caller under the same key.
 */
public class RecentCallsActivity extends ContactsActivity {

	@Override
	ArrayList<CallItem> getCheckedItems() {
		return SortableContactItem.checkedItems;
	}

	@Override
	void setCheckedItems(ArrayList<CallItem> items) {
		SortableContactItem.checkedItems = items;
	}

	@Override
	Fragment createListFragment() {
		return new RecentCallsFragment();
	}

	public static class RecentCallsFragment extends ListFragment {

		private static final String[] PROJECTION = {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME};

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			ArrayList<SortableContactItem> calls = new ArrayList<>();
			Cursor cursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, PROJECTION, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// A number that called more than once is listed once.
					SortableContactItem call = new SortableContactItem(null, cursor.getString(1), cursor.getString(0));
					if (!calls.contains(call)) calls.add(call);
				}
				cursor.close();
			}
			Collections.sort(calls);
			setListAdapter(new SortableContactAdapter(getActivity(), calls));
		}
	}
}
