package phone;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's contacts and call-log providers (authorities com.android.contacts and
 * call_log), which Robolectric does not have. Not part of the app: the tests register it with
 * register(). Rows go in through insert (a contact: display_name and an optional number; a call:
 * number and name) and are kept in an in-memory SQLite database; each query the app makes is
 * answered from them. As on a phone, contacts are read only with READ_CONTACTS granted.
 */
public class PhoneProvider extends ContentProvider {

    private SQLiteDatabase db;

    public static PhoneProvider register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY + ";" + CallLog.AUTHORITY;
        return Robolectric.buildContentProvider(PhoneProvider.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, has_phone_number INTEGER)");
        db.execSQL("CREATE TABLE phones (contact_id TEXT, data1 TEXT)");
        db.execSQL("CREATE TABLE calls (number TEXT, name TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (CallLog.AUTHORITY.equals(uri.getAuthority())) {
            return ContentUris.withAppendedId(uri, db.insert("calls", null, values));
        }
        String number = values.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER);
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, values.getAsString(ContactsContract.Contacts.DISPLAY_NAME));
        contact.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, number == null ? 0 : 1);
        long id = db.insert("contacts", null, contact);
        if (number != null) {
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, String.valueOf(id));
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            db.insert("phones", null, phone);
        }
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (CallLog.AUTHORITY.equals(uri.getAuthority())) {
            return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
        }
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: reading contacts requires " + Manifest.permission.READ_CONTACTS);
        }
        String path = uri.getPathSegments().get(0);
        if (uri.getPathSegments().size() == 1 && path.equals("contacts")) {
            return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
        }
        if (path.equals("data")) {
            return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
        }
        if (path.equals("phone_lookup")) {
            // The contacts whose number is the same phone number as the one looked up.
            MatrixCursor result = new MatrixCursor(projection);
            Cursor c = db.rawQuery("SELECT contacts._id, display_name, data1, has_phone_number FROM contacts JOIN phones ON contact_id = contacts._id", null);
            while (c.moveToNext()) {
                if (!PhoneNumberUtils.compare(c.getString(2), uri.getLastPathSegment())) continue;
                MatrixCursor.RowBuilder row = result.newRow();
                for (String column : projection) {
                    row.add(c.getString(c.getColumnIndex(column.equals(ContactsContract.PhoneLookup.NUMBER) ? "data1" : column)));
                }
            }
            c.close();
            return result;
        }
        // A contact's photo: these contacts have none.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
