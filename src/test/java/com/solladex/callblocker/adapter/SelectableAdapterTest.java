/*
 * Checks, for each of the three lists, that removing an unordered set of positions from a
 * seven-item adapter removes exactly those items from the list it was given and from that list's
 * database table.
 */
package com.solladex.callblocker.adapter;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.solladex.callblocker.database.BlockDatabase;
import com.solladex.callblocker.dialogs.DialogHelper;
import com.solladex.callblocker.model.CallItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SelectableAdapterTest {

    @After
    public void tearDown() {
        BlockDatabase.release();
    }

    @Test
    public void removeItemsDeletesRunsOfPositionsGivenInAnyOrder() {
        BlockDatabase db = BlockDatabase.getInstance(RuntimeEnvironment.getApplication());
        for (int listId = 0; listId < 3; listId++) {
            ArrayList<CallItem> items = new ArrayList<>();
            for (int i = 0; i < 7; i++) {
                // The fourth argument differs for every item of every list, for example "1003" for
                // list 1, item 3.
                items.add(new CallItem("N" + i, "" + i, null, listId + "00" + i, null));
                db.insertItem(listId, items.get(i));
            }
            // List ids 0, 1 and 2 get a BlacklistAdapter, a WhitelistAdapter and a LogAdapter, so
            // each adapter type is exercised once.
            SelectableAdapter adapter = listId == 0 ? new BlacklistAdapter(items, null)
                    : listId == 1 ? new WhitelistAdapter(items, null) : new LogAdapter(items, null);
            // The positions are unsorted and include the run 4, 5, 6, so the removal must not
            // shift the later positions it still has to delete; only positions 1 and 3 should
            // survive.
            adapter.removeItems(new ArrayList<>(Arrays.asList(5, 0, 6, 2, 4)));

            StringBuilder left = new StringBuilder();
            for (CallItem item : items) left.append(item.getName()).append(' ');
            // The adapter edits the same list object it was built with, so reading items
            // afterwards shows what it kept: N1 and N3.
            assertEquals("N1 N3 ", left.toString());
            Cursor c = db.queryTable(DialogHelper.listName(listId));
            // Only two rows remain in the table for this list, so removal also deletes the rows of
            // the removed items.
            assertEquals(2, c.getCount());
            c.close();
        }
    }
}
