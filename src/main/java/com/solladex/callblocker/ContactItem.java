/*
 * Holds one contact and builds its list row: photo, name, number and a check box that adds or
 * removes a CallItem in a list shared by every ContactItem, so choices outlive the rows that made
 * them.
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

class ContactItem {

    private final String contactId;
    private final String name;
    private final String number;
    /**
     * Static, so one selection list, starting empty, is shared by all instances and whatever
     * adapter shows them.
     */
    static ArrayList<CallItem> checkedItems = new ArrayList<>();

    public ContactItem(String id, String name, String number) {
        contactId = id;
        // Falls back to the number, so a contact without a name shows its number in both views
        // rather than an empty name.
        this.name = name != null ? name : number;
        this.number = number;
    }

    public int getItemViewType() {
        return ContactAdapter.ViewType.LIST_ITEM.ordinal();
    }

    public View inflateRow(LayoutInflater inflater, ViewGroup parent, int rowLayoutId) {
        View row = inflater.inflate(rowLayoutId, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) row.findViewById(R.id.contact_image);

        // contactId must parse as a long, since Long.valueOf runs here with no guard; the result
        // points at the contact's photo subdirectory.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId));
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

        // The placeholder goes in the background so it still shows when the photo URI yields no
        // image.
        holder.image.setBackgroundResource(R.drawable.ic_account_box_black_24dp);
        holder.image.setImageURI(photoUri);

        holder.nameView = (TextView) row.findViewById(R.id.contact_name);
        holder.numberView = (TextView) row.findViewById(R.id.contact_number);
        holder.checkBox = (CheckBox) row.findViewById(R.id.button_check);

        // A fresh CallItem is made on every inflation, timestamped now, so whether contains()
        // below matches an earlier checked item depends on how CallItem compares items.
        final CallItem item = new CallItem(name, number, contactId, String.valueOf(System.currentTimeMillis()), null);

        if (checkedItems != null && checkedItems.contains(item)) {
            holder.checkBox.setChecked(true);
        }

        // Attached after the initial setChecked, so restoring the checked state does not fire this
        // and add the item again.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (checkedItems != null) {
                    if (isChecked && ! checkedItems.contains(item)) checkedItems.add(item);
                    else if (! isChecked) checkedItems.remove(item);
                }
            }
        });
        holder.nameView.setText(name);
        holder.numberView.setText(number);
        return row;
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
