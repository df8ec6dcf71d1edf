package com.solladex.callblocker.receiver;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.phone.internal.telephony.ITelephony;
import com.solladex.callblocker.MainActivity;
import com.solladex.callblocker.R;
import com.solladex.callblocker.database.BlockDatabase;
import com.solladex.callblocker.model.CallItem;
import com.solladex.callblocker.dialogs.DialogHelper;

import java.lang.reflect.Method;

/**
 * Each broadcast creates a new receiver and registers a new listener in place of the previous one,
 * so state shared between them must be static.
 */
public class CallReceiver extends BroadcastReceiver {

    /**
     * Static so every registered listener sees one flag. Only the first RINGING after a
     * non-ringing state is handled; any other state clears it.
     */
    private static boolean handlingCall = false;
    /**
     * The listener registered by the latest broadcast; the next broadcast unregisters it.
     */
    private static PhoneStateListener phoneListener;
    /**
     * The ringer mode from before a call was silenced, set back once the call stops ringing; -1
     * when there is none to set back.
     */
    private static int savedRingerMode = -1;
    /**
     * Written by shouldBlock and read right after it in onCallStateChanged, so shouldBlock must
     * run before the notification is built.
     */
    private String blockReason = "";
    /**
     * Set in onReceive before the listener is registered; blockCall uses it.
     */
    private TelephonyManager telephonyManager;


    @Override
    public void onReceive(Context context, Intent intent) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneListener != null) telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        phoneListener = new CallStateListener(context);
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }


    private class CallStateListener extends PhoneStateListener {

        private final Context context;
        private final SharedPreferences prefs;
        private final BlockDatabase callDatabase;
        private String countryCode = "";

        CallStateListener(Context c) {
            this.context = c;
            this.prefs = PreferenceManager.getDefaultSharedPreferences(c);
            this.callDatabase = BlockDatabase.getInstance(c);
            // Passed with every blacklist and whitelist lookup.
            this.countryCode = DialogHelper.getCountryCode(c);

        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {


            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    /*
                    * Only handle the incoming call once until the call state
                    * changes to something else
                    */
                    if (!handlingCall) {
                        String callNumber;
                        // Handle spaced or unknown numbers
                        if (incomingNumber == null || incomingNumber.isEmpty() || incomingNumber.equals(" ")) {
                            // The substituted text goes through the same checks as a real number.
                            // Private blocking applies to it only if it contains no digits.
                            callNumber = context.getString(R.string.unavailable);
                        } else {
                            callNumber = incomingNumber;
                        }


                        // Remove the first '+' from the number
                        callNumber = callNumber.replaceFirst("\\+", "");

                        if (shouldBlock(callNumber)) {
                            String notificationMessage = blockCall(callNumber);

                            // Post notification if enabled
                            if (prefs.getBoolean(context.getString(R.string.settings_notification), true)) {
                                // blockReason here is the value shouldBlock just set.
                                Notification notification = buildNotification(notificationMessage, blockReason);
                                postNotification(notification, BlockingNotificationId);
                            }

                            // Log if enabled
                            if (prefs.getBoolean(context.getString(R.string.settings_enable_log), true)) {
                                logCall(callNumber);
                            }
                        } else {
                            //Number wasn't blocked, so ask user if they want to block
                            boolean isKnown = isKnownCaller(callNumber);
                            if (!isKnown) {
                                if (prefs.getBoolean(context.getString(R.string.settings_notification), true)) {
                                    Notification notification = buildBlockNotification(callNumber);
                                    postNotification(notification, BlockNotificationId);
                                }
                            }
                        }
                        // Set even when nothing was posted, so repeated RINGING callbacks for the
                        // same call do nothing.
                        handlingCall = true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                default:
                    // Any non-ringing state re-arms handling for the next incoming call and sets
                    // back the ringer mode that a silenced call changed.
                    if (savedRingerMode >= 0) {
                        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(savedRingerMode);
                        savedRingerMode = -1;
                    }
                    handlingCall = false;
                    break;
            }
        }


        /**
         * Block a phone call
         *
         * @param callNumber Call that's blocked
         * @return Notification message
         */
        private String blockCall(String callNumber) {
            String notificationMessage;

            try {
                // getITelephony is not public, so it is reached through reflection. Any failure in
                // this block, including a non-numeric setting, is caught and yields "Error".
                Class classTelephony = telephonyManager.getClass();
                Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");
                // Disable access check
                methodGetITelephony.setAccessible(true);
                // Invoke getITelephony() to get the ITelephony interface
                ITelephony telephonyInterface = (ITelephony) methodGetITelephony.invoke(telephonyManager);

                String methodsString = prefs.getString(context.getString(R.string.settings_blocking_method), "0");
                // Stored as a string; "1" silences the call, and every other number ends it.
                int userBlockMethod = Integer.parseInt(methodsString);
                if (userBlockMethod == 1) {
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    // Changes the device-wide ringer mode until the call stops ringing.
                    savedRingerMode = audioManager.getRingerMode();
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    telephonyInterface.silenceRinger();
                    notificationMessage = callNumber + " " + context.getString(R.string.silenced);
                } else {
                    telephonyInterface.endCall();
                    notificationMessage = callNumber + " " + context.getString(R.string.blocked);
                }


            } catch (Exception ex) {
                ex.printStackTrace();
                notificationMessage = "Error";
            }
            return notificationMessage;
        }


        /**
         * Add a missed call to the database.
         *
         * @param callNumber number to add to the database
         * @return Row ID
         */
        private long logCall(String callNumber) {
            // Only checked when assertions are enabled.
            assert (callNumber != null);
            // Get the information about the call.
            String callName = context.getString(R.string.unavailable);
            String callTime = String.valueOf(System.currentTimeMillis());

            String id = null;
            String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.NUMBER,
                    ContactsContract.PhoneLookup.HAS_PHONE_NUMBER,
                    ContactsContract.PhoneLookup._ID};
            Cursor cursor = null;


            // Change callName to contact name if number is in blacklist database
            Cursor blacklistCursor = callDatabase.queryNumber(0, callNumber, countryCode);
            if (blacklistCursor != null && blacklistCursor.moveToFirst()) {
                callName = blacklistCursor.getString(blacklistCursor.getColumnIndex("name"));
            }
            // Close blacklist cursor if it's not already closed
            if (blacklistCursor != null) {
                if (!blacklistCursor.isClosed()) {
                    blacklistCursor.close();
                }
            }

            // Search phone contacts for name if the number has digits
            if(callNumber.matches(".*\\d+.*")) {
                //Get the contact information for notification text
                Uri uriContact = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(callNumber));
                try {
                    cursor = context.getContentResolver().query(uriContact, projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        id = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                        callName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

                    }
                } catch (IllegalArgumentException | SecurityException ex) {
                    ex.printStackTrace();
                } finally {
                    if (cursor != null) {
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
            }

            // Get blocking method string from settings
            int methodsInt = Integer.parseInt(prefs.getString(context.getString(R.string.settings_blocking_method), "0"));
            Resources res = context.getResources();
            String[] methodsArray = res.getStringArray(R.array.pref_block_methods);
            String methodsString = methodsArray[methodsInt];



            // Populate a CallItem object with attributes and write it the database
            CallItem callItem = new CallItem(callName, callNumber, id, callTime, methodsString);
            BlockDatabase db = BlockDatabase.getInstance(context);
            return db.insertItem(2, callItem);
        }

        /**
         * Creates Notification.
         *
         * @param title   Notification title
         * @param message Notification text
         * @return Notification
         */
        private Notification buildNotification(String title, String message) {

            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.putExtra(this.context.getString(R.string.section3), true);
            // The request code matches the notification ID. Flags 0 reuse an existing
            // PendingIntent for this code, which is fine because the extra is constant.
            PendingIntent contentIntent = PendingIntent.getActivity(context, BlockingNotificationId,
                    notificationIntent, 0);
            return new NotificationCompat.Builder(this.context)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .build();
        }

        /**
         * Creates Notification that appears to allow the user to quickly block the phone number
         *
         * @param callNumber Phone number that we will optionally block
         * @return Notification
         */
        private Notification buildBlockNotification(String callNumber) {

            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.putExtra(context.getString(R.string.intent_extra_block_call), callNumber);

            // FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent, so the prompt
            // always carries the latest caller's number.
            PendingIntent blockCallPendingIntent = PendingIntent.getActivity(context, BlockNotificationId, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Intent cancelIntent = new Intent(context, CancelNotificationReceiver.class);
            // CancelNotificationReceiver dismisses the notification with this ID.
            cancelIntent.putExtra("notification_id", BlockNotificationId);
            PendingIntent cancelPending =
                    PendingIntent.getBroadcast(context, BlockNotificationId, cancelIntent, 0);


            String notificationText = context.getString(R.string.unkown_number);
            String notificationTitle = context.getString(R.string.block_phone_number) + " " + callNumber + "?";
            return new NotificationCompat.Builder(context)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationText)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentIntent(blockCallPendingIntent)
                    .setAutoCancel(true)
                    .addAction(R.drawable.ic_thumb_up_white_24dp,
                            context.getString(android.R.string.ok),
                            blockCallPendingIntent
                    )
                    .addAction(R.drawable.ic_thumb_down_white_24dp,
                            context.getString(android.R.string.cancel),
                            cancelPending
                    )
                    .build();
        }

        /**
         * Posts a notification
         *
         * @param notification   Notification
         * @param notificationId Notification ID
         */
        private void postNotification(Notification notification, int notificationId) {
            // Get an instance of the NotificationManager service
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // IDs are fixed per notification kind, so a new notification replaces the previous one
            // of the same kind.
            notificationManager.notify(notificationId, notification);
        }

        /**
         * Determines if a telephone number should be blocked
         *
         * @param callNumber Call that is being blocked
         * @return should block the call
         */
        private boolean shouldBlock(String callNumber) {

            // Get user preferences
            boolean blacklistChecked = prefs.getBoolean(context.getString(R.string.settings_block_blacklist), true);
            boolean whitelistChecked = prefs.getBoolean(context.getString(R.string.settings_allow_whitelist), true);
            boolean onlyContactsChecked = prefs.getBoolean(context.getString(R.string.settings_allow_only_contacts), false);
            boolean blockPrivateChecked = prefs.getBoolean(context.getString(R.string.settings_block_private), false);
            boolean blockAllChecked = prefs.getBoolean(context.getString(R.string.settings_block_all), false);
            // Checks run in order. Block-all, blacklist and private rules can only set blocking;
            // whitelist and contacts checks can only clear it. blockReason holds the last rule
            // that applied.
            boolean shouldBlock = false;

            // Reset block reason before determining result
            blockReason = "";

            //Check block all
            if (blockAllChecked) {
                shouldBlock = true;
                blockReason = context.getString(R.string.pref_title_block_all);
            }

            // Check blacklist if block all is not checked
            if (blacklistChecked && !shouldBlock) {
                // Exact blacklist match first; prefix entries are scanned only when it misses.
                Cursor c = callDatabase.queryNumber(0, callNumber, countryCode);
                if (c != null && c.moveToFirst()) {
                    shouldBlock = true;
                    blockReason = context.getString(R.string.pref_title_block_blacklist);
                } else {
                    // Close before reusing c for the prefix query, otherwise the first cursor
                    // would be leaked.
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                    c = callDatabase.queryTable("Starts_With");
                    if (c != null && c.moveToFirst()) {
                        do {
                            String number = c.getString(c.getColumnIndex("number"));
                            // Example: entry "1800" blocks "18005551234". An empty entry would
                            // match every number.
                            if (callNumber.startsWith(number)) {
                                shouldBlock = true;
                                blockReason = context.getString(R.string.pref_title_block_blacklist) + " - " +
                                        context.getString(R.string.starts_with);
                                break;
                            }
                        } while (c.moveToNext());
                    }
                }

                // Closes whichever cursor c holds last, exact-match or prefix.
                if(c != null) {
                    if(!c.isClosed()){
                        c.close();
                    }
                }
            }

            // Check private blacklist
            if (blockPrivateChecked && !shouldBlock) {
                // Numbers with no digits, such as the substituted "unavailable" text, count as
                // private.
                if (!isPhoneNumber(callNumber)) {
                    shouldBlock = true;
                    blockReason = context.getString(R.string.pref_title_block_private);
                }
            }

            //Check whitelist if number will be blocked already
            if (whitelistChecked && shouldBlock) {
                Cursor c = callDatabase.queryNumber(1, callNumber, countryCode);
                if (c != null && c.moveToFirst()) {
                    shouldBlock = false;
                    blockReason = context.getString(R.string.pref_title_allow_whitelist);
                }
                if (c != null) {
                    if (!c.isClosed()) {
                        c.close();
                    }
                }
            }

            //Check if only trusted contats is checked
            if (onlyContactsChecked && shouldBlock) {

                String id = null;
                String[] projection = {ContactsContract.PhoneLookup._ID};
                Cursor cursor = null;

                // Non-numeric callers skip the lookup and stay blocked.
                if (isPhoneNumber(callNumber)) {
                    // Check if the number is in the contacts list
                    Uri uriContact = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(callNumber));
                    try {
                        cursor = context.getContentResolver().query(uriContact, projection, null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                id = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                                if (Long.getLong(id, -1) < 0) {
                                    shouldBlock = false;
                                    blockReason = context.getString(R.string.pref_title_allow_only_contacts);
                                }
                            }

                        }
                    } catch (IllegalArgumentException | SecurityException ex) {
                        ex.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            if (!cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                    }
                }
            }
            return shouldBlock;
        }

        /**
         * Regex to determine if number is a phone number or a private/unknown number
         *
         * @param callNumber Number to check
         * @return Is telephone number.
         */
        private boolean isPhoneNumber(String callNumber) {
            // True if the string contains at least one digit anywhere.
            return callNumber.matches(".*\\d+.*");
        }

        /**
         * Looks the caller up in the phone contacts.
         *
         * @param callNumber Number to check
         * @return true if the caller was found in the contacts or the contacts can't be read.
         */
        private boolean isKnownCaller(String callNumber) {
            boolean isKnown =  false;


            // Check if we have permission to read device contacts, if not, return true
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without READ_CONTACTS on API 23+, returning true suppresses the block prompt.
                if(context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED){
                    return  true;
                }
            }

            String id = null;
            String[] projection = {ContactsContract.PhoneLookup._ID};
            Cursor cursor = null;

            // If number is not a phone number, this is private or unknown and isKnown should be false
            if (isPhoneNumber(callNumber)) {
                // Check if the number is in the contacts list
                Uri uriContact = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(callNumber));
                try {
                    cursor = context.getContentResolver().query(uriContact, projection, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            id = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                            if (Long.getLong(id, -1) < 0) {
                                isKnown = true;
                            }
                        }
                    }
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                } finally {
                    if (cursor != null) {
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
            }

            return isKnown;
        }
    }

    // Notification IDs
    public static final int BlockingNotificationId = 101, BlockNotificationId = 102;


}
