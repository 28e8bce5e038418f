/*
 * Renders PlaceAutocomplete suggestions as list rows that show only each item's description. A new
 * row is inflated once and keeps a holder as its tag, so a recycled row reuses its text view
 * without another lookup.
 */
package com.mivitra.taxidriver.client.feature.location;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.maps.PlaceAutocomplete;

public class PlaceAdapter extends ArrayAdapter<PlaceAutocomplete> {

    /**
     * Must be an Activity, because getView casts it to reach the layout inflater; any other
     * Context type fails with a ClassCastException on the first row.
     */
    private Context context;

    public PlaceAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            // Inflate a new view and setup the view holder for future use
            convertView = ((Activity) context).getLayoutInflater().inflate(
                    R.layout.search_location_item, parent, false);
            holder.nameView = (TextView) convertView.findViewById(R.id.tvNameLocation);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder set as its tag.
            holder = (ViewHolder) convertView.getTag();
        }
        final PlaceAutocomplete item = getItem(position);
        holder.nameView.setText(item.description);

        return convertView;
    }


    /**
     * View holder containing the text view.
     */
    private class ViewHolder {
        TextView nameView;
    }
}
