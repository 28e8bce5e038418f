/*
 * Lists inbox messages, showing unread ones with a bold subject and an icon, and filters them by
 * subject text. The adapter keeps its own items list, which getItem, getCount and getPosition read
 * in place of the base class storage. The first filter run snapshots items into originalItems.
 * After that, add, insert, remove and clear update both lists under one lock, and each filter
 * result replaces items with a new list built from the snapshot.
 */
package com.mivitra.taxidriver.client.feature.inbox;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.model.Inbox;
import com.mivitra.taxidriver.client.core.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class InboxAdapter extends ArrayAdapter<Inbox> {
    /**
     * Guards both lists while the filter's worker thread copies them and the mutators change them.
     */
    private final Object lock = new Object();
    private int itemLayoutRes;
    private Context context;
    private List<Inbox> items;
    /**
     * Stays null until the first filter run, then holds the full unfiltered set that every later
     * filter starts from.
     */
    private ArrayList<Inbox> originalItems;

    public InboxAdapter(Context context, int itemLayoutId, List<Inbox> items) {
        super(context, itemLayoutId, items);
        this.itemLayoutRes = itemLayoutId;
        this.context = context;
        // The caller's list is used directly by the overrides below until a filter result replaces
        // it.
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = ((Activity)context).getLayoutInflater().inflate(itemLayoutRes, parent, false);
            holder.subjectText = (TextView) convertView.findViewById(R.id.tvSubject);
            holder.timeText = (TextView) convertView.findViewById(R.id.tvTimeInbox);
            holder.readIcon = (ImageView) convertView.findViewById(R.id.icRead);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Inbox inbox = this.getItem(position);

        if (inbox != null) {
            holder.subjectText.setText(inbox.getSubject());
            // Read rows reset both the typeface and the icon, since a recycled row may still carry
            // unread styling.
            if(!inbox.isRead()){
                holder.subjectText.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                holder.readIcon.setVisibility(View.VISIBLE);
            }else {
                holder.subjectText.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                holder.readIcon.setVisibility(View.INVISIBLE);
            }
            holder.timeText.setText(DateUtils.formatDateInBox(inbox.getCreatedDate(),context));
        }

        return convertView;
    }

    @Override
    public Inbox getItem(int position) {
        // After filtering this is the filtered subset, so positions refer to visible rows.
        return this.items.get(position);
    }

    @Override
    public int getPosition(Inbox item) {
        return items.indexOf(item);
    }

    @Override
    public void addAll(Collection<? extends Inbox> collection) {
        synchronized (lock) {
            // The master copy is updated too so new items appear again when the filter is cleared;
            // before any filtering there is no copy.
            if (originalItems != null) {
                originalItems.addAll(collection);
            }

            items.addAll(collection);
        }

        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.clear();
            }

            items.clear();
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public void insert(Inbox inbox, int index) {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.add(index, inbox);
            }

            items.add(index, inbox);
        }

        notifyDataSetChanged();
    }

    @Override
    public void remove(Inbox inbox) {
        synchronized (lock) {
            if (originalItems != null) {
                // Removes the first equal element from each list; an absent item leaves them
                // unchanged.
                originalItems.remove(inbox);
            }

            items.remove(inbox);
        }

        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new ArraysFilter();
    }

    public class ArraysFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // performFiltering runs on a worker thread; the snapshot is taken only once, from
            // whatever items holds at that moment.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<>(items);
                }
            }

            // A null or empty constraint restores a copy of the whole master list.
            if (constraint == null || constraint.length() == 0) {
                ArrayList<Inbox> list;

                synchronized (lock) {
                    list = new ArrayList<>(originalItems);
                }

                results.values = list;
                results.count = list.size();
            } else {
                // Matching is a case-insensitive substring test, so searching "pay" matches the
                // subject "Payment due".
                String searchText = constraint.toString().toLowerCase();

                ArrayList<Inbox> values;

                synchronized (lock) {
                    values = new ArrayList<>(originalItems);
                }

                final ArrayList<Inbox> newValues = new ArrayList<>();

                for (final Inbox value : values) {
                    final String valueText = value.getSubject().toLowerCase();
                    if (!TextUtils.isEmpty(valueText)) {
                        if (valueText.contains(searchText)) {
                            newValues.add(value);
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. From here on, adapter edits change this new list and
            // originalItems, not the list passed to the constructor.
            items = (ArrayList<Inbox>) results.values;
            notifyDataSetChanged();
        }
    }

    private class ViewHolder {
        TextView subjectText;
        TextView timeText;
        ImageView readIcon;
    }
}
