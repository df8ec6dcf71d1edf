package com.solladex.callblocker;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solladex.callblocker.adapter.BlacklistAdapter;
import com.solladex.callblocker.database.BlockDatabase;
import com.solladex.callblocker.model.CallItem;
import com.solladex.callblocker.receiver.CallReceiver;

import java.util.ArrayList;

/**
 * Shows blacklist rows from the database and reloads them on swipe and in onResume().
 */
public class BlacklistFragment extends Fragment {

    private BlacklistAdapter.BlacklistViewHolder.BlacklistListener listener;

    private BlacklistAdapter adapter = null;
    private ArrayList<CallItem> entries = new ArrayList<>();

    private SwipeRefreshLayout refreshLayout;

    public BlacklistFragment() {
    }

    // Factory method to create a new instance of this fragment
    public static BlacklistFragment newInstance() {
        return new BlacklistFragment();
    }

    // Refresh current entries, redraw view
    private void refreshEntries() {
        // Needs adapter, which stays null until onCreateView has built it. The list object is refilled
        // in place rather than replaced, since the adapter was built from this object.
        entries.clear();
        entries.addAll(loadEntries(getContext()));
        adapter.notifyDataSetChanged();
    }

    // Load entries from and return blacklist database
    private ArrayList<CallItem> loadEntries(Context context) {
        ArrayList<CallItem> entries = new ArrayList<>();
        BlockDatabase db = BlockDatabase.getInstance(context);
        Cursor cursor = db.queryTable("Blacklist");
        // A null cursor or an empty table gives an empty list, because the loop only starts after
        // moveToFirst succeeds. Blacklist rows carry no block method, so the last CallItem field
        // is null.
        if (cursor != null && cursor.moveToFirst()) do {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String number = cursor.getString(cursor.getColumnIndex("number"));
            String id = cursor.getString(cursor.getColumnIndex("contact_id"));
            String time = cursor.getString(cursor.getColumnIndex("time"));
            entries.add(new CallItem(name, number, id, time, null));
        } while (cursor.moveToNext());
        CallItem.sort(entries);
        if (cursor != null && ! cursor.isClosed()) cursor.close();
        return entries;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recyclerview_blacklist, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_blacklist);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Reassigned only here, before the adapter is built; after that only refreshEntries
        // changes its contents.
        entries = loadEntries(inflater.getContext());

        adapter = new BlacklistAdapter(entries, listener);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        // The reload runs inline in the callback, so the spinner is cleared only after the query
        // and sort finish.
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshEntries();
                        refreshLayout.setRefreshing(false);
                    }
                });
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    /**
     * Clears CallReceiver's "block this number?" prompt; the log screen clears its "blocked" one.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(CallReceiver.BlockNotificationId);
    }

    // Set the listener handed to the adapter
    public void setListener(BlacklistAdapter.BlacklistViewHolder.BlacklistListener listener) {
        // Read only when onCreateView builds the adapter, so a later call does not reach an adapter that
        // already exists.
        this.listener = listener;
    }

    public BlacklistAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshEntries();
    }
}
