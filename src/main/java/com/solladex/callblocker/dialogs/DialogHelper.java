/*
 * Collects the app's dialogs, intents and small helpers around the call block lists. The add
 * dialog and the item options dialog each pair a four-row icon list with a click listener that
 * switches on the row index, so each list's order must match its switch. Those branches open the
 * contacts or recent-calls pickers, request permissions, or open showEditDialog. showEditDialog
 * picks its mode by comparing its title with resource strings, then saves through the main
 * activity's current fragment and, for starts-with entries, the block database. A static country
 * code cache is shared by saveCountryCode and getCountryCode.
 */
package com.solladex.callblocker.dialogs;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solladex.callblocker.ContactsActivity;
import com.solladex.callblocker.MainActivity;
import com.solladex.callblocker.R;
import com.solladex.callblocker.RecentCallsActivity;
import com.solladex.callblocker.adapter.ItemAdapter;
import com.solladex.callblocker.adapter.SelectableAdapter;
import com.solladex.callblocker.database.BlockDatabase;
import com.solladex.callblocker.model.CallItem;
import com.solladex.callblocker.model.IconTextRow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DialogHelper {
    /**
     * Process-wide cache of the country code; an empty string means not yet known, so both
     * accessors try again whenever it is empty.
     */
    private static String countryCode = "";

    /**
     * Scans the CountryCodes array, whose entries are comma-separated: the second field is matched
     * against the SIM's ISO code and the first field is returned. For example, an entry "44,GB"
     * and a SIM ISO of "gb" give "44". The ISO is upper-cased but the entry is only trimmed, so
     * entries must be upper-case to match. With no match it returns an empty string.
     */
    private static String detectCountryCode(Context context) {
        TelephonyManager telMngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = telMngr.getSimCountryIso().toUpperCase();
        String[] countryArray = context.getResources().getStringArray(R.array.CountryCodes);
        for (int i = 0; i < countryArray.length; i++) {
            String[] country = countryArray[i].split(",");
            if (country[1].trim().equals(iso.trim())) {
                return country[0];
            }
        }
        return "";
    }

    /**
     * Passes a null item, so the edit dialog opens with empty fields; the title alone decides
     * whether the entry becomes a starts-with or a custom entry.
     */
    private static void showNewEntryDialog(Context context, String title) {
        showEditDialog(context, title, null);
    }

    //show toast message in the UI thread
    public static void showToast(final Context context, final String message) {
        // The cast needs an Activity context, because the toast is posted to that activity's UI
        // thread so it can be called from background threads.
        if (context != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Maps a list index to its label: 0 gives "Blacklist", 1 gives "Whitelist", and any other
     * value, such as 2 or -1, gives "Log".
     */
    public static String listName(int i) {
        String listName;
        switch (i) {
            case 0:
                listName = "Blacklist";
                break;
            case 1:
                listName = "Whitelist";
                break;
            default:
                listName = "Log";
        }
        return listName;
    }

    /**
     * Formats epoch milliseconds as a 24-hour time, such as "13:05", using the default time zone
     * and locale.
     */
    public static String formatTime(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(cal.getTime());
    }

    /**
     * Formats epoch milliseconds as an abbreviated weekday, then day-month-year, using the default
     * time zone and locale.
     */
    public static String formatDate(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy");
        return sdf.format(cal.getTime());
    }

    /**
     * Only valid on API 23 and above, so callers check SDK_INT first. The context must be an
     * Activity, which receives the result in onRequestPermissionsResult under the given code.
     */
    @TargetApi(23)
    public static void requestPermissions(Context context, String[] params, int code) {
        ((Activity) context).requestPermissions(params, code);
    }

    /**
     * Detects and stores the code only while the cache is empty. If detection finds no match, an
     * empty string is stored and the next call detects again.
     */
    public static void saveCountryCode(Context context) {
        if (countryCode.isEmpty()) {
            countryCode = detectCountryCode(context);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("country_code", countryCode);
            editor.apply();
        }
    }

    /**
     * The default argument is evaluated before getString runs, so detectCountryCode runs on every
     * cache miss even when a stored value exists. A stored empty string leaves the cache empty, so
     * the next call repeats the lookup.
     */
    public static String getCountryCode(Context context) {
        if (countryCode.isEmpty()) {
            //get country code
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            countryCode = sharedPref.getString("country_code", detectCountryCode(context));
        }
        return countryCode;
    }

    public static void openDeveloperPage(Context context) {
        // Searches the market app by the publisher segment that getMarketPublisher extracts from
        // the package name.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://search?q=pub:" + getMarketPublisher(context)));
        context.startActivity(intent);
    }

    public static void shareApp(Context context) {
        // Takes the label from the application's label resource id, so it only works when the
        // label is a string resource rather than a literal.
        final String appName = context.getString(context.getApplicationInfo().labelRes);
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, appName + ": market://details?id=" + context.getPackageName());
        // A chooser lets the user pick the app to share with; its title is empty.
        context.startActivity(Intent.createChooser(intent, ""));
    }

    /**
     * The listener's index follows the row order in createAddOptionsAdapter: 0 is contacts, 1 is
     * recent calls, 2 is starts-with, 3 is custom. listType is later used as the activity request
     * code.
     */
    public static void showAddDialog(final Context context, final int listType) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // When the permission is missing, only the request is made, with code
                            // 123; the contacts picker is not opened in this branch.
                            if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                                String[] params = {Manifest.permission.READ_CONTACTS};
                                int readContactsCode = 123;
                                requestPermissions(context, params, readContactsCode);
                            } else {
                                DialogHelper.openContacts(context, listType);
                            }
                        } else {
                            DialogHelper.openContacts(context, listType);
                        }
                        break;
                    case 1:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The recent-calls picker needs both contact and call-log access; if
                            // either is missing, both are requested together under code 456.
                            if ((context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                                    || (context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED)) {
                                String[] params = {Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG};
                                int readCallLogCode = 456;
                                requestPermissions(context, params, readCallLogCode);
                            } else {
                                openRecentCalls(context, listType);
                            }
                        } else {
                            DialogHelper.openRecentCalls(context, listType);
                        }
                        break;
                    case 2:
                        showNewEntryDialog(context, context.getString(R.string.starts_with));
                        break;
                    case 3:
                        showNewEntryDialog(context, context.getString(R.string.custom));
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View titleView = View.inflate(context, R.layout.dialog_title, null);
        ImageView titleImage = (ImageView) titleView.findViewById(R.id.dialog_title_image);
        titleImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_add_black_24dp));
        TextView titleText = (TextView) titleView.findViewById(R.id.dialog_title_text);
        titleText.setText(context.getString(R.string.add_from));
        builder.setCustomTitle(titleView);
        builder.setAdapter(createAddOptionsAdapter(context), listener);

        // The empty listener still closes the dialog, because AlertDialog buttons dismiss on click
        // by default.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog addDialog = builder.create();
        addDialog.show();
    }

    /**
     * Row order here decides the index each row sends to the showAddDialog listener, so reordering
     * rows means changing that switch too.
     */
    private static ItemAdapter createAddOptionsAdapter(Context context) {
        // Create the list of items and return an ItemAdapter containing them
        ArrayList<IconTextRow> items = new ArrayList<IconTextRow>();
        Resources rs = context.getResources();
        items.add(new IconTextRow(R.drawable.ic_account_box_black_24dp, rs.getString(R.string.title_activity_contacts)));
        items.add(new IconTextRow(R.drawable.ic_call_black_24dp, rs.getString(R.string.title_activity_recent_calls)));
        items.add(new IconTextRow(R.drawable.ic_forward_black_24dp, rs.getString(R.string.starts_with)));
        items.add(new IconTextRow(R.drawable.ic_create_black_24dp, rs.getString(R.string.custom)));

        return new ItemAdapter(context, items);
    }

    /**
     * The context must be a MainActivity. The current fragment's items are sent as a parcelable
     * list so the picker can show which numbers are already chosen. The cast fails with a
     * ClassCastException if getItems returns something other than an ArrayList.
     */
    public static void openContacts(Context context, int listType) {
        MainActivity mainActivity = (MainActivity) context;
        ArrayList<CallItem> callItems = (ArrayList<CallItem>) mainActivity.getCurrentFragment().getItems();
        Intent intent = new Intent(context, ContactsActivity.class);
        Bundle b = new Bundle();
        b.putParcelableArrayList("com.solladex.callblocker.selectedcontacts", callItems);
        intent.putExtras(b);
        // listType is the request code, so the result can be routed back to the list it came from.
        mainActivity.startActivityForResult(intent, listType);
    }

    /**
     * Same contract as openContacts, but opens the recent-calls picker with the same extras key
     * and request code.
     */
    public static void openRecentCalls(Context context, int listType) {
        MainActivity mainActivity = (MainActivity) context;
        ArrayList<CallItem> callItems = (ArrayList<CallItem>) mainActivity.getCurrentFragment().getItems();
        Intent intent = new Intent(context, RecentCallsActivity.class);
        Bundle b = new Bundle();
        b.putParcelableArrayList("com.solladex.callblocker.selectedcontacts", callItems);
        intent.putExtras(b);
        mainActivity.startActivityForResult(intent, listType);
    }

    public static void sendFeedbackEmail(Context context) {
        Intent emailIntent = new Intent(Intent.ACTION_VIEW);

        // The subject names the app and its package; the body is left empty.
        String device = context.getResources().getString(R.string.app_name) + " (" + context.getPackageName() + ")";
        emailIntent.setData(Uri.parse("mailto:" + "feedback@developer.example" + "?subject="
                + device + "&body="));
        context.startActivity(emailIntent);
    }

    /**
     * Takes the segment after "com." up to the next dot, e.g. "com.solladex.callblocker" gives
     * "solladex". Without a dot after that segment, substring throws.
     */
    private static String getMarketPublisher(Context context) {
        String packageName = context.getPackageName();
        String publisher = packageName.substring(packageName.indexOf("com.") + 4);
        publisher = publisher.substring(0, publisher.indexOf("."));
        return publisher;
    }

    /**
     * The listener's index follows createItemOptionsAdapter: 0 dials, 1 opens SMS, 2 edits, 3
     * deletes the row at position.
     */
    public static void showItemOptionsDialog(final Context context, final SelectableAdapter adapter, final int position) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        dialNumber(context, adapter, position);
                        break;
                    case 1:
                        sendSms(context, adapter, position);
                        break;
                    case 2:
                        String title = context.getString(R.string.edit);
                        // Passing the edit title and the existing item is what puts showEditDialog
                        // into edit mode.
                        showEditDialog(context, title, adapter.getItem(position));
                        break;
                    case 3:
                        if (adapter != null) {
                            adapter.removeAt(position);
                        }
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_title, null);
        TextView dialogText = (TextView) view.findViewById(R.id.dialog_title_text);
        // The custom title shows the entry as "name (number)".
        dialogText.setText(adapter.getItem(position).getName() + " (" + adapter.getItem(position).getNumber() + ")");
        builder.setCustomTitle(view);
        builder.setAdapter(createItemOptionsAdapter(context), listener);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog addDialog = builder.create();
        addDialog.show();
    }

    private static ItemAdapter createItemOptionsAdapter(Context context) {
        // Create the list of items and return an ItemAdapter containing them
        ArrayList<IconTextRow> items = new ArrayList<>();
        Resources rs = context.getResources();

        items.add(new IconTextRow(R.drawable.ic_call_black_24dp, rs.getString(R.string.call)));
        items.add(new IconTextRow(R.drawable.ic_textsms_black_24dp, rs.getString(R.string.message)));
        items.add(new IconTextRow(R.drawable.ic_create_black_24dp, rs.getString(R.string.edit)));
        items.add(new IconTextRow(R.drawable.ic_delete_black_24dp, rs.getString(R.string.action_delete)));

        return new ItemAdapter(context, items);
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and does not place the call.
     * Uri.encode escapes characters such as "+" and "#" so they stay part of the number.
     */
    private static void dialNumber(Context context, SelectableAdapter adapter, int position) {
        String sel_number = adapter.getItem(position).getNumber();
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + Uri.encode(sel_number.trim())));
        context.startActivity(callIntent);
    }

    /**
     * The "sms:" URI opens a messaging app addressed to the trimmed, encoded number.
     */
    private static void sendSms(Context context, SelectableAdapter adapter, int position) {
        String number = adapter.getItem(position).getNumber();

        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setData(Uri.parse("sms:" + Uri.encode(number.trim())));
        context.startActivity(sendIntent);
    }

    /**
     * Mode comes from the title: the edit string updates item, and any other title creates a new
     * CallItem, which is also stored in the database when the title is the starts-with string. The
     * buttons are built with empty listeners; the real OK handling is attached after the dialog is
     * shown.
     */
    public static void showEditDialog(final Context context, final String title, final CallItem item) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View titleView = View.inflate(context, R.layout.dialog_title, null);
        ImageView titleImage = (ImageView) titleView.findViewById(R.id.dialog_title_image);
        titleImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_create_black_24dp));
        TextView titleText = (TextView) titleView.findViewById(R.id.dialog_title_text);
        titleText.setText(title);
        builder.setCustomTitle(titleView);
        View view = View.inflate(context, R.layout.custom_dialog, null);

        final EditText nameText = (EditText) view.findViewById(R.id.custom_name_text);
        final EditText numberText = (EditText) view.findViewById(R.id.custom_number_text);
        if (item != null) {
            nameText.setText(item.getName());
            numberText.setText(item.getNumber());
        }
        // Focus starts in the name field, both for new entries and for edits.
        nameText.requestFocus();
        builder.setView(view);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        final AlertDialog alertDialog = builder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns a button only once the dialog is shown, so the listener is set
                // here. Replacing the button's click listener stops the automatic dismiss, so a
                // failed check keeps the dialog open.
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String name = nameText.getText().toString();
                        String number = numberText.getText().toString();
                        // An empty name falls back to the number. For example, name "" and number
                        // "555" save as name "555".
                        if (name.isEmpty()) {
                            name = number;
                        }
                        if (!number.isEmpty()) {
                            final MainActivity mainActivity = (MainActivity) context;
                            SelectableAdapter adapter = mainActivity.getCurrentFragment();
                            // In edit mode the same item object is changed in place and handed to
                            // adapter.add. A null item skips the save but still closes the dialog.
                            if (title.equals(context.getString(R.string.edit))) {
                                if (item != null) {
                                    item.setName(name);
                                    item.setNumber(number);
                                    adapter.add(item);
                                }
                            } else {
                                // The creation time is the current epoch milliseconds stored as a
                                // string; the same value is passed to the database for starts-with
                                // entries.
                                CallItem callItem = new CallItem(name, number, null, String.valueOf(System.currentTimeMillis()), null);
                                adapter.add(callItem);
                                //insert the starts with number into the database
                                if (title.equals(context.getString(R.string.starts_with))) {
                                    BlockDatabase database = BlockDatabase.getInstance(context);
                                    long insertID = database.insertStartsWith(number, callItem.getTime());
                                    // A negative row id from the insert means it failed; the entry
                                    // is already in the adapter at this point, and the dialog
                                    // still closes.
                                    if (insertID < 0) {
                                        DialogHelper.showToast(context, "Error inserting starts with number!");
                                    }
                                }
                            }
                            alertDialog.dismiss();
                        } else {
                            // An empty number keeps the dialog open, shows the error toast and
                            // turns the number hint red.
                            DialogHelper.showToast(context, context.getString(R.string.error_number));
                            numberText.setHintTextColor(Color.RED);
                        }
                    }
                });
            }
        });

        alertDialog.show();
    }

}
