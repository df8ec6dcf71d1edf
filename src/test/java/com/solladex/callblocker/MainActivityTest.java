package com.solladex.callblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.solladex.callblocker.database.BlockDatabase;
import com.solladex.callblocker.model.CallItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import phone.PhoneProvider;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private BlockDatabase db;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        db = BlockDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        BlockDatabase.release();
        MainActivity.sortReversed = false;
    }

    public static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static RecyclerView list(Activity activity, int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    static String rowText(RecyclerView list, int row, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    public static int count(BlockDatabase db, String table, String column, String value) {
        Cursor c = db.queryTable(table);
        int n = 0;
        while (c.moveToNext()) if (value == null || value.equals(c.getString(c.getColumnIndex(column)))) n++;
        c.close();
        return n;
    }

    static AlertDialog editDialog(String name, String number) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.custom_name_text)).setText(name);
        ((EditText) dialog.findViewById(R.id.custom_number_text)).setText(number);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** The add dialog's row: 0 contacts, 1 recent calls, 2 starts with, 3 custom. */
    static void addFrom(MainActivity activity, int row) {
        shadowOf(activity).clickMenuItem(R.id.action_add);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
    }

    private void rowOption(MainActivity activity, int row, int option) {
        list(activity, R.id.recyclerview_blacklist).getChildAt(row).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    @Test
    public void startShowsThreeTabsReadFromTheDatabase() {
        db.insertItem(0, new CallItem("Ann", "111", null, "1000", null));
        db.insertItem(1, new CallItem("Bob", "222", null, "2000", null));
        MainActivity activity = start(null);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Log", pager.getAdapter().getPageTitle(2).toString());
        assertEquals("Ann", rowText(list(activity, R.id.recyclerview_blacklist), 0, R.id.contact_name));
        pager.setCurrentItem(1);
        assertEquals("222", rowText(list(activity, R.id.recyclerview_whitelist), 0, R.id.contact_number));
    }

    @Test
    public void rowsOfPickedContactsShowWithoutTheContactsPermission() {
        PhoneProvider.register();
        for (int listId = 0; listId < 3; listId++) db.insertItem(listId, new CallItem("Ann", "111", "1", "1000", "End call"));
        MainActivity activity = start(null);
        assertEquals("Ann", rowText(list(activity, R.id.recyclerview_blacklist), 0, R.id.contact_name));
        assertEquals("Ann", rowText(list(activity, R.id.recyclerview_whitelist), 0, R.id.contact_name));
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        assertEquals("Ann", rowText(list(activity, R.id.recyclerview_log), 0, R.id.contact_name));
    }

    @Test
    public void customEntryIsSavedAndAnEmptyNumberKeepsTheDialogOpen() {
        MainActivity activity = start(null);
        addFrom(activity, 3);
        AlertDialog dialog = editDialog("Ann", "");
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_number), ShadowToast.getTextOfLatestToast());
        EditText number = (EditText) dialog.findViewById(R.id.custom_number_text);
        assertEquals(Color.RED, number.getCurrentHintTextColor());

        editDialog("Ann", "+44 (20) 1234");
        assertFalse(dialog.isShowing());
        assertEquals(1, count(db, "Blacklist", "number", "44201234"));
        assertEquals("Ann", rowText(list(activity, R.id.recyclerview_blacklist), 0, R.id.contact_name));
    }

    @Test
    public void startsWithEntryWritesItsPrefixAndDeletingTheRowRemovesBoth() {
        MainActivity activity = start(null);
        addFrom(activity, 2);
        editDialog("", "0800");
        assertEquals(1, count(db, "Starts_With", "number", "0800"));
        assertEquals("0800", rowText(list(activity, R.id.recyclerview_blacklist), 0, R.id.contact_name));

        rowOption(activity, 0, 3);
        assertEquals(0, count(db, "Starts_With", null, null));
        assertEquals(0, count(db, "Blacklist", null, null));
        assertEquals(0, list(activity, R.id.recyclerview_blacklist).getAdapter().getItemCount());
    }

    @Test
    public void rowOptionsCallMessageAndEdit() {
        db.insertItem(0, new CallItem("Ann", "111", null, "1000", null));
        MainActivity activity = start(null);
        rowText(list(activity, R.id.recyclerview_blacklist), 0, R.id.contact_name);
        rowOption(activity, 0, 0);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:111", dial.getDataString());
        rowOption(activity, 0, 1);
        assertEquals("sms:111", shadowOf(activity).getNextStartedActivity().getDataString());

        rowOption(activity, 0, 2);
        assertEquals("111", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.custom_number_text)).getText().toString());
        editDialog("Bob", "222");
        assertEquals(1, count(db, "Blacklist", "name", "Bob"));
        assertEquals(1, count(db, "Blacklist", "number", "222"));
        assertEquals("Bob", rowText(list(activity, R.id.recyclerview_blacklist), 0, R.id.contact_name));
    }

    @Test
    public void selectedRowsAreDeletedThroughTheActionMode() {
        for (int i = 1; i <= 3; i++) db.insertItem(0, new CallItem("N" + i, "" + i, null, i + "000", null));
        MainActivity activity = start(null);
        RecyclerView list = list(activity, R.id.recyclerview_blacklist);
        rowText(list, 0, R.id.contact_name);
        assertTrue(list.getChildAt(0).performLongClick());
        list.getChildAt(2).findViewById(R.id.contact_image).performClick();
        rowText(list, 0, R.id.contact_name);
        assertEquals(2, ((com.solladex.callblocker.adapter.SelectableAdapter) list.getAdapter()).getSelectedCount());
        assertTrue(activity.findViewById(R.id.action_delete).performClick());
        assertEquals(1, count(db, "Blacklist", null, null));
        assertEquals("N2", rowText(list, 0, R.id.contact_name));
    }

    @Test
    public void pickerResultReplacesTheTabsListAndSavesIt() {
        db.insertItem(1, new CallItem("Old", "999", null, "1000", null));
        MainActivity activity = start(null);
        ArrayList<CallItem> picked = new ArrayList<>();
        picked.add(new CallItem("Ann", "111", "7", "3000", null));
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("com.solladex.callblocker.selectedcontacts", picked));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count(db, "Whitelist", "number", "999"));
        assertEquals(1, count(db, "Whitelist", "contact_id", "7"));
        assertEquals("Ann", rowText(list(activity, R.id.recyclerview_whitelist), 0, R.id.contact_name));
    }

    @Test
    public void blockCallIntentAddsTheNumberToTheBlacklist() {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity activity = start(new Intent(context, MainActivity.class).putExtra(context.getString(R.string.intent_extra_block_call), "555"));
        assertEquals(1, count(db, "Blacklist", "name", "555"));
        assertEquals("555", rowText(list(activity, R.id.recyclerview_blacklist), 0, R.id.contact_number));
    }

    @Test
    public void logIntentOpensTheLogTabWhichClearsTheBlockedNotification() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(101, new Notification());
        MainActivity activity = start(new Intent(context, MainActivity.class).putExtra(context.getString(R.string.section3), true));
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(list(activity, R.id.recyclerview_log).isShown());
        assertNull(shadowOf(manager).getNotification(101));
    }

    @Test
    public void comingBackReloadsTheTabAndTheSortItemReversesTheOrder() {
        db.insertItem(0, new CallItem("Old", "1", null, "1000", null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        RecyclerView list = list(activity, R.id.recyclerview_blacklist);
        assertEquals("Old", rowText(list, 0, R.id.contact_name));
        db.insertItem(0, new CallItem("New", "2", null, "2000", null));
        controller.pause().stop().restart().start().resume();
        assertEquals("New", rowText(list, 0, R.id.contact_name));
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        assertEquals("Old", rowText(list, 0, R.id.contact_name));
    }

    @Test
    public void shareDeveloperPageAndFeedbackStartTheirIntents() {
        MainActivity activity = start(null);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Call Blocker: market://details?id=com.solladex.callblocker", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.action_developer);
        assertEquals("market://search?q=pub:solladex", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("mailto:"));
    }
}
