package com.solladex.callblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.solladex.callblocker.database.BlockDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @After
    public void tearDown() {
        BlockDatabase.release();
    }

    private static void choose(SettingsActivity settings, int key) {
        ListView list = settings.getListView();
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        int position = settings.getPreferenceScreen().findPreference(settings.getString(key)).getOrder();
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsItemOpensTheScreenAndWhatIsChosenThereIsStored() {
        MainActivity activity = MainActivityTest.start(null);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent started = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);

        choose(settings, R.string.settings_block_all);
        assertTrue(prefs.getBoolean(settings.getString(R.string.settings_block_all), false));
        choose(settings, R.string.settings_blocking_method);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", prefs.getString(settings.getString(R.string.settings_blocking_method), "0"));

        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
