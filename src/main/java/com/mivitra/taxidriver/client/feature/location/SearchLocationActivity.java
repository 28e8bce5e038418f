/*
 * Lets the user search for a place and returns the chosen one to the caller as a
 * SearchDetailResponse under SEARCH_RESULT. Each change in the search box is debounced by one
 * second through SearchRunnable, which records the normalized query and starts either a Google
 * Places autocomplete on a background AsyncTask or, when inChina is set, the searchTencent server
 * call. Results fill the current SearchLocationFragment's list. A tapped row comes back as a
 * PlaceAutocomplete event to onItemClick, which fetches place details and lets onPlaceDetail
 * geocode once more if needed before finishing. The Google client connects in onStart and
 * disconnects in onStop.
 */
package com.mivitra.taxidriver.client.feature.location;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import butterknife.InjectView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.maps.PlaceAutocomplete;
import com.mivitra.taxidriver.client.core.maps.PlaceDetailAutocomplete;
import com.mivitra.taxidriver.client.core.maps.PlaceDetailResponse;
import com.mivitra.taxidriver.client.core.maps.SearchDetailResponse;
import com.mivitra.taxidriver.client.core.model.book.BookingLocation;
import com.mivitra.taxidriver.client.core.selection.TabLayout;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchLocationActivity extends DriverActivity implements SearchView.OnCloseListener, SearchView.OnQueryTextListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
    public static final String SEARCH_TYPE = "searchType";
    /**
     * Result-intent key under which onItemClick and onPlaceDetail put the SearchDetailResponse.
     */
    public static final String SEARCH_RESULT = "searchResult";
    /**
     * The last query accepted by SearchRunnable, lower-cased and trimmed. showResults compares
     * against it to drop stale results, and searchTencent's callback passes it to the list.
     */
    String query;
    String placeId;
    /**
     * Reset on each tap and set before the geocode retry, so onPlaceDetail geocodes at most once
     * per selection and cannot loop.
     */
    boolean geocodeAttempted;
    CharSequence description;
    /**
     * Handler on the UI thread for the one-second debounce. pendingSearch is the runnable still
     * waiting, so that a newer keystroke can cancel it.
     */
    private Handler handler = new Handler();
    private SearchRunnable pendingSearch;
    private GoogleApiClient apiClient;
    /**
     * Read from DeviceDB in onCreate, and set by showResults when Google returns nothing. Once it
     * is true, later searches skip Google.
     */
    private boolean inChina;
    public enum SearchType {
        pickup, drop
    }
    @InjectView(R.id.pagerTabStrip)
    TabLayout mPagerTabStrip;
    @InjectView(R.id.pager)
    ViewPager mViewPager;

    /**
     * SearchRunnable starts a search only while this is true; onPageSelected updates it from
     * isGoogleTab.
     */
    private boolean googleTabSelected = true;

    @Override
    protected int getLayoutId() {
        return R.layout.pager_view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The pager must exist before any query arrives, because SearchRunnable and onPageSelected
        // reach the fragment through its adapter.
        setupViewPager();
        // Built here but connected only in onStart; searchGoogle checks isConnected before
        // querying.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        inChina = DeviceDB.getInstance(this).isInChina();
    }

    private void setupViewPager() {
        //viewpager
        mViewPager.setAdapter(new SearchLocationPagerAdapter(getSupportFragmentManager()));
        mPagerTabStrip.setViewPager(mViewPager);
        mPagerTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Re-runs the current query through the debounce when no query has been accepted
                // yet or when the newly shown fragment's queryText differs from it. A fragment
                // already showing query is left alone.
                googleTabSelected = isGoogleTab(position);
                if (query == null || (getFragmentAt(mViewPager.getCurrentItem()).queryText == null
                        || !getFragmentAt(mViewPager.getCurrentItem()).queryText.equals(query))) {
                    onQueryTextChange(query);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // getCount returns 1, so position 0 is the only page and googleTabSelected stays true.
        mViewPager.setCurrentItem(0);
    }

    /**
     * Returns null until the adapter has instantiated the page, because getFragment finds
     * fragments by the tag recorded in instantiateItem.
     */
    private SearchLocationFragment getFragmentAt(int position) {
        return (SearchLocationFragment) ((SearchLocationPagerAdapter)mViewPager.getAdapter()).getFragment(position);
    }

    @Subscribe
    public void onItemClick(PlaceAutocomplete result) {
        // A suggestion with a placeId needs a details request. One without a placeId but already
        // carrying a BookingLocation is returned to the caller at once. Any other tap does
        // nothing.
        if (!TextUtils.isEmpty(result.placeId)) {
            // Kept in fields because the later geocode retry needs placeId and the address
            // trimming needs description.
            placeId = String.valueOf(result.placeId);
            description = result.description;
            geocodeAttempted = false;
            // A failed request passes an empty PlaceDetailResponse, so onPlaceDetail runs either
            // way.
            provideQUpLocationClient(false)
                    .detailGG(placeId, Locale.getDefault().getLanguage(),
                            getString(R.string.aipKey_detail), new Callback<PlaceDetailResponse>() {
                        @Override
                        public void success(PlaceDetailResponse placeDetailResponse, Response response) {
                            onPlaceDetail(placeDetailResponse);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            onPlaceDetail(new PlaceDetailResponse());
                        }
                    });
        } else if (result.getSearchDetail() != null){
            // The launching intent is reused as the result, so any extras it arrived with go back
            // along with SEARCH_RESULT.
            Intent returnData = getIntent();
            SearchDetailResponse searchDetailResponse = new SearchDetailResponse(result.getSearchDetail());
            returnData.putExtra(SEARCH_RESULT, searchDetailResponse);
            setResult(Activity.RESULT_OK, returnData);
            finish();
        }
    }

    /**
     * Returns the selected place to the caller, geocoding it once more if needed.
     * @param placeDetail Result from place detail
     */
    @Subscribe
    public void onPlaceDetail(PlaceDetailResponse placeDetail) {
        try {
            // A null BookingLocation leads to the error toast, and the activity stays open for
            // another choice.
            BookingLocation bookingLocation = placeDetail.getSearchDetail();
            if (bookingLocation != null) {
                //check type, geocode again
                if (bookingLocation.getAddress().equals(bookingLocation.getVicinity()) && !geocodeAttempted) {
                    // An address equal to the vicinity is treated as too coarse, so the place is
                    // geocoded by placeId once. Setting the flag first makes the second pass take
                    // the else branch even if address and vicinity still match.
                    geocodeAttempted = true;
                    provideQUpLocationClient(false)
                            .geocodeDetailGG(placeId, Locale.getDefault().getLanguage(),
                                    getString(R.string.aipKey_detail), new Callback<PlaceDetailResponse>() {
                                @Override
                                public void success(PlaceDetailResponse placeDetailResponse, Response response) {
                                    onPlaceDetail(placeDetailResponse);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    onPlaceDetail(new PlaceDetailResponse());
                                }
                            });
                } else {
                    Intent returnData = getIntent();
                    //check setting show full address name or not.
                    //When it is set, drop the last comma-separated part of the address name
                    FleetInfoDB fleetDB = FleetInfoDB.getInstance(SearchLocationActivity.this);
                    if (fleetDB.getGoogleAddressFormat() == 1) {
                        try {
                            // For the description "12 Main St, Springfield, USA" this leaves "12
                            // Main St, Springfield". With no comma, lastIndexOf gives -1,
                            // substring throws, and the catch keeps the full description, which
                            // still replaces the address below.
                            description = description.toString().substring(0, description.toString().lastIndexOf(","));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Applied only for format 1; otherwise the address from the details
                        // response is returned unchanged.
                        bookingLocation.setAddress(description.toString());
                    }
                    SearchDetailResponse searchDetailResponse = new SearchDetailResponse(bookingLocation);
                    returnData.putExtra(SEARCH_RESULT, searchDetailResponse);
                    setResult(Activity.RESULT_OK, returnData);
                    finish();
                }
            } else {
                Messages.showToast(this, R.string.google_location_error, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_search, menu);
        // setupSearchView needs the inflated actionSearch item.
        setupSearchView(menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button cancels the same way as back, so the caller receives RESULT_CANCELED with
        // no SEARCH_RESULT.
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupSearchView(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.actionSearch);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Shown expanded so the user can type at once instead of first tapping the search icon.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);

        searchView.setQueryHint(getString(R.string.hint_destination_location));
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to the SearchView's default handling; searches are
        // driven only by text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each change cancels the search still pending and schedules a new one 1000 ms later.
        // Typing "abc" quickly therefore runs only the search for "abc", one second after the last
        // key.
        if (pendingSearch != null) {
            handler.removeCallbacks(pendingSearch);
        }
        pendingSearch = new SearchRunnable(newText);
        handler.postDelayed(pendingSearch, 1000);
        return true;
    }

    @Override
    public boolean onClose() {
        // Returning false keeps the SearchView's default close behaviour.
        return false;
    }

    /**
     * Runs searchGoogle off the UI thread for one query and hands the list to showResults on the
     * UI thread.
     */
    public class GetPlaceBackground extends AsyncTask<Void, Void, ArrayList<PlaceAutocomplete>> {
        CharSequence query;
        LatLngBounds bounds;

        GetPlaceBackground(CharSequence query, LatLngBounds bounds) {
            this.query = query;
            this.bounds = bounds;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<PlaceAutocomplete> doInBackground(Void... params) {
            // Runs on a worker thread, so the blocking await in searchGoogle does not freeze the
            // UI.
            return searchPlaces(params);
        }

        @Override
        protected void onPostExecute(ArrayList<PlaceAutocomplete> placeAutocompletes) {
            showResults(placeAutocompletes);
        }

        protected void showResults(ArrayList<PlaceAutocomplete> placeAutocompletes) {
            // Results of an older search are dropped once a newer query has been started.
            if (!query.toString().toLowerCase().trim().equals(SearchLocationActivity.this.query)) {
                return;
            }
            // A null list, from a disconnected client or a failed status, is handled like an empty
            // one.
            if (placeAutocompletes != null && !placeAutocompletes.isEmpty()) {
                getFragmentAt(mViewPager.getCurrentItem()).updateViewPlace(placeAutocompletes, SearchLocationActivity.this.query);
            } else {
                DeviceDB db = DeviceDB.getInstance(SearchLocationActivity.this);
                // An empty Google result on a device that DeviceDB reports as in China switches to
                // searchTencent. It also sets inChina, so SearchRunnable skips Google from then
                // on.
                if (db.isInChina()) {
                    inChina = true;
                    searchTencent(query);
                } else {
                    Messages.showToast(SearchLocationActivity.this, R.string.google_location_error, false);
                }
            }

        }

        protected ArrayList<PlaceAutocomplete> searchPlaces(Void... nothing) {
            return searchGoogle(query, bounds);
        }
    }

    /**
     * Blocking autocomplete call, run from GetPlaceBackground's worker thread. It waits up to 60
     * seconds for predictions biased to bounds, copies them into PlaceAutocomplete items, and
     * releases the buffer on both the success path and the error path. It returns null when the
     * client is not connected or the status is not a success.
     */
    private ArrayList<PlaceAutocomplete> searchGoogle(CharSequence constraint, LatLngBounds bounds) {
        if (apiClient.isConnected()) {
            Log.i(tag, "Starting autocomplete query for: " + constraint);
            PendingResult<AutocompletePredictionBuffer> results =
                    Places.GeoDataApi
                            .getAutocompletePredictions(apiClient, constraint.toString(),
                                    bounds, null);
            AutocompletePredictionBuffer autocompletePredictions = results
                    .await(60, TimeUnit.SECONDS);

            final Status status = autocompletePredictions.getStatus();
            if (!status.isSuccess()) {
                Log.e(tag, "Error getting autocomplete prediction API call: " + status.toString());
                autocompletePredictions.release();
                Messages.showToast(SearchLocationActivity.this, R.string.google_location_error, false);
                return null;
            }

            Log.i(tag, "Query completed. Received " + autocompletePredictions.getCount()
                    + " predictions.");

            Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
            // Predictions are copied out because buffer entries cannot be used after release.
            // getFullText(null) gives the text with no highlight style.
            ArrayList<PlaceAutocomplete> resultList = new ArrayList<>(autocompletePredictions.getCount());
            while (iterator.hasNext()) {
                AutocompletePrediction prediction = iterator.next();
                PlaceAutocomplete placeAutocomplete = new PlaceAutocomplete(prediction.getPlaceId(),
                        prediction.getFullText(null), prediction.getPlaceTypes());
                resultList.add(placeAutocomplete);
            }

            // Buffer release
            autocompletePredictions.release();

            return resultList;
        }
        Log.e(tag, "Google API client is not connected for autocomplete query.");
        return null;
    }

    /**
     * Single-page adapter that remembers the tag of each fragment it instantiates, so the activity
     * can reach the live fragment by position through getFragment.
     */
    public class SearchLocationPagerAdapter extends FragmentPagerAdapter {

        private Map<Integer, String> fragmentTags;
        private FragmentManager fragmentManager;

        SearchLocationPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentManager = fm;
            fragmentTags = new HashMap<Integer, String>();
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the manager has no fragment for the
            // position yet, so a restored fragment is reused.
            return new SearchLocationFragment();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The tag is recorded for created and restored fragments alike, because both pass
            // through here.
            Object obj = super.instantiateItem(container, position);
            if (obj instanceof Fragment) {
                // record the fragment tag here.
                Fragment f = (Fragment) obj;
                fragmentTags.put(position, f.getTag());
            }
            return obj;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // While getCount is 1 only position 0 is asked for, so the title is the google string.
            switch (position) {
                case 0:
                    return getString(R.string.google);
                case 1:
                    return getString(R.string.foursquare);
                default:
                    return getString(R.string.google);
            }
        }

        public Fragment getFragment(int position) {
            String tag = fragmentTags.get(position);
            if (TextUtils.isEmpty(tag))
                return null;
            return fragmentManager.findFragmentByTag(tag);
        }

    }

    /**
     * Position 0 is the only position treated as the Google tab.
     */
    private boolean isGoogleTab(int position) {
        switch (position) {
            case 0:
                return true;
            case 1:
                return false;
            default:
                return false;
        }
    }


    /**
     * Debounced search for one snapshot of the search text, run on the UI thread by the handler.
     */
    private class SearchRunnable implements Runnable {
        private final String query;

        SearchRunnable(String query) {
            this.query = query;
        }

        @Override
        public void run() {
            SearchLocationFragment fragment = getFragmentAt(mViewPager.getCurrentItem());
            // Skips the search when the fragment is not created yet, when it already shows this
            // normalized query, or when the text is empty.
            if (fragment != null && (fragment.queryText == null
                    || !fragment.queryText.equals(query.toLowerCase().trim())) && !TextUtils.isEmpty(query)) {
                // Stored before the search starts, so showResults can tell this search's results
                // from older ones.
                SearchLocationActivity.this.query = query.toLowerCase().trim();
                DeviceDB db = DeviceDB.getInstance(SearchLocationActivity.this);
                Location location = db.getLastKnowLocation();
                if (location == null) {
                    // Without a stored last location, the bounds fall back to latitude 0,
                    // longitude 0.
                    location = new Location("");//provider name is unnecessary
                    location.setLatitude(0.0);
                    location.setLongitude(0.0);
                }

                if (googleTabSelected) {
                    if (!inChina) {
                        // Bounds built from a single point have zero size and only bias the
                        // autocomplete toward that point.
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
                        // From API 11 the task runs on the thread pool, so several searches can
                        // overlap and finish out of order; the stale check in showResults covers
                        // that.
                        if (Build.VERSION.SDK_INT >= 11) {
                            new GetPlaceBackground(query, builder.build()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new GetPlaceBackground(query, builder.build()).execute();
                        }
                    } else {
                        searchTencent(query);
                    }
                }
            }
        }
    }

    /**
     * Asks the client from provideQUpLocationClient(true) for suggestions, using the fleet id and
     * token map from DeviceDB. It shows them in the current fragment, passing the activity's query
     * field rather than the query argument.
     */
    private void searchTencent(CharSequence query) {
        DeviceDB db = DeviceDB.getInstance(this);
        provideQUpLocationClient(true)
                .autocomplete(db.getFleetId(), db.getTokenMap(), query.toString()
                        , "YOUR_APP_ID", "tencent", new Callback<PlaceDetailAutocomplete>() {
                    @Override
                    public void success(PlaceDetailAutocomplete placeDetailAutocomplete, Response response) {
                        try {
                            Log.e(tag, "callTencent success");
                            // A null body or a failed call shows the server_unavailable toast and
                            // leaves the list unchanged.
                            if (placeDetailAutocomplete != null) {
                                getFragmentAt(mViewPager.getCurrentItem()).updateViewPlace(placeDetailAutocomplete.getAutocompleteList(), SearchLocationActivity.this.query);
                            } else {
                                Messages.showToast(SearchLocationActivity.this, R.string.server_unavailable, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        Messages.showToast(SearchLocationActivity.this, R.string.server_unavailable, false);
                        Log.e(tag, "callTencent fail");
                    }
                });
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The connection callbacks only log; searchGoogle checks the connection state itself on
        // each query.
        Log.d(tag, "mGoogleApiClient onConnected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(tag, "mGoogleApiClient onConnectionSuspended : i = " + i);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e(tag, "mGoogleApiClient onConnectionFailed");
    }


    /*lifecycle methods*/
    @Override
    protected void onStart() {
        super.onStart();
        // Connecting here and disconnecting in onStop ties the client to visibility. A search that
        // runs while the client is disconnected gets null from searchGoogle.
        apiClient.connect();
    }

    @Override
    protected void onStop() {
        apiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back always cancels, so the caller gets RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }
}
