/*
 * Renders queue entries as rows, each with a radio button and a name, and checks only the row
 * whose position equals the stored selected index. Each row is inflated once from item_queue, and
 * its two views are cached in a holder stored as the row's tag so recycled rows skip the lookups.
 * setSelectedIndex stores a new index and asks the list to redraw, which moves the check mark.
 */
package com.mivitra.taxidriver.client.feature.home;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.model.QueueModel;

import java.util.List;

public class ListQueueAdapter extends ArrayAdapter<QueueModel> {

    private Context context;
    /**
     * Starts at 0, so the first row is checked until setSelectedIndex is called; an index outside
     * the list leaves no row checked.
     */
    private int selectedIndex = 0;

    public ListQueueAdapter(Context context, List<QueueModel> objects) {
        super(context, 0, objects);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        ViewHolder holder;
        QueueModel queue = this.getItem(position);

        if (convertView == null) {
            holder = new ViewHolder();
            // The cast requires the adapter to be built with an Activity context; any other
            // Context throws ClassCastException here.
            convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.item_queue, parent, false);
            holder.defaultRadio = (RadioButton) convertView.findViewById(R.id.cbDefault);
            holder.nameText = (TextView) convertView.findViewById(R.id.tvQueueName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set the state explicitly because a recycled row may still be checked from
        // its previous position.
        if (selectedIndex == position) {
            holder.defaultRadio.setChecked(true);
        } else {
            holder.defaultRadio.setChecked(false);
        }
        holder.nameText.setText(queue.getName());
        return convertView;
    }

    private final class ViewHolder {
        RadioButton defaultRadio;
        TextView nameText;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }
}
