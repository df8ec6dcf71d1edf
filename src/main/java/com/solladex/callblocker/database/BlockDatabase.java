/*
 * Stores call entries in an SQLite database with four tables: Blacklist, Whitelist and Log hold
 * name, number, contact id and time (Log also the block method), and Starts_With holds only number
 * and time. Callers get the single helper through getInstance and pick a list by an integer id,
 * which DialogHelper.listName turns into a table name. The time string works as the row key:
 * deleteByTime and updateItem select rows by it, and deleting a blacklist or whitelist entry also
 * removes Starts_With rows with the same time. The insert, query, delete and update methods are
 * synchronized on the one instance.
 */
package com.solladex.callblocker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solladex.callblocker.dialogs.DialogHelper;
import com.solladex.callblocker.model.CallItem;

import java.util.ArrayList;

public class BlockDatabase extends SQLiteOpenHelper {

    /**
     * Shared helper, created by getInstance and cleared by release.
     */
    private static BlockDatabase instance;

    private BlockDatabase(final Context context) {
        // Schema version 11; opening a file with an older version runs onUpgrade.
        super(context, "CallBlocker.db", null, 11);
    }

    private synchronized long insertRow(final int

                                                listId, final String textName, final String textNumber, final String textContactId, final String textTime, final String textBlockMethod

    ) {

        final String tableName = DialogHelper.listName(listId);
        final String name;
        // A null or empty name falls back to the number, so a null name with number "555123" is
        // stored with "555123" as its name.
        if (textName == null || textName.isEmpty()) {
            name = textNumber;
        } else {
            name = textName;
        }
        final SQLiteDatabase db = this.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("number", textNumber);

        values.put("contact_id", textContactId);

        values.put("time", textTime);
        // block_method is written only into Log, the only table created with that column; for the
        // other lists the value is dropped.
        if (textBlockMethod != null) {
            if (tableName.equals("Log")) {
                values.put("block_method", textBlockMethod);
            }
        }

        // Returns the new row id, or -1 if SQLiteDatabase.insert fails.
        return db.insert(tableName, null, values);
    }

    public static synchronized BlockDatabase getInstance(final Context context) {
        if (instance == null) {
            // Keeping the application context means the singleton holds no reference to the
            // activity or service that first asked for it.
            instance = new BlockDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized void release() {
        if (instance != null) {
            // Closing and nulling the field lets the next getInstance open a fresh helper.
            instance.close();
            instance = null;
        }
    }

    public synchronized long insertItem(final int

                                                listId,

                                        final CallItem listItem

    ) {
        return this.insertRow(listId, listItem.getName(), listItem.getNumber(), listItem.getContactId(), listItem.getTime(), listItem.getBlockMethod());
    }

    public synchronized long insertItems(final int listId,

                                         final ArrayList<CallItem> listItems

    ) {
        // Returns the id of the last inserted row; an empty list leaves -1.
        long id = -1;
        for (final CallItem listItem : listItems) {
            id = this.insertItem(listId, listItem);

        }
        return id;
    }

    public synchronized long insertStartsWith(final String number,
                                              final String timeInMillis

    ) {
        final SQLiteDatabase db = this.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("time", timeInMillis);
        // deleteByTime removes this row when a Blacklist or Whitelist entry with the same time
        // value is deleted.
        return db.insert("Starts_With", null, values);
    }

    public synchronized Cursor queryNumber(final int

                                                   listId, final String textNumber,

                                           final String isoCountryCode

    ) {

        final String tableName = DialogHelper.listName(listId);
        // textNumber must not be null. With textNumber "0044123" and isoCountryCode "44", the
        // variants include "044123" (one leading zero removed), "44123" (two zeros removed) and
        // "123" ("0044" removed), so a stored "123" matches; the code is also prepended as "44",
        // "044" and "0044".
        final SQLiteDatabase database = this.getReadableDatabase();

        // Matches the number with and without leading zeros and country code
        return database.rawQuery(
                "SELECT * FROM " + tableName + " WHERE number = ? OR number = ? OR number = ? OR number = ?"
                        + " OR number = ? OR number = ? OR number = ? OR number = ? OR number = ? OR number = ?"
                        + " OR number = ?"
                , new String[]{
                        textNumber, "0" + textNumber, "00" + textNumber, textNumber.replaceFirst("^0", ""),
                        textNumber.replaceFirst("^00", ""), textNumber.replaceFirst("^" + isoCountryCode, ""),
                        textNumber.replaceFirst("^0" + isoCountryCode, ""), textNumber.replaceFirst("^00" + isoCountryCode, ""),
                        isoCountryCode + textNumber, "0" + isoCountryCode + textNumber, "00" + isoCountryCode + textNumber
                });
    }

    public synchronized Cursor queryTable(final String tableName) {
        // Reads every row and column of the named table; the caller owns the returned cursor and
        // must close it.
        final String selectQuery = "SELECT  * FROM " + tableName;
        final SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery(selectQuery, null);

    }

    public synchronized Integer deleteTable(final int

                                                    listId) {

        final String tableName = DialogHelper.listName(listId);
        final SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row of the list; the return value is the number of
        // rows removed.
        return db.delete(tableName, null, null);
    }

    public synchronized Integer deleteByTime(final int

                                                     listId, final String timeInMillis) {

        final String tableName = DialogHelper.listName(listId);
        final SQLiteDatabase database = this.getWritableDatabase();
        // Starts_With rows with the same time are removed first, so a prefix entry disappears with
        // its list entry; the returned count covers only the list table.
        if (tableName.equals("Blacklist") || tableName.equals("Whitelist")) {
            database.delete("Starts_With", "time LIKE ?",
                    new String[]{timeInMillis}
            );
        }

        return database.delete(tableName, "time LIKE ?",
                new String[]{timeInMillis}
        );

    }

    public synchronized int updateItem(final int

                                               listId, final CallItem listItem

    ) {
        final String tableName = DialogHelper.listName(listId);

        final SQLiteDatabase database = this.getWritableDatabase();

        final ContentValues values = new ContentValues();
        values.put("name", listItem.getName());
        values.put("number", listItem.getNumber());

        // Time is the match key and only name and number change; unlike insertRow, an empty name
        // is stored as given. Returns the number of rows updated.
        return database.update(tableName, values, "time LIKE ?",
                new String[]{listItem.getTime()}
        );
    }

    @Override
    public void onCreate(final SQLiteDatabase sqLiteDatabase) {

        sqLiteDatabase
                .execSQL(
                        "CREATE TABLE Blacklist (name TEXT, number TEXT, contact_id TEXT, time TEXT )"
                );
        sqLiteDatabase
                .execSQL(
                        "CREATE TABLE Whitelist (name TEXT, number TEXT, contact_id TEXT, time TEXT )"
                );
        sqLiteDatabase
                .execSQL(
                        "CREATE TABLE Log (name TEXT, number TEXT, contact_id TEXT, time TEXT, block_method TEXT )"
                );
        sqLiteDatabase.execSQL(
                "CREATE TABLE Starts_With (number TEXT, time TEXT )"
        );

    }

    /**
     * An empty override replaces SQLiteOpenHelper's default, which throws on downgrade, so an
     * older app version opens the newer file with its tables unchanged.
     */
    @Override
    public void onDowngrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
    }

    @Override
    public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {

        // Databases from before version 11 lack Starts_With; IF NOT EXISTS keeps the statement
        // from failing where the table is already present.
        if (oldVersion < 11) {
            sqLiteDatabase
                    .execSQL(
                            "CREATE TABLE IF NOT EXISTS Starts_With (number TEXT, time TEXT )"
                    );
        }
    }
}
