/*
 * Wraps a booking list adapter and adds a day header to the top of each row. Each row is a
 * vertical LinearLayout: child 0 is a header TextView and child 1 is the linked adapter's view,
 * which is handed back to that adapter for recycling. headerVisibility hides a header when the
 * previous row has the same day, and makes it INVISIBLE for the first visible row, whose day the
 * pinned view shows instead. makeSectionInvisibleIfFirstInList must be called on every scroll: it
 * records the first visible position, updates the pinned text and recomputes the visibility of
 * every header still bound. Every item must be a Book, because getSectionName casts to it.
 */
package com.mivitra.taxidriver.client.core.selection;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.utils.DateUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

/**
 * Shows the rows of a booking adapter under section headers: the pickup day, or "now" for a
 * booking without pickup time. A header shows above the first row of its section. Positions are
 * those of the linked adapter. The header of the first visible row is hidden, since the
 * SectionListView draws that section pinned on top.
 */
public class SelectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private final LayoutInflater inflater;
    private final ListAdapter linkedAdapter;
    /**
     * Belongs to this adapter and is drawn by SectionListView; it is not part of any row.
     */
    private final TextView pinnedSection;
    /**
     * Maps each header view to the position it was last bound to. Weak keys let rows that the list
     * drops fall out of the map, and a recycled header overwrites its old entry.
     */
    private final Map<TextView, Integer> sectionViews = new WeakHashMap<>();
    private AdapterView.OnItemClickListener onItemClickListener;
    /**
     * Defaults to 0 until the first scroll callback arrives.
     */
    private int firstVisibleItem;

    public SelectionAdapter(LayoutInflater inflater, ListAdapter linkedAdapter) {
        this.inflater = inflater;
        this.linkedAdapter = linkedAdapter;
        pinnedSection = newSectionView(inflater.getContext());
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getCount() {
        return linkedAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return linkedAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return linkedAdapter.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is always a row built by this adapter, so the cast holds.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(inflater.getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            row.addView(newSectionView(inflater.getContext()));
        }
        // The row's old item view is given to the linked adapter as its convertView so that it can
        // reuse it.
        View oldItem = row.getChildCount() > 1 ? row.getChildAt(1) : null;
        View item = linkedAdapter.getView(position, oldItem, row);
        // A new view replaces the old one in slot 1, which keeps the header at index 0.
        if (item != oldItem) {
            if (oldItem != null) {
                row.removeView(oldItem);
            }
            row.addView(item);
        }
        TextView section = (TextView) row.getChildAt(0);
        section.setText(getSectionName(position));
        // Recorded so that scroll updates can change this header's visibility without binding the
        // row again.
        sectionViews.put(section, position);
        section.setVisibility(headerVisibility(position));
        return row;
    }

    /**
     * Positions match those of the linked adapter, so the call is passed on without translation.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(parent, view, position, id);
        }
    }

    /**
     * Called on scroll: the pinned header takes the section of the first visible row, whose own
     * header hides under it.
     */
    public void makeSectionInvisibleIfFirstInList(int firstVisibleItem) {
        this.firstVisibleItem = firstVisibleItem;
        // An empty or shrunk list leaves the pinned text as it was instead of reading past the
        // end.
        if (firstVisibleItem < getCount()) {
            pinnedSection.setText(getSectionName(firstVisibleItem));
        }
        for (Map.Entry<TextView, Integer> entry : sectionViews.entrySet()) {
            // A row bound before the list shrank may hold a position past its end.
            if (entry.getValue() < getCount()) {
                entry.getKey().setVisibility(headerVisibility(entry.getValue()));
            }
        }
    }

    View getPinnedSection() {
        return pinnedSection;
    }

    /**
     * If rows 0 and 1 share the same day, row 1 gets GONE. Row 0 gets INVISIBLE while it is the
     * first visible row, which keeps its height so the row does not jump under the pinned header.
     */
    private int headerVisibility(int position) {
        if (position > 0 && getSectionName(position).equals(getSectionName(position - 1))) {
            return View.GONE;
        }
        return position == firstVisibleItem ? View.INVISIBLE : View.VISIBLE;
    }

    /**
     * An empty pickup time, or a null result from DateUtils.parseDate, gives "now". Otherwise it
     * returns the medium date in the pickup's own time zone, so the day matches the pickup
     * location and not the device.
     */
    private String getSectionName(int position) {
        Book book = (Book) linkedAdapter.getItem(position);
        Date date = TextUtils.isEmpty(book.getPickUpTime()) ? null
                : DateUtils.parseDate(book.getPickUpTime(), book.getPickup().getTimezone());
        if (date == null) {
            return inflater.getContext().getString(R.string.now);
        }
        // A new DateFormat is made on each call because the time zone is set per booking.
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // Java's TimeZone.getTimeZone returns GMT for an id it does not recognise.
        format.setTimeZone(TimeZone.getTimeZone(book.getPickup().getTimezone()));
        return format.format(date);
    }

    private static TextView newSectionView(Context context) {
        TextView view = new TextView(context);
        // 8 dp in pixels: at density 2 this is 16 px top and bottom and 32 px on the sides.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(2 * padding, padding, 2 * padding, padding);
        view.setBackgroundColor(0xFFEEEEEE);
        return view;
    }
}
