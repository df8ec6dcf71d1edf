package com.solladex.callblocker;

import static com.solladex.callblocker.MainActivityTest.addFrom;
import static com.solladex.callblocker.MainActivityTest.count;
import static com.solladex.callblocker.MainActivityTest.list;
import static com.solladex.callblocker.MainActivityTest.rowText;
import static com.solladex.callblocker.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.solladex.callblocker.database.BlockDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

import phone.PhoneProvider;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    private PhoneProvider phone;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        phone = PhoneProvider.register();
    }

    @After
    public void tearDown() {
        BlockDatabase.release();
    }

    private void contact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        phone.insert(ContactsContract.Contacts.CONTENT_URI, values);
    }

    private void call(String number, String name) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.CACHED_NAME, name);
        phone.insert(CallLog.Calls.CONTENT_URI, values);
    }

    /** Add dialog row → permission asked and granted → the picker that MainActivity starts. */
    private ContactsActivity openPicker(MainActivity activity, int row, int requestCode, Class<? extends ContactsActivity> picker, String... permissions) {
        addFrom(activity, row);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, granted);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(picker.getName(), started.intent.getComponent().getClassName());
        assertEquals(((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem(), started.requestCode);
        ContactsActivity result = Robolectric.buildActivity(picker, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private static ListView rows(Activity picker, int expected) {
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(expected, list.getChildCount());
        return list;
    }

    private static String row(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.contact_name)).getText() + " "
                + ((TextView) list.getChildAt(row).findViewById(R.id.contact_number)).getText();
    }

    private static void returnTo(MainActivity activity, ContactsActivity picker) {
        shadowOf(activity).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void contactPickerListsContactsWithANumberAndReturnsTheCheckedOne() {
        contact("Bob", "222");
        contact("Ann", "111");
        contact("Carl", null);
        MainActivity activity = start(null);
        ContactsActivity picker = openPicker(activity, 0, 123, ContactsActivity.class, Manifest.permission.READ_CONTACTS);
        ListView list = rows(picker, 2);
        assertEquals("Ann 111", row(list, 0));
        assertEquals("Bob 222", row(list, 1));

        ((CheckBox) list.getChildAt(1).findViewById(R.id.button_check)).setChecked(true);
        picker.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        returnTo(activity, picker);
        assertEquals("Bob", rowText(list(activity, R.id.recyclerview_blacklist), 0, R.id.contact_name));
        assertEquals(1, count(BlockDatabase.getInstance(activity), "Blacklist", "number", "222"));
    }

    @Test
    public void recentCallsPickerListsEachCallerOnceAndReturnsTheCheckedOnes() {
        call("333", "Dan");
        call("444", null);
        call("333", "Dan");
        MainActivity activity = start(null);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        ContactsActivity picker = openPicker(activity, 1, 456, RecentCallsActivity.class,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        assertEquals(picker.getString(R.string.title_activity_recent_calls), picker.getSupportActionBar().getTitle().toString());
        ListView list = rows(picker, 2);
        assertEquals("Dan 333", row(list, 0));
        assertEquals("444 444", row(list, 1));

        ((CheckBox) list.getChildAt(0).findViewById(R.id.button_check)).setChecked(true);
        ((CheckBox) list.getChildAt(1).findViewById(R.id.button_check)).setChecked(true);
        shadowOf(picker).clickMenuItem(android.R.id.home);
        returnTo(activity, picker);
        assertEquals(2, list(activity, R.id.recyclerview_whitelist).getAdapter().getItemCount());
        BlockDatabase db = BlockDatabase.getInstance(activity);
        assertEquals(1, count(db, "Whitelist", "name", "Dan"));
        assertEquals(1, count(db, "Whitelist", "number", "444"));
    }
}
