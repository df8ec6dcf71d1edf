/*
 * Binds an icon resource and a text to a list row view, reusing a recycled row when one is given.
 */
package com.solladex.callblocker.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solladex.callblocker.R;

public class IconTextRow {

    private final int iconRes;
    private final String text;

    public IconTextRow(final int iconRes, final String text) {
        this.iconRes = iconRes;
        this.text = text;
    }

    /**
     * A convertView must come from an earlier call with a layout holding text_item and icon_item,
     * since its tag is read back as the ViewHolder; otherwise the layout is inflated, and the
     * child lookups are done once and cached in the tag.
     */
    public View getView(final LayoutInflater inflater, final View convertView, final ViewGroup parent, final int layoutId) {
        final ViewHolder holder;
        final View rowView;

        if (convertView == null) {
            rowView = inflater.inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.text = (TextView) rowView.findViewById(R.id.text_item);
            holder.icon = (ImageView) rowView.findViewById(R.id.icon_item);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }

        holder.icon.setImageResource(this.iconRes);
        holder.text.setText(this.text);
        return rowView;
    }


    /**
     * Caches the two child views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView text;
        ImageView icon;
    }
}
