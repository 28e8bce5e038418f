/*
 * Array adapter over a fixed string array whose drop-down rows are inflated from the layout given
 * to the constructor and filled into its spinnerTextCab text view. The closed spinner view is left
 * to ArrayAdapter's default view, built from the same layout.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.mivitra.taxidriver.R;

public class CustomReportAdapter extends ArrayAdapter<String> implements SpinnerAdapter {
    private String[] items;
    private Activity activity;
    private int layoutResId;
    public CustomReportAdapter(Activity context, int layoutResource,String[] objects) {
        super(context, layoutResource, objects);
        this.activity = context;
        this.items = objects;
        this.layoutResId = layoutResource;
    }
    public class ViewHolder {
        TextView label;
    }
    /**
     * Reuses convertView when one is passed and takes its ViewHolder from the tag, which skips the
     * findViewById lookup; otherwise it inflates a new row with attachToRoot false, since the
     * spinner attaches the row itself. The label text is read by position from the constructor's
     * array, not through getItem.
     */
    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View row = convertView;
        if (row == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);
            holder.label = (TextView) row.findViewById(R.id.spinnerTextCab);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        holder.label.setText(items[position]);
        return row;
    }
}
