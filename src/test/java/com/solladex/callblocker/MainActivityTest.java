package com.solladex.callblocker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.solladex.callblocker.database.BlockDatabase;
import com.solladex.callblocker.model.CallItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        BlockDatabase.release();
    }

    @Test
    public void startShowsThreeTabsReadFromTheDatabase() {
        BlockDatabase db = BlockDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.insertItem(0, new CallItem("Ann", "111", null, "1000", null));
        db.insertItem(1, new CallItem("Bob", "222", null, "2000", null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview_blacklist);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Ann", ((TextView) list.getChildAt(0).findViewById(R.id.contact_name)).getText().toString());
    }
}
