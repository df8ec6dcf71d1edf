/*
 * Holds one contact and builds its list row with a guarded photo load and a check box that edits a
 * selection list shared by all instances; items are ordered by name and compared by name and
 * number.
 */
package com.solladex.callblocker;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solladex.callblocker.model.CallItem;

import java.util.ArrayList;

class SortableContactItem implements Comparable {

    private final String contactId;
    private final String name;
    private final String number;
    /**
     * Static and separate from ContactItem's list, so selections made through these rows are kept
     * apart from those.
     */
    static ArrayList<CallItem> checkedItems = new ArrayList<>();

    public SortableContactItem(String id, String name, String number) {
        contactId = id;
        this.name = name != null ? name : number;
        this.number = number;
    }

    public int getItemViewType() {
        // Uses ContactAdapter's enum, where LIST_ITEM has ordinal 0, the same as in
        // SortableContactAdapter's enum.
        return ContactAdapter.ViewType.LIST_ITEM.ordinal();
    }

    public int compareByName(SortableContactItem item) {
        // Compares the other item's name to this one, reversing natural order: for "Ann" against
        // "Bob" it returns a positive value, so a sort puts Bob first.
        return item.name.compareTo(name);
    }

    public View inflateRow(LayoutInflater inflater, ViewGroup parent, int rowLayoutId) {
        View row = inflater.inflate(rowLayoutId, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) row.findViewById(R.id.contact_image);

        holder.image.setBackgroundResource(R.drawable.ic_account_box_black_24dp);
        // A null id skips the photo and leaves the placeholder; a non-numeric id still throws from
        // Long.valueOf, which sits outside the try.
        if (contactId != null) {
            Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId)), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            if (photoUri != null) {
                try {
                    // Any exception while loading the photo is swallowed, leaving the placeholder
                    // background in view.
                    holder.image.setImageURI(photoUri);
                } catch (Exception e) {
                }
            }
        }
        holder.nameView = (TextView) row.findViewById(R.id.contact_name);
        holder.numberView = (TextView) row.findViewById(R.id.contact_number);
        holder.checkBox = (CheckBox) row.findViewById(R.id.button_check);

        final CallItem item = new CallItem(name, number, contactId, String.valueOf(System.currentTimeMillis()), null);

        if (checkedItems != null && checkedItems.contains(item)) {
            holder.checkBox.setChecked(true);
        }

        // Attached after the initial setChecked, so restoring the checked state does not add the
        // item again.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (checkedItems != null) {
                    if (isChecked && !checkedItems.contains(item)) checkedItems.add(item);
                    else if (!isChecked) checkedItems.remove(item);
                }
            }
        });
        holder.nameView.setText(name);
        holder.numberView.setText(number);
        return row;
    }

    @Override
    public int compareTo(Object o) {
        return compareByName((SortableContactItem) o);
    }

    @Override
    public boolean equals(Object o) {
        // contactId plays no part; a null name or number on this side skips that comparison, so it
        // matches any value in the other item.
        if (o != null && o instanceof SortableContactItem) {
            boolean res = true;
            SortableContactItem item = (SortableContactItem) o;
            if (name != null) res = name.equals(item.name);
            if (number != null) res = res && number.equals(item.number);
            return res;
        }
        return false;
    }

    @Override
    public String toString() {
        return contactId + ":" + name + ":" + number;
    }

    class ViewHolder {
        ImageView image;
        TextView nameView;
        TextView numberView;
        CheckBox checkBox;
    }
}
