/*
 * Checks how queryNumber matches a stored number against incoming spellings with leading zeros and
 * the country code "33", and confirms that a match is looked for only in the requested list.
 */
package com.solladex.callblocker.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.solladex.callblocker.model.CallItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlockDatabaseTest {

    private final BlockDatabase db = BlockDatabase.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        BlockDatabase.release();
    }

    /**
     * Counts the rows of list listId that queryNumber returns for this number, using "33" as the
     * country code, and closes the cursor.
     */
    private int matches(int listId, String number) {
        Cursor c = db.queryNumber(listId, number, "33");
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void queryNumberMatchesWithAndWithoutLeadingZerosAndCountryCode() {
        db.insertItem(0, new CallItem("A", "612345", null, "1", null));
        // The stored "612345" is matched when the number has 0, 00, 33, 033 or 0033 in front of
        // it.
        for (String number : new String[]{"612345", "0612345", "00612345", "33612345", "033612345", "0033612345"}) {
            assertEquals(number, 1, matches(0, number));
        }
        // A changed last digit, a zero inside the number or a "33" inside it all fail, so only a
        // prefix at the start is ignored.
        assertEquals(0, matches(0, "612346"));
        assertEquals(0, matches(0, "6120345"));
        assertEquals(0, matches(0, "61233345"));
        // List 1 has nothing stored yet, so list 0's entry must not match there.
        assertEquals(0, matches(1, "612345"));

        // The prefix is also ignored on the stored side: "0033700" matches a bare "700".
        db.insertItem(1, new CallItem("B", "0033700", null, "2", null));
        assertEquals(1, matches(1, "700"));
    }
}
