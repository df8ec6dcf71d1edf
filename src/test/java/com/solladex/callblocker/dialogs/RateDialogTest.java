/*
 * Launches MainActivity under different "apprater" preference values to check when the rating
 * dialog appears and what each of its buttons does. Each launch adds one to launch_count. The
 * tests expect the dialog to show once the count reaches seven and date_firstlaunch lies more than
 * a day in the past, but never after dontshowagain is set.
 */
package com.solladex.callblocker.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;

import com.solladex.callblocker.MainActivity;
import com.solladex.callblocker.R;
import com.solladex.callblocker.database.BlockDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    /**
     * One day in milliseconds; date_firstlaunch is set two days back so the elapsed-time condition
     * is met.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private SharedPreferences prefs;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Opens the same preference file the dialog reads and writes, so the tests can seed it and
        // inspect it afterwards.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
    }

    @After
    public void tearDown() {
        BlockDatabase.release();
    }

    /**
     * Resets ShadowDialog first, so the result is null when this launch shows no dialog rather
     * than one left over from an earlier launch, then idles the main looper so posted work runs.
     */
    private Dialog launch() {
        ShadowDialog.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private void click(int launches, int button) {
        // Clears all earlier answers and stores six launches dated two days back, so the next
        // launch is the seventh and shows the dialog.
        prefs.edit().clear().putLong("launch_count", launches).putLong("date_firstlaunch", System.currentTimeMillis() - 2 * DAY).commit();
        Dialog dialog = launch();
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void showsFromTheSeventhLaunchOnceADayHasPassedSinceTheFirst() {
        // With no date_firstlaunch stored, the seventh launch still shows nothing.
        prefs.edit().putLong("launch_count", 6).commit();
        assertNull(launch());

        // Starting from five, the sixth launch shows nothing, the seventh shows the dialog, and
        // the stored count is 7 afterwards.
        prefs.edit().putLong("launch_count", 5).putLong("date_firstlaunch", System.currentTimeMillis() - 2 * DAY).commit();
        assertNull(launch());
        assertTrue(launch().isShowing());
        assertEquals(7, prefs.getLong("launch_count", 0));
    }

    @Test
    public void eachButtonDoesWhatItSays() {
        click(6, R.id.button_sad);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("mailto:"));
        assertTrue(prefs.getBoolean("dontshowagain", false));

        click(6, R.id.button_happy);
        assertEquals("market://details?id=com.solladex.callblocker", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(activity.getString(R.string.rate_question), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("dontshowagain", false));

        // Later resets launch_count to 0 and leaves dontshowagain unset; click cleared the flag
        // just before, so false here comes from this button.
        click(6, R.id.button_later);
        assertEquals(0, prefs.getLong("launch_count", -1));
        assertFalse(prefs.getBoolean("dontshowagain", false));

        // After Never, the next launch, eighth and more than a day after the first, still shows no
        // dialog.
        click(6, R.id.button_never);
        assertTrue(prefs.getBoolean("dontshowagain", false));
        assertNull(launch());
    }
}
