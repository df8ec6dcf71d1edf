/*
 * Drives the app's call screening by setting the phone's call state and sending the PHONE_STATE
 * broadcast, then checks three results. These are the telephony-service methods the receiver
 * called (endCall, silenceRinger), the notifications with ids 101 (call blocked) and 102 (asking
 * whether to block), and the rows written to Log. setUp gives every test a French SIM, one
 * contact, Ann on 0611111111, and one blacklist entry, Spam on 612345678. The settings are changed
 * per test through set.
 */
package com.solladex.callblocker.receiver;

import static com.solladex.callblocker.MainActivityTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.solladex.callblocker.MainActivity;
import com.solladex.callblocker.MainActivityTest;
import com.solladex.callblocker.R;
import com.solladex.callblocker.database.BlockDatabase;
import com.solladex.callblocker.model.CallItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import phone.PhoneProvider;
import phone.PhoneTelephonyManager;

/**
 * Registers PhoneTelephonyManager so the receiver's endCall and silenceRinger requests are
 * recorded in its static calls list instead of failing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneTelephonyManager.class)
public class CallReceiverTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private ShadowTelephonyManager phone;
    private BlockDatabase db;

    @Before
    public void setUp() {
        // calls is static and outlives each test, so it is emptied here.
        PhoneTelephonyManager.calls.clear();
        phone = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // With a French SIM, the tests expect 0, +33 and 0033 spellings to match the entry stored
        // as 612345678.
        phone.setSimCountryIso("fr");
        // Contact lookups need READ_CONTACTS; one test denies it again to check screening still
        // works without it.
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContentValues ann = new ContentValues();
        ann.put(ContactsContract.Contacts.DISPLAY_NAME, "Ann");
        ann.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "0611111111");
        PhoneProvider.register().insert(ContactsContract.Contacts.CONTENT_URI, ann);
        db = BlockDatabase.getInstance(context);
        // List 0 is the blacklist; its entry name, Spam, is what the Log rows are expected to
        // carry.
        db.insertItem(0, new CallItem("Spam", "612345678", null, "1000", null));
    }

    @After
    public void tearDown() {
        BlockDatabase.release();
    }

    /**
     * Settings are stored under keys taken from string resources, so the same key names the
     * receiver reads are used.
     */
    private void set(int key, boolean value) {
        prefs.edit().putBoolean(context.getString(key), value).commit();
    }

    /** The phone rings with this number and sends its PHONE_STATE broadcast. */
    private void ringing(String number) {
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        // Idling the main looper delivers the broadcast, so the receiver has acted before this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A whole call: what the telephony service was told to do with it. */
    private String call(String number) {
        // Clears the record, rings, then returns to idle, so the result holds only this call's
        // actions: "[endCall]", "[silenceRinger]" or "[]" when nothing was done.
        PhoneTelephonyManager.calls.clear();
        ringing(number);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        return PhoneTelephonyManager.calls.toString();
    }

    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    private MainActivity open(Notification notification) {
        // Rebuilds the intent the notification would fire and starts MainActivity with it, as
        // tapping the notification would.
        return MainActivityTest.start(shadowOf(notification.contentIntent).getSavedIntent());
    }

    @Test
    public void blacklistedNumberIsEndedNotifiedAndLogged() {
        // Four spellings of the blacklisted number are all ended.
        for (String number : Arrays.asList("612345678", "+33612345678", "0612345678", "0033612345678")) {
            assertEquals(number, "[endCall]", call(number));
        }
        // Notification 101 is reposted for each blocked call, so it shows the last number as
        // dialled.
        Notification blocked = shadowOf(notifications).getNotification(101);
        assertEquals("0033612345678 blocked", text(blocked, Notification.EXTRA_TITLE));
        assertEquals("Block blacklist", text(blocked, Notification.EXTRA_TEXT));
        // Exactly one of the four Log rows has the number 33612345678, while all four carry the
        // entry's name and the End call method.
        assertEquals(1, count(db, "Log", "number", "33612345678"));
        assertEquals(4, count(db, "Log", "name", "Spam"));
        assertEquals(4, count(db, "Log", "block_method", "End call"));
        // Opening the blocked-call notification shows the pager's page at index 2.
        assertEquals(2, ((ViewPager) open(blocked).findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void startsWithPrefixBlocks() {
        // Adds the prefix "0800" to the starts-with blocking, so any number beginning with it is
        // ended and the notification text names that rule.
        db.insertStartsWith("0800", "2000");
        assertEquals("[endCall]", call("0800123"));
        assertEquals("Block blacklist - Starts with", text(shadowOf(notifications).getNotification(101), Notification.EXTRA_TEXT));
        assertEquals("[]", call("0900123"));
    }

    @Test
    public void privateCallerIsBlockedOnlyWithThatSetting() {
        // A caller with no number is let through by default; once the private-number setting is
        // on, an empty number is ended and logged as Unavailable.
        assertEquals("[]", call(null));
        set(R.string.settings_block_private, true);
        assertEquals("[endCall]", call(""));
        assertEquals("Block private numbers", text(shadowOf(notifications).getNotification(101), Notification.EXTRA_TEXT));
        assertEquals(1, count(db, "Log", "number", "Unavailable"));
    }

    @Test
    public void whitelistWinsOverTheBlacklistUnlessSwitchedOff() {
        // Putting the same number on the whitelist lets it through; with the allow-whitelist
        // setting off the blacklist ends it, and with block-blacklist also off nothing happens.
        db.insertItem(1, new CallItem("Friend", "612345678", null, "3000", null));
        assertEquals("[]", call("612345678"));
        set(R.string.settings_allow_whitelist, false);
        assertEquals("[endCall]", call("612345678"));
        set(R.string.settings_block_blacklist, false);
        assertEquals("[]", call("612345678"));
    }

    @Test
    public void blockAllEndsEveryCallButAContactWithOnlyContacts() {
        set(R.string.settings_block_all, true);
        assertEquals("[endCall]", call("0611111111"));
        assertEquals("Block all calls", text(shadowOf(notifications).getNotification(101), Notification.EXTRA_TEXT));
        assertEquals(1, count(db, "Log", "name", "Ann"));
        set(R.string.settings_allow_only_contacts, true);
        assertEquals("[]", call("0611111111"));
        assertEquals("[endCall]", call("0622222222"));
    }

    @Test
    public void silencingMethodSilencesAndIsNamedInTheLog() {
        // With the blocking method set to "1", the call is silenced instead of ended, and the Log
        // names the method Silence.
        prefs.edit().putString(context.getString(R.string.settings_blocking_method), "1").commit();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The ringer goes from vibrate to silent while ringing and back to vibrate once the call
        // is idle, so the receiver must keep the earlier mode until the call ends.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ringing("612345678");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals("[silenceRinger]", PhoneTelephonyManager.calls.toString());
        assertEquals("612345678 silenced", text(shadowOf(notifications).getNotification(101), Notification.EXTRA_TITLE));
        assertEquals(1, count(db, "Log", "block_method", "Silence"));
    }

    @Test
    public void notificationAndLogSettingsOffPostAndWriteNothing() {
        set(R.string.settings_notification, false);
        set(R.string.settings_enable_log, false);
        assertEquals("[endCall]", call("612345678"));
        call("0799999999");
        assertEquals(Collections.emptyList(), shadowOf(notifications).getAllNotifications());
        assertEquals(0, count(db, "Log", null, null));
    }

    @Test
    public void withoutTheContactsPermissionCallsAreStillScreenedAndLogged() {
        // Without READ_CONTACTS, Ann's number cannot be recognized as a contact, so only-contacts
        // ends it; the Log row holds the number instead of a name.
        shadowOf(context).denyPermissions(Manifest.permission.READ_CONTACTS);
        set(R.string.settings_block_all, true);
        set(R.string.settings_allow_only_contacts, true);
        assertEquals("[endCall]", call("0611111111"));
        assertEquals(1, count(db, "Log", "number", "0611111111"));
    }

    @Test
    public void unknownCallerIsAskedAboutOkBlocksAndCancelDismisses() throws Exception {
        // A known contact gets no question; an unknown number gets notification 102, whose tap
        // intent is the same as its first action.
        assertEquals("[]", call("0611111111"));
        assertNull(shadowOf(notifications).getNotification(102));
        assertEquals("[]", call("0799999999"));
        Notification ask = shadowOf(notifications).getNotification(102);
        assertEquals("Block phone number 0799999999?", text(ask, Notification.EXTRA_TITLE));
        assertEquals(ask.contentIntent, ask.actions[0].actionIntent);

        // Following that intent adds the number to the Blacklist and removes notification 102.
        open(ask);
        assertEquals(1, count(db, "Blacklist", "number", "0799999999"));
        assertNull(shadowOf(notifications).getNotification(102));

        call("0788888888");
        // The second action dismisses the question without blocking.
        PendingIntent cancel = shadowOf(notifications).getNotification(102).actions[1].actionIntent;
        cancel.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(102));
    }

    @Test
    public void secondRingingOfTheSameCallDoesNothingUntilTheStateLeavesRinging() {
        // A second broadcast while the same call is still ringing must not end it again; after the
        // state leaves ringing, the next ring is blocked as usual.
        ringing("612345678");
        ringing("612345678");
        assertEquals("[endCall]", PhoneTelephonyManager.calls.toString());
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals("[endCall]", call("612345678"));
        // getListenersForFlags is called by reflection to count call-state listeners; exactly one
        // is registered, so repeated broadcasts do not add more.
        Iterable<?> listeners = ReflectionHelpers.callInstanceMethod(phone, "getListenersForFlags",
                ReflectionHelpers.ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE));
        int registered = 0;
        for (Object listener : listeners) registered++;
        assertEquals(1, registered);
    }
}
