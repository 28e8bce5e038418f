/*
 * Lets the driver pick a vehicle. On create it sends getCars and lists the reply, preselecting the
 * vehicle stored in OperationDB or, if that is empty, the one in DeviceDB. Saving sends setVehicle
 * with the chosen plate id. On success the returned vehicle is stored in both databases, the
 * join-queue flag is cleared, the plate is posted on the bus, and a bookIn request follows. The
 * bookIn reply ends the flow; when the screen was opened with from = 1, it also asks for
 * SelectCarActivity to finish and opens the main screen. The search box filters the list through
 * the adapter.
 */
package com.mivitra.taxidriver.client.feature.profile;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import butterknife.InjectView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.model.setting.PlateNumber;
import com.mivitra.taxidriver.client.core.model.setting.Vehicle;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;
import com.mivitra.taxidriver.client.feature.request.event.FinishEvent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlateNumberActivity extends DriverActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    private static final String EXTRA_FROM = "from";

    /**
     * CLEAR_TOP brings an existing instance in the task to the top and closes the activities above
     * it; from is read back into source in onCreate.
     */
    public static Intent getIntent(Context context, int from) {
        Intent intent = new Intent(context, PlateNumberActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_FROM, from);
        return intent;
    }

    @InjectView(R.id.lvPlateNumber)
    ListView lvPlateNumber;

    private PlateNumberAdapter adapter;
    /**
     * Only the value 1 changes behaviour, in finishVehicleSelection; 0 is used when the extra is
     * missing.
     */
    private int source = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        source = getIntent().getIntExtra(EXTRA_FROM, 0);
        adapter = new PlateNumberAdapter(this);
        lvPlateNumber.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        postAction(this::requestCars);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.plate_number_activity;
    }

    private void requestCars() {
        RequestEvent request = new RequestEvent("getCars", this);
        callSocket(request);
    }

    private void showPlateNumbers(JSONArray array) {
        // The anonymous TypeToken subclass keeps the List<PlateNumber> element type, so Gson
        // builds PlateNumber objects rather than generic maps.
        Type type = new TypeToken<List<PlateNumber>>() {}.getType();
        List<PlateNumber> list = new Gson().fromJson(array.toString(), type);
        if (list != null && !list.isEmpty()) {
            // OperationDB's vehicle id takes priority; DeviceDB is consulted only when that id is
            // empty or null.
            String selectedVehicleId = OperationDB.getInstance(this).getVehicle().getVehicleId();
            selectedVehicleId = TextUtils.isEmpty(selectedVehicleId) ?
                    DeviceDB.getInstance(this).getVehicle().getVehicleId()
                    : selectedVehicleId;
            // The id must be set before addAll, because addAll redraws the list and getView uses
            // the id to check a radio button and record selectedPosition.
            adapter.setSelectedVehicleId(selectedVehicleId);
            adapter.addAll(list);
            // getView is the only place selectedPosition is set, so the scroll is posted to run
            // after rows are drawn. It stays -1 when the preselected row matched through isDefault
            // or was never drawn.
            postAction(() -> {
                int selectedPosition = adapter.getSelectedPosition();
                lvPlateNumber.smoothScrollToPosition(selectedPosition);
            });
        } else {
            // An empty or null reply only shows a toast, and the list stays empty.
            Messages.showToast(this, getString(R.string.none_veh), true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_save_search, menu);
        // The search view is taken from the actionSearch item and given this activity's searchable
        // configuration; this activity handles text changes and close itself.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.actionSearch));
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconified(true);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save_plate) {
            saveSelectedVehicle();
        } else {
            // Any other item, including home, closes the screen without saving.
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.from_right_to_left, 0);
    }

    private void saveSelectedVehicle() {
        // getSelectedPlate falls back to a default-flagged or preselected plate, so saving works
        // even if the user never tapped a row.
        if (adapter != null && adapter.getSelectedPlate() != null) {
            Messages.showProgress(this);
            String id = adapter.getSelectedPlate().get_id();
            RequestEvent request = new RequestEvent(id, "setVehicle", this);
            callSocket(request);
        } else {
            Messages.showMessage(this, getString(R.string.deselected_plate_number));
        }
    }

    @Override
    public void onSocketResponse(String eventName, Object response) {
        // Replies are routed by event name: setVehicle leads to bookIn, and bookIn ends the flow.
        switch (eventName) {
            case "setVehicle":
                JSONObject data = (JSONObject) response;
                try {
                    if (data.getInt("code") == 1) {
                        // The plate is read before the chained bookIn request, so the plate posted
                        // on the bus is the one just saved.
                        PlateNumber plateNumber = adapter.getSelectedPlate();
                        String vehicle = data.getString("vehicle");
                        Vehicle vcl = new Gson().fromJson(vehicle, Vehicle.class);
                        DeviceDB.getInstance(this).addVehicle(vcl);
                        OperationDB.getInstance(this).addVehicle(vcl);
                        OperationDB.getInstance(this).setJoinQueue(false);
                        bus.post(plateNumber);
                        RequestEvent requestBookInEvt = new RequestEvent("bookIn", this);
                        callSocket(requestBookInEvt);
                    } else {
                        // A code other than 1 only closes the progress and leaves the screen open
                        // with no message.
                        Messages.closeMessage();
                    }
                } catch (JSONException e) {
                    Messages.closeMessage();
                    e.printStackTrace();
                }
                break;
            case "getCars":
                // The list is updated only on the UI thread.
                runOnUiThread(() -> showPlateNumbers((JSONArray) response));
                break;
            case "bookIn":
                // The bookIn reply's string form is parsed as an int, and 1 marks the driver as
                // booked in; any other number still ends the selection.
                if (Integer.parseInt(response.toString()) == 1) {
                    OperationDB.getInstance(this).updateStatusDriver(Operation.BOOK_IN);
                }
                // This is reached for every parsed bookIn reply, so the screen also closes when
                // book-in does not succeed.
                finishVehicleSelection();
        }
    }

    private void finishVehicleSelection() {
        Messages.closeMessage();
        // With source 1, a FinishEvent naming SelectCarActivity is posted on the bus, and
        // QUpMainActivity is started with a FragmentEvent of 1 before this screen finishes.
        if (source == 1) {
            List<Class> activities = new ArrayList<>();
            activities.add(SelectCarActivity.class);
            bus.post(new FinishEvent(activities));
            startActivityWithEvent(QUpMainActivity.class, new FragmentEvent(1));
        }
        finish();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens on every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapter != null) {
            // The filter works off the UI thread, and the adapter swaps in its visible list when
            // the results are published.
            adapter.getFilter().filter(newText);
        }
        return false;
    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView clear and collapse as usual.
        return false;
    }
}
