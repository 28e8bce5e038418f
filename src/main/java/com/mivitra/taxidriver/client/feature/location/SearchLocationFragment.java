/*
 * Shows place suggestions in a list and posts the tapped PlaceAutocomplete on the bus, where
 * SearchLocationActivity's @Subscribe onItemClick takes it.
 */
package com.mivitra.taxidriver.client.feature.location;

import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.maps.PlaceAutocomplete;

import java.util.List;

public class SearchLocationFragment extends DriverFragment {

    @InjectView(R.id.lvLocation)
    ListView mListViewLocation;
    /**
     * The query whose results the list shows; SearchRunnable and onPageSelected compare against it
     * to avoid repeating a search.
     */
    String queryText;

    @Override
    protected int getLayoutId() {
        return R.layout.search_location_fragment;
    }

    @OnItemClick(R.id.lvLocation)
    public void onItemClick(int position) {
        PlaceAutocomplete result = (PlaceAutocomplete) mListViewLocation.getAdapter().getItem(position);
        bus.post(result);
    }

    public void updateViewPlace(List<PlaceAutocomplete> placeAutocompletes, String query) {
        queryText = query;
        // A new adapter replaces the list's contents each time rather than appending to the old
        // ones.
        PlaceAdapter placeAdapter = new PlaceAdapter(getActivity());
        placeAdapter.addAll(placeAutocompletes);
        mListViewLocation.setAdapter(placeAdapter);
        placeAdapter.notifyDataSetChanged();
    }
}
