/*
 * Holds one call entry (name, number, contact id, time string and block method) that can be passed
 * between Android components as a Parcelable. The constructor normalises the number. The time
 * string serves as identity in equals and as the key for the two comparators, and sort chooses
 * between them using MainActivity.sortReversed.
 */
package com.solladex.callblocker.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.solladex.callblocker.MainActivity;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CallItem implements Parcelable {
    /**
     * Orders items by their time strings with String.compareTo; a null item or null time makes the
     * pair compare equal.
     */
    public static final Comparator<CallItem> TIME_ASCENDING = new Comparator<CallItem>() {
        public int compareItems(CallItem o1, CallItem o2) {
            int result = 0; //compare equal or return it if one is null
            if ((o1 != null) && (o2 != null)) {
                String time1 = o1.getTime();
                String time2 = o2.getTime();
                if ((time1 != null) && (time2 != null)) {
                    result = time1.compareTo(time2);
                }
            }
            return result;
        }

        @Override
        public int compare(CallItem o1, CallItem o2) {
            return compareItems(o1, o2);
        }
    };

    /**
     * Same as TIME_ASCENDING with the operands swapped, giving the reverse order.
     */
    public static final Comparator<CallItem> TIME_DESCENDING = new Comparator<CallItem>() {
        public int compareItems(CallItem o1, CallItem o2) {
            int result = 0; //compare equal or return it if one is null
            if ((o1 != null) && (o2 != null)) {
                String time1 = o1.getTime();
                String time2 = o2.getTime();
                if ((time1 != null) && (time2 != null)) {
                    result = time2.compareTo(time1);
                }
            }
            return result;
        }

        @Override
        public int compare(CallItem o1, CallItem o2) {
            return compareItems(o1, o2);
        }
    };

    public static final Creator<CallItem> CREATOR = new Creator<CallItem>() {
        public CallItem createFromParcel(Parcel source) {
            // Reads the five strings in the order writeToParcel writes them; the number passes
            // through the constructor again, where an already normalised number stays unchanged.
            return new CallItem(source.readString(), source.readString(), source.readString(), source.readString(), source.readString());
        }

        public CallItem[] newArray(int size) {
            return new CallItem[size];
        }
    };
    private final String contactId;
    private final String time;
    private final String blockMethod;
    private String name = "";
    private String number;

    public CallItem(String name, String number,

                    String contactId,

                    String time, String blockMethod) {
        this.name = name;

        // number must not be null. Only the first "+" is dropped; if any digit is present, every
        // character other than a digit or "." is removed, so "+1 (555) 123" becomes "1555123",
        // while a number with no digit, such as "Unknown", is kept as it is.
        number = number.replaceFirst("\\+", "");
        if (number.matches(".*\\d+.*")) {
            number = number.replaceAll("[^\\d.]", "");
        }

        this.number = number;

        this.contactId = contactId;

        this.time = time;
        this.blockMethod = blockMethod;
    }

    public static void sort(final List<CallItem> listItems) {
        // sortReversed set gives ascending time order; otherwise the list is sorted descending.
        if (MainActivity.sortReversed) {
            Collections.sort(listItems, TIME_ASCENDING);
        } else {
            Collections.sort(listItems, TIME_DESCENDING);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(final String number) {
        // The setter stores the value without the constructor's normalisation.
        this.number = number;
    }

    public String getContactId() {
        return contactId;
    }

    public String getTime() {
        return time;
    }

    public int describeContents() {
        return 0;
    }

    public String getBlockMethod() {
        return blockMethod;
    }

    @Override
    public boolean equals(final Object o) {
        boolean result = false;
        // Two items are equal only when both times are non-null and equal; name and number are
        // ignored.
        if (o != null) {
            if ((o instanceof CallItem)) {
                final CallItem listItem = (CallItem) o;
                if ((this.getTime() != null) && (listItem.getTime() != null)) {
                    result = this.getTime().equals(listItem.getTime());
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {

        return "CallItem{" +
                "textNumber='" + number + '\'' +

                ", contact_id='" + contactId + '\'' +

                ", timeInMillis='" + time + '\'' +
                ", blockMethod='" + blockMethod + '\'' +
                ", textName='" + name + '\'' +
                '}';
    }

    /**
     * The field order here must match the reads in CREATOR.createFromParcel.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getName());
        dest.writeString(this.getNumber());

        dest.writeString(this.getContactId());

        dest.writeString(this.getTime());
        dest.writeString(this.getBlockMethod());

    }
}
