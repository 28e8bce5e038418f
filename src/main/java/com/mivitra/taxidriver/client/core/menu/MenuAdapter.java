/*
 * Builds the rows of a side-menu list from MenuItem objects held in the adapter's own list instead
 * of ArrayAdapter's storage, so add, getItem and getCount all read that list. getView inflates or
 * reuses each row through a ViewHolder, fills in the icon and title, and for the inbox entry shows
 * an unread-count badge read from RVSSettingDB each time the row is bound. getPositionById lets
 * callers find a row from its MenuItem id constant.
 */
package com.mivitra.taxidriver.client.core.menu;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.database.RVSSettingDB;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends ArrayAdapter<MenuItem> {
    private Context context;
    private List<MenuItem> items;

    public MenuAdapter(Context context) {
        // Passing 0 as the layout resource is harmless because getView inflates menu_item itself.
        super(context, 0);
        this.context = context;
        this.items = new ArrayList<>();
    }

    @Override
    public void add(MenuItem item) {
        items.add(item);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        View rowView = convertView;
        if (null == rowView) {
            holder = new ViewHolder();
            // The context must be an Activity, or this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate(R.layout.menu_item, parent, false);
            holder.titleView = (TextView) rowView.findViewById(R.id.tvTitleMenu);
            holder.badgeView = (TextView) rowView.findViewById(R.id.tvNumberInbox);
            holder.iconView = (ImageView) rowView.findViewById(R.id.ivIconMenu);
            rowView.setTag(holder);
        }
        else {
            holder = (ViewHolder) rowView.getTag();
        }
        MenuItem item = getItem(position);
        assert item != null;
        holder.iconView.setImageResource(item.getIcon());
        holder.titleView.setText(item.getTitle());
        // The badge count is read fresh on every bind, so re-rendering the list shows the current
        // inbox number.
        if (item.getId() == MenuItem.INBOX) {
            int count = RVSSettingDB.getInstance(context).getInboxNumber();
            if (count > 0) {
                holder.badgeView.setVisibility(View.VISIBLE);
                holder.badgeView.setText(String.valueOf(count));
            }
            else {
                holder.badgeView.setVisibility(View.GONE);
                holder.badgeView.setText(String.valueOf(count));
            }
        }
        else {
            // Rows are recycled, so the badge must be hidden explicitly or a reused inbox row
            // would show its count on another entry.
            holder.badgeView.setVisibility(View.GONE);
        }
        return rowView;
    }

    @Override
    @Nullable
    public MenuItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Linear scan returning the index of the first item with this id, or -1 when none matches.
     */
    public int getPositionById(int id) {
        int index = 0;
        for (MenuItem mi : items) {
            if (mi.getId() == id) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public static class ViewHolder {
        private ImageView iconView;
        private TextView titleView, badgeView;
    }
}
