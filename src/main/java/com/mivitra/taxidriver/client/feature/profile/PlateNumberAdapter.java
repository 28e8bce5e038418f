/*
 * Backs the plate list with its own items list rather than ArrayAdapter's storage, and tracks
 * which plate is selected. A selection comes either from a plate flagged as default, which a radio
 * tap sets, or from the vehicle id the activity hands in. getView records the matching plate and
 * position as rows are drawn. The first filter copies the full list into originalItems and then
 * replaces items with the matches, so from then on items is the visible subset and originalItems
 * the complete list.
 */
package com.mivitra.taxidriver.client.feature.profile;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.model.setting.PlateNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class PlateNumberAdapter extends ArrayAdapter<PlateNumber> {
    /**
     * Holds the visible rows, and is replaced as a whole by publishResults.
     */
    private List<PlateNumber> items;
    /**
     * Guards copies to and from originalItems, because performFiltering runs on a worker thread.
     */
    private final Object lock = new Object();
    /**
     * Null until the first filter runs; after that it holds the full list while items may hold a
     * subset.
     */
    private ArrayList<PlateNumber> originalItems;
    /**
     * A radio tap clears this, so afterwards only the isDefault flag marks the choice.
     */
    private String selectedVehicleId;

    private PlateNumber selectedPlate = null;
    /**
     * Stays -1 until getView draws the row matching selectedVehicleId, and is reset to -1 on every
     * radio tap.
     */
    private int selectedPosition = -1;

    /**
     * Returns the plate getView recorded if there is one. Otherwise it scans the full list for the
     * first plate that is default or whose id equals selectedVehicleId, and returns null if none
     * match. Example: before any row is drawn, with plate A flagged default ahead of plate B
     * matching the id, it returns A.
     */
    PlateNumber getSelectedPlate() {
        if (selectedPlate == null) {
            List<PlateNumber> source = originalItems != null ? originalItems : items;
            for (PlateNumber plate : source) {
                if (plate.isDefault() || (!TextUtils.isEmpty(selectedVehicleId) &&
                    selectedVehicleId.equals(plate.get_id()))) {
                    return plate;
                }
            }
        }
        return selectedPlate;
    }

    int getSelectedPosition() {
        return selectedPosition;
    }

    private Activity activity;

    PlateNumberAdapter(Activity activity) {
        // Resource 0 is passed because getView inflates its own layout; ArrayAdapter's own list
        // stays empty.
        super(activity, 0);
        this.activity = activity;
        this.items = new ArrayList<>();
    }

    void setSelectedVehicleId(String selectedVehicleId) {
        this.selectedVehicleId = selectedVehicleId;
    }

    @Override
    public void addAll(@NonNull Collection<? extends PlateNumber> collection) {
        // Appends to items only; once a filter has run, originalItems does not get these
        // additions.
        items.addAll(collection);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Counts the visible subset.
        return items.size();
    }

    @Override
    public PlateNumber getItem(int position) {
        // An index outside items falls back to the same index in originalItems.
        try {
            return items.get(position);
        } catch (Exception e) {
            return originalItems.get(position);
        }
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled: the holder caches the three child views, so findViewById runs only
        // when a row is first inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.item_plate_number, parent, false);
            holder.radioButton = (RadioButton) convertView.findViewById(R.id.rdbPlate);
            holder.typeView = (TextView) convertView.findViewById(R.id.tvCType);
            holder.plateNumberView = (TextView) convertView.findViewById(R.id.tvPlt);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PlateNumber plateNumber = getItem(position);
        assert (plateNumber != null);
        // The label is vhcId-plate, so vhcId 12 with plate ABC123 shows 12-ABC123, and a missing
        // vhcId shows only the plate. With no plate number, the text and type keep whatever the
        // recycled row held.
        if (!TextUtils.isEmpty(plateNumber.getPlateNumber())) {
            if (!TextUtils.isEmpty(plateNumber.getVhcId())) {
                holder.plateNumberView.setText(String.format("%s-%s", plateNumber.getVhcId(), plateNumber.getPlateNumber()));
            } else {
                holder.plateNumberView.setText(plateNumber.getPlateNumber());
            }
            holder.typeView.setText(plateNumber.getType().getName());
        }
        // The check is cleared first because recycled rows keep their previous checked state.
        holder.radioButton.setChecked(false);
        // A default plate takes priority over an id match and does not update selectedPosition.
        if (plateNumber.isDefault()) {
            holder.radioButton.setChecked(true);
            selectedPlate = plateNumber;
        } else if (!TextUtils.isEmpty(selectedVehicleId) &&
            selectedVehicleId.equals(plateNumber.get_id())) {
            holder.radioButton.setChecked(true);
            selectedPlate = plateNumber;
            selectedPosition = position;
        }
        // A tap clears the default flag across the full and visible lists and sets it on the
        // tapped row. It also drops selectedVehicleId so the old preselection no longer checks a
        // row, and redraws so only the one default plate shows checked.
        holder.radioButton.setOnClickListener(v -> {
            if (originalItems != null) {
                for (int j = 0; j < originalItems.size(); j++) {
                    originalItems.get(j).setDefault(false);
                }
            }
            for (int j = 0; j < items.size(); j++) {
                // position is captured from this getView call, so it indexes the visible list as
                // it was when the row was drawn.
                if (j == position) {
                    items.get(position).setDefault(true);
                } else {
                    items.get(j).setDefault(false);
                }
            }
            selectedVehicleId = null;
            selectedPosition = -1;
            notifyDataSetChanged();
        });

        return convertView;
    }

    @NonNull
    @Override
    public android.widget.Filter getFilter() {
        // Each call returns a new filter; all of them share state through originalItems and lock.
        return new Filter();
    }

    private class ViewHolder {
        RadioButton radioButton;

        TextView plateNumberView;
        TextView typeView;
    }

    private class Filter extends android.widget.Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The first run snapshots the full list, and every later run filters from that
            // snapshot rather than from the current visible subset.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<>(items);
                }
            }

            // An empty or null query restores a copy of the full list.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<PlateNumber> list;
                synchronized (lock) {
                    list = new ArrayList<>(originalItems);
                }
                results.values = list;
                results.count = list.size();
            } else {
                // Matching is a case-insensitive substring test on getPlateNumberForSearch: the
                // query "ab" matches "XAB12" because "xab12" contains "ab".
                String prefixString = prefix.toString().toLowerCase();
                ArrayList<PlateNumber> values;
                synchronized (lock) {
                    values = new ArrayList<>(originalItems);
                }
                ArrayList<PlateNumber> newValues = new ArrayList<>();

                for (PlateNumber value : values) {
                    final String val = value.getPlateNumberForSearch().toLowerCase();
                    if (!TextUtils.isEmpty(val) && val.contains(prefixString)) {
                        newValues.add(value);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The result list becomes items. Its PlateNumber objects are the same ones held in
            // originalItems, so default flags stay in step between the two lists.
            PlateNumberAdapter.this.items = (ArrayList<PlateNumber>) results.values;
            if (items != null)
                PlateNumberAdapter.this.notifyDataSetChanged();
        }
    }

}
