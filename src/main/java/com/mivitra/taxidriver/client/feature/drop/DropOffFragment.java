/*
 * Runs the passenger-on-board screen: it shows the stored booking, counts trip duration on a
 * chronometer that survives stop and start, and lets the driver edit the destination or open a
 * navigation app. A drop-off starts on a UI thread entry point and runs through DropOffAsyncTask
 * into prepareDropOff, which resolves end coordinates and geocodes them. The geocode callback
 * stores the destination and calls requestDirections, whose callback calls submitDropOff. That
 * sends a "drop" or "getFleetFareForHW" socket request, and onSocketResponse routes the reply to
 * the handler that saves the receipt. The static DriverActivity.isProcessingReceipt flag is set at
 * the start and cleared on completion or on most failure paths, while static error flags move
 * later lookups to the server client.
 */
package com.mivitra.taxidriver.client.feature.drop;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.peltafen.android.ble.message.recv.EventStateTrip7605;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.model.AddressComponent;
import com.google.maps.model.AddressComponentType;
import com.google.maps.model.GeocodingResult;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.database.ReceiptDB;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.core.mapprovider.DirectionResponse;
import com.mivitra.taxidriver.client.core.maps.PlaceDetailResponse;
import com.mivitra.taxidriver.client.core.maps.SearchDetailResponse;
import com.mivitra.taxidriver.client.core.model.Receipt;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.model.book.BookingLocation;
import com.mivitra.taxidriver.client.core.payment.TripTrackingLocation;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;
import com.mivitra.taxidriver.client.feature.location.SearchLocationActivity;
import com.mivitra.taxidriver.client.feature.pickup.event.TripEvent;
import com.mivitra.taxidriver.library.util.Log;
import com.mivitra.taximeter.Kingcom.CarInfo;
import com.mivitra.taximeter.Kingcom.RideInfo;
import com.squareup.otto.Subscribe;

import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DropOffFragment extends DriverFragment
{
    /**
     * Used both as the request code checked in onActivityResult and as the FragmentEvent argument.
     */
    public static final int SEARCH = 1;
    /**
     * Static and public, so every instance writes the one value and other classes can read whether
     * this screen is currently shown to the user.
     */
    public static boolean isAmVisible;

    @InjectView(R.id.tvAddressFromPickUp)
    TextView tvAddressFromPickUp;
    /**
     * A SystemClock.elapsedRealtime base for the chronometer. loadBooking reads it from BookDB and
     * onStop recomputes it, so a restart in onStart keeps counting from the same point.
     */
    public long timerBase;
    /**
     * Milliseconds since the chronometer base. The tick listener refreshes it about once a second,
     * onStop saves it for the booking and resetTimer sets it to zero.
     */
    public long duration = 0l;
    /**
     * Set in onStop so that onStart restarts the timer only after a real stop; the first start
     * comes from loadBooking.
     */
    private boolean isStopped;
    /**
     * Reloaded from BookDB by loadBooking and prepareDropOff, and null when no booking is stored.
     */
    private Book booking;

    @InjectView(R.id.tvAddressToPickUp)
    TextView tvAddressToPickUp;

    @InjectView(R.id.tvHourlyRate)
    TextView tvHourlyRate;

    @InjectView(R.id.tvEstimateDrop)
    TextView tvEstimateDrop;

    @InjectView(R.id.tvDurationNM)
    Chronometer tvDurationNM;

    @InjectView(R.id.tvEditToDrop)
    View mEditToDrop;

    /**
     * Held from the fare reply until saveReceipt runs; if the fragment was not added when the
     * reply came, onAttach saves it later.
     */
    private Receipt receipt;
    /**
     * Set by prepareDropOff only when both coordinates are non-zero, and reused by retryGeocode
     * for the server lookup.
     */
    private double latitude;
    private double longitude;
    private boolean isHardwareMeter;
    private double hardwareDistance;
    /**
     * Meter values that overwrite the server receipt in handleFareResponse, but only when they are
     * greater than zero.
     */
    private double fare;
    private double otherFees;
    /**
     * Added to the fare request in submitDropOff only when it is non-empty.
     */
    private String hwData;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Runs here rather than in an earlier callback because loadBooking writes into the
        // injected views.
        loadBooking();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.drop_off_activity;
    }

    /**
     * Set visible fragment
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        isAmVisible = isVisibleToUser;

        if(isAmVisible)
            Log.d(TAG,"this fragment is now visible");
        else
            Log.d(TAG, "this fragment is now invisible");

    }

    @OnClick(R.id.tvEditToDrop)
    protected void onEditTo()
    {
        // The result comes back to onActivityResult under request code SEARCH.
        Intent intent =  new Intent(getActivity(),SearchLocationActivity.class);
        intent.putExtra("searchType", SearchLocationActivity.SearchType.drop);
        startActivityForResult(intent, SEARCH);
    }

    @OnClick(R.id.btnNavigatorDropOff)
    protected void onNavigatorDropOffClick()
    {
        final Activity activity = getActivity();
        final Book booking = BookDB.getInstance(activity).getBooking();

        // With option 0 the in-app navigation opens at once. Any other value shows a chooser built
        // from R.array.navigation_option, whose positions 0, 1 and 2 map to the cases below.
        int option = FleetInfoDB.getInstance(activity).checkMultiNavigation();
        if (option == 0)
        {
            startActivity(NavigationActivity.getIntent(activity, booking, false));
        } else
        {
            AlertDialog.Builder builder = Messages.getBuilder(activity);
            builder.setTitle(getString(R.string.select_navigation));

            builder.setItems(R.array.navigation_option, (dialog, which) -> {
                switch (which)
                {
                    case 0:
                        startActivity(NavigationActivity.getIntent(activity, booking, false));
                        dialog.cancel();
                        break;
                    case 1:
                        try
                        {
                            // Falls back to the last location saved in DeviceDB when no current
                            // fix is available.
                            Location location = getLastLocation();
                            if (location == null)
                            {
                                location = DeviceDB.getInstance(activity).getLastKnowLocation();
                            }

                            Intent intent;
                            // With a destination this opens a Google Maps URL routing from the
                            // current position to the destination; without one it launches the
                            // Maps app's main activity with no route.
                            if (booking.getDestination() != null)
                            {
                                intent = new Intent(android.content.Intent.ACTION_VIEW,
                                        Uri.parse("https://maps.google.com/maps?saddr="+location.getLatitude() + "," + location.getLongitude()+"&daddr="+booking.getDestination().getLatLngString()+"&output=classic&dg=brw"));
                            } else
                            {
                                intent = new Intent();
                                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                            }
                            startActivity(intent);
                            dialog.cancel();
                        } catch (Exception ee)
                        {
                            // Any failure, for example no app able to handle the intent, is only
                            // logged; cancel is skipped, so the dialog stays open.
                            ee.printStackTrace();
                        }
                        break;
                    case 2:
                        if(isAppInstalled("com.waze", activity))
                        {
                            Location location = getLastLocation();
                            if (location == null)
                            {
                                location = DeviceDB.getInstance(activity).getLastKnowLocation();
                            }
                            // With neither a destination nor a position there is nothing to open.
                            if (booking.getDestination() == null && location == null)
                                break;
                            Intent intent = null;
                            Uri url = null;
                            // With a destination, the app is asked to navigate there; otherwise it
                            // is only opened at the current position.
                            if (booking.getDestination() != null)
                            {
                                url = Uri.parse("waze://?ll="+booking.getDestination().getLatLngString()+"&navigate=yes");
                            }
                            else
                            {
                                url = Uri.parse("waze://?ll="+location.getLatitude()+","+location.getLongitude()+"&z=10");
                            }
                            intent = new Intent(Intent.ACTION_VIEW, url);
                            startActivity(intent);
                        }
                        else {
                            try {
                                // The app is not installed, so its store page is opened through
                                // the market scheme, falling back to the web store URL when
                                // nothing handles that scheme.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze")));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.waze")));
                            }
                        }
                        break;
                }
            });
            // The positive button is labelled cancel and only dismisses the chooser.
            builder.setPositiveButton(R.string.cancel, (dialog, which) -> dialog.cancel());
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Reports whether PackageManager knows the package; NameNotFoundException is the not-installed
     * case.
     */
    private boolean isAppInstalled(String packageName, Context context) {
        android.content.pm.PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, android.content.pm.PackageManager.GET_ACTIVITIES);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }
    /**
     * Called from onViewCreated and on a TripEvent with ACTION_UPDATE_BOOK. It fills the views
     * from the stored booking, starts the timer and asks the server for the fleet flags.
     */
    private void loadBooking()
    {
        FragmentActivity activity = getActivity();
        setTitleText(WordUtils.capitalize(getString(R.string.psg_on_board)));
        booking = BookDB.getInstance(activity).getBooking();
        // With no stored booking it posts FragmentEvent(SEARCH) and returns before any view is
        // touched.
        if (booking == null) {
            postEvent(new FragmentEvent(SEARCH));
            return;
        }
        // A stored value of 0 makes startTimer count from the current moment.
        timerBase = BookDB.getInstance(getActivity()).getLastTimeDuration(booking.getBookId());
        startTimer();

        tvHourlyRate.setText(booking.getPackageRateName());

        // The package rate name set just above is replaced by the round-trip text, and forced
        // visible, when the type mode is 4.
        if(booking.getTypeMode() == 4){
            tvHourlyRate.setVisibility(View.VISIBLE);
            tvHourlyRate.setText(R.string.round_trip);
        }   

        boolean ea = OperationDB.getInstance(activity).isEa(booking.getVehicleType());
        // The estimate is shown only when the vehicle type passes isEa and the fare is positive;
        // its text is filled either way.
        tvEstimateDrop.setVisibility(ea && booking.getFare() > 0?View.VISIBLE : View.GONE);
        String currencyISO = FleetInfoDB.getInstance(activity).getCurrencyISO();
        String estimateString = String.format(Locale.getDefault(), "%s %s",getString(R.string.estimate), NumberUtils.roundNumber(currencyISO,booking.getFare()));
        tvEstimateDrop.setText(estimateString);

        tvAddressFromPickUp.setText(booking.getPickup().getAddress());
        updateDestination(booking.getDestination());

        //getFleetInfo for check flags
        String vehicleType = OperationDB.getInstance(activity).getVehicleType();
        String filrerId = booking.getCorporateId();
        // The reply arrives in onSocketResponse under "getFleetInfo" and goes to
        // handleDestinationFlags.
        requestFleetInfo(booking.getFleetId(),vehicleType,filrerId);
    }

    /**
     * Synchronized on the fragment, so two threads cannot build and send this request at the same
     * time.
     */
    private synchronized void requestFleetInfo(String fleetId,String vehicleType, String filterID)
    {
        JSONObject params = ServiceUtils.getJSONGetFleetInfo(fleetId, vehicleType, filterID);
        RequestEvent requestEvent = new RequestEvent(params, "getFleetInfo", this);
        requestEvent.setMode(3);
        callSocket(requestEvent);
    }

    /**
     * Updates the destination or reloads the booking on trip events
     */
    @Subscribe
    public void updateBook(TripEvent event)
    {
        // Any other action is ignored.
        switch (event.getAction())
        {
            case TripEvent.ACTION_UPDATE_DESTINATION:
                updateDestination((BookingLocation) event.getObject());
                break;
            case TripEvent.ACTION_UPDATE_BOOK:
                loadBooking();
                break;
        }
    }

    /**
     * The base is fixed in elapsedRealtime, so time spent while stopped is still counted. For
     * example, with timerBase = now − 90000 the chronometer shows 1:30.
     */
    private void startTimer()
    {
        if (timerBase != 0)
        {
            tvDurationNM.setBase(timerBase);
        } else
        {
            tvDurationNM.setBase(SystemClock.elapsedRealtime());
        }
        // Because the listener runs only on ticks, the duration saved in onStop can lag the true
        // elapsed time by up to one tick.
        tvDurationNM.setOnChronometerTickListener((t) -> duration = (int) (SystemClock.elapsedRealtime() - t.getBase()));
        tvDurationNM.start();
    }

    /**
     * Saves the elapsed duration and the current clock for this booking. timerBase = now −
     * duration keeps the same base. For example, with duration 120000 at now 500000, timerBase is
     * 380000; at 800000 the timer shows 420000 ms.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // Stopping first freezes duration before it is written to BookDB.
        tvDurationNM.stop();
        // save last value; loadBooking leaves booking null when none is stored
        if (booking != null)
            BookDB.getInstance(getActivity()).updateDuration(duration, SystemClock.elapsedRealtime(), booking.getBookId());
        timerBase = SystemClock.elapsedRealtime() - duration;
        isStopped = true;
    }
    @Override
    public void onStart() {
        super.onStart();
        // Uses the timerBase computed in onStop, so time spent in the background is counted.
        if (isStopped)
            startTimer();
        isStopped = false;
    }

    @OnClick(R.id.btnDropOff)
    protected void onDropOffClick()
    {
        /*
         * show Popup Dropped off
         */
        final FragmentActivity activity = getActivity();

        Log.e("Message","show onDropOffClick");
        // Hardware mode needs both the fleet's hardware meter flag and the user's force-meter
        // setting.
        boolean isHardware = FleetInfoDB.getInstance(activity).getHardwareMeter() &&
                UserInfoDB.getInstance(activity).isForceMeter();
        if(isHardware)
        {
            // The message is chosen by whether the connection state equals 3. No drop-off is
            // started on this path.
            if (getHardwareConnectionState() == 3)
            {
                Messages.showMessage(activity, R.string.printer_connect_end_trip);
            }
            else
            {
                Messages.showMessage(activity,R.string.printer_not_connect_end_trip);
            }

        } else
        {
            // Passing zeros makes prepareDropOff take the last known location and submitDropOff
            // take the tracked distance.
            Messages.showMessageConfirm(activity, R.string.confirm_drop_off, () -> processDropOff(0, 0, 0, 0, 0));
        }
    }

    /**
     * Each overload marks a receipt as in progress and runs DropOffAsyncTask on the thread pool.
     * It passes the meter's distance, cost, extra (0 when the source has none), end coordinates
     * and hardware log string.
     */
    public void processDropOffHardwareMeter(EventStateTrip7605 stateTrip, boolean isHardware)
    {
        DriverActivity.isProcessingReceipt = true;
        LatLng latLng = stateTrip.getEndLatLng();
        new DropOffAsyncTask(stateTrip.getDistance(), stateTrip.getCost(),0, latLng.latitude, latLng.longitude,
                             stateTrip.toLog(),isHardware).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void processDropOffHardwareMeter(CarInfo stateTrip, boolean isHardware)
    {
        DriverActivity.isProcessingReceipt = true;
        new DropOffAsyncTask(stateTrip.getDistance(), stateTrip.getMoney(),stateTrip.getExtra(), stateTrip.getLatitude(), stateTrip.getLongitude(),
                stateTrip.get_hwData(),isHardware).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void processDropOffHardwareMeter(RideInfo stateTrip, boolean isHardware)
    {
        DriverActivity.isProcessingReceipt = true;
        new DropOffAsyncTask(stateTrip.getDistance(), stateTrip.getAmount(),0, stateTrip.getEndLatitude(), stateTrip.getEndLongitude(),
                stateTrip.get_hwData(),isHardware).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The software path: no hardware log, and isHardwareMeter false, so submitDropOff sends "drop"
     * directly.
     */
    public void processDropOff(double distance, double amount, double extra, double endLatitude, double endLongitude)
    {
        DriverActivity.isProcessingReceipt = true;
        new DropOffAsyncTask(distance, amount,extra, endLatitude, endLongitude,null,false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on a background thread from doInBackground. It stores the meter values in fields for
     * the later callbacks and fills missing coordinates from the last location. It then starts the
     * geocode lookup, or goes straight to requestDirections when it has no coordinates.
     */
    private void prepareDropOff(double hardwareDistance, double fare, double otherFees, double latitude, double longitude, String hwData, boolean isHardwareMeter)
    {
        try
        {
            FragmentActivity activity = getActivity();
            booking = BookDB.getInstance(activity).getBooking();
            this.fare = fare;
            this.otherFees = otherFees;
            this.hardwareDistance = hardwareDistance;
            this.isHardwareMeter = isHardwareMeter;
            this.hwData = hwData;
            //show progress
            Messages.showProgress(activity);
            //get end address with our end point lat,lng

            if (latitude == 0 || longitude == 0)
            {

                Location location = getLastLocation();
                if (location != null)
                {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                }

            }

            if (latitude != 0 && longitude != 0)
            {
                this.latitude = latitude;
                this.longitude = longitude;
                // Once isGeocodeError is true, every later drop-off skips the Google lookup and
                // uses the server geocoder with fleet id, token and provider. Nothing in this
                // class sets the flag back to false.
                if (DriverActivity.isGeocodeError)
                {
                    // call to our server - service QUp
                    ((DriverActivity) activity).provideQUpLocationClient(DriverActivity.isGeocodeError)
                            .addressFromLocation(DeviceDB.getInstance(activity).getFleetId(),
                                    DeviceDB.getInstance(activity).getTokenMap(),
                                    (DropOffFragment.this.latitude) + "," + (DropOffFragment.this.longitude),
                                    "android_v3_taxigroupdrivermobile",
                                    DeviceDB.getInstance(activity).isInChina() ? "tencent" : "google", geocodeCallback);
                } else
                {
                    // call to Google Map - service Google
                    ((DriverActivity) activity).provideQUpLocationClient(DriverActivity.isGeocodeError)
                            .addressFromLocationGG((DropOffFragment.this.latitude) + "," + (DropOffFragment.this.longitude),
                                    geocodeCallback);
                }

            }
            else
            {
                // Without coordinates, the destination already stored in the booking is kept and
                // only the route is requested.
                requestDirections();
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Requests a route from pickup to destination on the client picked by isDirectionError, and
     * sends the result to directionCallback. A booking without a destination gets a message
     * instead.
     */
    private void requestDirections()
    {
        final FragmentActivity activity = getActivity();

        try
        {
            if (booking.getDestination() != null)
            {
                if (NavigationActivity.isDirectionError)
                {
                    ((DriverActivity) activity).provideQUpLocationClient(NavigationActivity.isDirectionError)
                            .directions(DeviceDB.getInstance(activity).getFleetId(),
                                    DeviceDB.getInstance(activity).getTokenMap(),
                                    booking.getPickup().getLatLngString(),
                                    booking.getDestination().getLatLngString(),
                                    "android_v3_taxigroupdrivermobile",
                                    null, true, DeviceDB.getInstance(activity).isInChina()
                                            ? "tencent" : "google", directionCallback);
                } else
                {
                    ((DriverActivity) activity).provideQUpLocationClient(NavigationActivity.isDirectionError)
                            .directionsGG(booking.getPickup().getLatLngString(), booking.getDestination().getLatLngString(), true, directionCallback);
                }
            } else
            {
                Messages.showMessage(activity, R.string.error_location_drop_off);
            }

        } catch (Exception e)
        {
            Messages.showMessage(activity, R.string.server_unavailable);
            e.printStackTrace();
        }
    }
    private Callback<DirectionResponse> directionCallback = new Callback<DirectionResponse>()
    {
        @Override
        public void success(DirectionResponse directionResponse, Response response)
        {

            try
            {
                // A status of "OK" passes the route distance to submitDropOff. Otherwise the first
                // failure retries through the server, and a failure on the server path clears the
                // processing flag and shows the status.
                if (directionResponse.getStatus().equals("OK"))
                {
                    submitDropOff(directionResponse.getDistance());
                } else
                {
                    if (!NavigationActivity.isDirectionError)
                        retryDirections();
                    else
                    {
                        DriverActivity.isProcessingReceipt = false;
                        Messages.showToast(getActivity(), getString(R.string.server_unavailable) + " Error Code: " + directionResponse.getStatus(), false);
                    }
                }
            }catch (Exception e){
                Messages.showMessage(getActivity(), R.string.server_unavailable);
                e.printStackTrace();
            }
        }

        @Override
        public void failure(RetrofitError error)
        {

            // Errors from URLs starting with the China Google Maps prefix are retried through the
            // server. Others clear the processing flag and show a toast chosen by HTTP status.
            if (error.getUrl().startsWith("http://maps.google.cn/maps/api/"))
            {
                retryDirections();
            } else
            {
                DriverActivity.isProcessingReceipt = false;
                final FragmentActivity activity = getActivity();

                if (activity == null)
                    return;

                try
                {
                    // A network error has no response, so getStatus throws and the catch shows the
                    // no-connection toast.
                    int errorStatus = error.getResponse().getStatus();
                    switch (errorStatus)
                    {
                        case 401:
                            ((QUpMainActivity) activity).getMapToken();
                            Messages.showToast(activity, getString(R.string.error_connection) + error.getResponse().getStatus(), false);
                            break;
                        case 500:
                            Messages.showToast(activity, getString(R.string.server_unavailable) + error.getResponse().getStatus(), false);
                            break;
                        default:
                            Messages.showToast(activity, getString(R.string.error_connection) + error.getResponse().getStatus(), false);
                            break;
                    }
                } catch (Exception e) {
                    Messages.showToast(activity, R.string.no_connection, false);
                }
            }
        }

        // Sets the static flag first, so this and all later direction requests use the server
        // client.
        private void retryDirections()
        {
            NavigationActivity.isDirectionError = true;
            FragmentActivity activity = getActivity();
            ((DriverActivity) activity).provideQUpLocationClient(NavigationActivity.isDirectionError)
                    .directions(DeviceDB.getInstance(activity).getFleetId(),
                            DeviceDB.getInstance(activity).getTokenMap(),
                            booking.getPickup().getLatLngString(),
                            booking.getDestination().getLatLngString(),
                            "android_v3_taxigroupdrivermobile",
                            null, false, DeviceDB.getInstance(activity).isInChina() ? "tencent" : "google", directionCallback);
        }
    };


    /**
     * Submit Drop
     *
     * @param distance get by Google Map
     */
    private void submitDropOff(double distance)
    {

        try
        {
            if (booking.getDestination() != null)
            {
                final FragmentActivity activity = getActivity();
                TripTrackingLocation tripTrackingLocation = BookDB.getInstance(activity).getListWayPoints1(booking.getBookId());
                if (isHardwareMeter)
                {
                    // Takes the meter's distance when it is positive, else the tracked distance;
                    // for example 0 from the meter keeps the tracked value.
                    booking.getDestination().setDistanceTour(this.hardwareDistance > 0 ? this.hardwareDistance : tripTrackingLocation.getDistance());
                    BookDB.getInstance(activity).updateDestinationAndDistanceHardware(booking.getDestination());

                    try
                    {
                        JSONObject object = new JSONObject();
                        object.put("fleetId", DeviceDB.getInstance(activity).getFleetId());
                        object.put("bookId", BookDB.getInstance(activity).getBookId());
                        if (!TextUtils.isEmpty(hwData))
                        {
                            object.put("hwData", hwData);
                            object.put("hwDFare", fare);
                        }
                        // The reply is handled in handleFareResponse, which builds and saves the
                        // receipt.
                        callSocket(new RequestEvent(object, "getFleetFareForHW",DropOffFragment.this));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } else
                {
                    JSONObject object;
                    // The trip distance from carInfoTrip is used only when it is greater than
                    // zero; otherwise the tracked waypoint distance is used.
                    if (DriverActivity.carInfoTrip != null &&
                            DriverActivity.carInfoTrip.getDistance() > 0)
                    {
                        booking.getDestination().setDistanceTour(DriverActivity.carInfoTrip.getDistance());
                        // The destination is serialized with Gson, so the request carries every
                        // field of BookingLocation, including the distance just set.
                        object = new JSONObject(new Gson().toJson(booking.getDestination()));
                    } else
                    {
                        booking.getDestination().setDistanceTour(tripTrackingLocation.getDistance());
                        object = new JSONObject(new Gson().toJson(booking.getDestination()));
                    }
                    object.put("distanceGG",distance);
                    //set Book ID
                    object.put("bookId", booking.getBookId());
                    callSocket(new RequestEvent(object, "drop", this));

                    try
                    {
                        // Reports pickup, destination and the tracked path to QUPService; a
                        // failure here is only logged and does not undo the "drop" request.
                        QUPService.getInstance().onDropOff(booking.getPickup().getLatLngString(), booking.getDestination().getLatLngString(),
                                tripTrackingLocation.getTripLocation(),
                                "distance: " + tripTrackingLocation.getDistance());
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            } else
            {
                Messages.showMessage(getActivity(), R.string.error_location_drop_off);
            }
        } catch (Exception e)
        {
            // On any failure the error text is reported to QUPService before the connection error
            // message is shown.
            try
            {
                QUPService.getInstance().onDropOff(booking.getPickup().getLatLngString(), booking.getDestination().getLatLngString(),
                        null,
                        " DropOff Error " + (isHardwareMeter) + e.getMessage() + " - " + e.getLocalizedMessage());
            } catch (Exception ee)
            {
                ee.printStackTrace();
            }
            Messages.showMessage(getActivity(), R.string.error_connection);
            e.printStackTrace();
        }
    }
    /**
     * Carries the drop-off values from the entry points. onPreExecute shows progress on the UI
     * thread, and doInBackground calls prepareDropOff off it.
     */
    private class DropOffAsyncTask extends AsyncTask<Void, Void, Void>
    {
        double distance;
        double cost;
        double latitude;
        double longitude;
        boolean isHardware;
        double extra;
        String hwData;

        DropOffAsyncTask(double distance, double cost, double extra, double latitude, double longitude, String hwData,boolean isHardware)
        {
            this.distance = distance;
            this.cost = cost;
            this.latitude = latitude;
            this.longitude = longitude;
            this.isHardware = isHardware;
            this.extra = extra;
            this.hwData = hwData;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Messages.showProgress(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            prepareDropOff(distance, cost,extra, latitude, longitude,hwData,isHardware);
            return null;
        }

        @Override
        protected void onPostExecute(Void res)
        {
            super.onPostExecute(res);
        }
    }

    /**
     * Geocodes the end point synchronously with the Google Maps Services client, using enterprise
     * credentials and 20-second timeouts. It then stores the destination and sends the drop or
     * fare request like submitDropOff. Because await blocks, it must run off the UI thread.
     */
    private void dropOffWithGeocode(double distance, double amount,double extra, double latitude, double longitude, boolean isHardware)
    {
        FragmentActivity activity = getActivity();
        Book booking = BookDB.getInstance(activity).getBooking();
        try
        {
            GeoApiContext context = new GeoApiContext()
                    .setEnterpriseCredentials(getString(R.string.clientId) + "taxigroupdrivermobile", getString(R.string.cryptographicSecret))
                    .setConnectTimeout(20, TimeUnit.SECONDS)
                    .setReadTimeout(20, TimeUnit.SECONDS)
                    .setWriteTimeout(20, TimeUnit.SECONDS)
                    .setRetryTimeout(20, TimeUnit.SECONDS);
            if (latitude == 0 || longitude == 0)
            {
                Location location = getLastLocation();
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
            if (latitude != 0 && longitude != 0)
            {
                GeocodingResult[] results = GeocodingApi.newRequest(context)
                        .latlng(new com.google.maps.model.LatLng(latitude, longitude)).await();
                // Only the first geocoding result is used.
                GeocodingResult geocoding = results[0];
                BookingLocation location = new BookingLocation();
                String city = null, state = null, country = null;

                for (AddressComponent ac : geocoding.addressComponents)
                {
                    for (AddressComponentType acct : ac.types)
                    {
                        if (acct == AddressComponentType.POSTAL_CODE)
                        {
                            location.setZipCode(ac.shortName);
                        } else if (acct == AddressComponentType.LOCALITY)
                        {
                            city = ac.longName;
                        } else if (acct == AddressComponentType.ADMINISTRATIVE_AREA_LEVEL_1)
                        {
                            state = ac.longName;
                        } else if (acct == AddressComponentType.COUNTRY)
                        {
                            country = ac.longName;

                        }
                    }
                }
                // The country is stripped from the formatted address: "A, B, C" with country C
                // becomes "A, B".
                if(country != null)
                    geocoding.formattedAddress = geocoding.formattedAddress.replace(", "+country,"");
                location.setAddress(geocoding.formattedAddress);
                // The city key is zip_city_state_country with empty parts left blank. With no zip,
                // city X, no state and country Y it is "_X__Y"; it is set only when a country and
                // a city or state exist.
                if(!TextUtils.isEmpty(country) && (!TextUtils.isEmpty(city) || !TextUtils.isEmpty(state)))
                    location.setCity((TextUtils.isEmpty(location.getZipCode())?"":location.getZipCode())+"_"+(TextUtils.isEmpty(city)?"":city)+"_"+(TextUtils.isEmpty(state)?"":state)+"_"+(TextUtils.isEmpty(country)?"":country));
                // The geo array stores longitude first, then latitude.
                location.setGeo(new double[]{geocoding.geometry.location.lng, geocoding.geometry.location.lat});
                booking.setDestination(location);
            }

            TripTrackingLocation tripTrackingLocation = BookDB.getInstance(activity).getListWayPoints1(booking.getBookId());

            if (isHardware)
            {
                booking.getDestination().setDistanceTour(distance > 0 ? distance : tripTrackingLocation.getDistance());
                BookDB.getInstance(activity).updateDestinationAndDistanceHardware(booking.getDestination());

                try
                {
                    // Stored so that handleFareResponse can override the server fare; this fare
                    // request carries no hwData.
                    this.fare = amount;
                    this.otherFees = extra;
                    JSONObject object = new JSONObject();
                    object.put("fleetId", DeviceDB.getInstance(activity).getFleetId());
                    object.put("bookId", BookDB.getInstance(activity).getBookId());
                    callSocket(new RequestEvent(object, "getFleetFareForHW",DropOffFragment.this));
                }catch (Exception e){
                    e.printStackTrace();
                }
            } else
            {
                booking.getDestination().setDistanceTour(DriverActivity.carInfoTrip != null &&
                        DriverActivity.carInfoTrip.getDistance() > 0? DriverActivity.carInfoTrip.getDistance() : tripTrackingLocation.getDistance());
                //add distance data

                JSONObject object = new JSONObject(new Gson().toJson(booking.getDestination()));
                object.put("bookId", booking.getBookId());
                callSocket(new RequestEvent(object,"drop",this));
                try
                {
                    QUPService.getInstance().onDropOff(booking.getPickup().getLatLngString(), booking.getDestination().getLatLngString(),
                            tripTrackingLocation.getTripLocation(),
                            "distance: " + tripTrackingLocation.getDistance());
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        } catch (UnknownHostException | InterruptedIOException e)
        {
            Messages.showMessage(activity, R.string.error_connection);
        } catch (Exception e)
        {
            try
            {
                QUPService.getInstance().onDropOff(booking.getPickup().getLatLngString(), booking.getDestination().getLatLngString(),
                        null,
                        " DropOff Error " + (isHardware) + e.getMessage() + " - " + e.getLocalizedMessage());
            } catch (Exception ee)
            {
                ee.printStackTrace();
            }

            Messages.showMessage(activity, R.string.error_location_drop_off);
            e.printStackTrace();
        }
    }

    private Callback<PlaceDetailResponse> geocodeCallback = new Callback<PlaceDetailResponse>()
    {
        @Override
        public void success(PlaceDetailResponse placeDetailResponse, Response response)
        {
            // A status of "OK" makes the result the booking's destination, saves it to BookDB and
            // continues to requestDirections. Otherwise the first failure retries through the
            // server, and a failure on the server path clears the processing flag.
            try
            {
                if (placeDetailResponse.getStatus().equals("OK"))
                {
                    BookingLocation location = placeDetailResponse.getSearchDetail();
                    DropOffFragment.this.booking.setDestination(location);
                    BookDB.getInstance(getActivity()).updateDestination(DropOffFragment.this.booking.getBookId(), location);

                    requestDirections();
                } else
                {
                    if (!DriverActivity.isGeocodeError)
                        retryGeocode();
                    else
                    {
                        DriverActivity.isProcessingReceipt = false;
                        Messages.showMessage(getActivity(), getString(R.string.server_unavailable) + " Error Code: " + placeDetailResponse.getStatus());
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void failure(RetrofitError error)
        {
            // A null error only shows a toast and returns.
            if(error == null){
                Messages.showToast(getActivity(),R.string.no_connection,false);
                return;
            }
            if (error.getUrl().startsWith("http://maps.google.cn/maps/api/"))
            {
                retryGeocode();
            } else
            {
                DriverActivity.isProcessingReceipt = false;
                final FragmentActivity activity = getActivity();
                if (activity == null)
                    return;

                try
                {
                    int errorStatus = error.getResponse().getStatus();
                    switch (errorStatus)
                    {
                        case 401:
                            ((QUpMainActivity) activity).getMapToken();
                            // Unlike the other statuses, 401 shows a message dialog and also asks
                            // the activity for a new map token.
                            Messages.showMessage(activity, getString(R.string.server_unavailable) + error.getResponse().getStatus());
                            break;
                        case 500:
                            Messages.showToast(activity, getString(R.string.server_unavailable) + error.getResponse().getStatus(), false);
                            break;
                        default:
                            Messages.showToast(activity, getString(R.string.no_connection) + error.getResponse().getStatus(), false);
                            break;
                    }
                } catch (Exception e)
                {
                    Messages.showToast(activity, R.string.no_connection, false);
                }
            }
        }

        // Uses the latitude and longitude fields set by prepareDropOff, and sets isGeocodeError
        // first so later lookups go to the server.
        private void retryGeocode()
        {
            DriverActivity.isGeocodeError = true;
            FragmentActivity activity = getActivity();
            ((DriverActivity) activity).provideQUpLocationClient(DriverActivity.isGeocodeError)
                    .addressFromLocation(DeviceDB.getInstance(activity).getFleetId(),
                            DeviceDB.getInstance(activity).getTokenMap(),
                            (latitude) + "," + (longitude),
                            "android_v3_taxigroupdrivermobile",
                            DeviceDB.getInstance(activity).isInChina() ? "tencent" : "google", geocodeCallback);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the SEARCH request is handled.
        if (resultCode == Activity.RESULT_OK && requestCode == SEARCH)
        {
            handleSearchResult(data);
        }

    }

    /**
     * Reads the "searchResult" extra, shows the new address and saves it to the stored booking. It
     * then sends the location as "updateBDestination", and the reply only closes the message.
     */
    private void handleSearchResult(Intent data)
    {
        SearchDetailResponse response = (SearchDetailResponse) data.getSerializableExtra("searchResult");
        BookingLocation location = response.getSearchDetail();
        updateDestination(location);
        FragmentActivity activity = getActivity();
        Book booking = BookDB.getInstance(activity).getBooking();
        BookDB.getInstance(activity).updateDestination(booking.getBookId(), location);
        try
        {
            JSONObject object = new JSONObject(new Gson().toJson(location));
            callSocket(new RequestEvent(object, "updateBDestination", this));
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }


    public void updateDestination(BookingLocation destination)
    {
        // A null destination or an empty address leaves the current text unchanged.
        if (destination != null && !TextUtils.isEmpty(destination.getAddress()))
        {
            tvAddressToPickUp.setText(destination.getAddress());
        }
    }
    @Override
    public void onSocketResponse(String tag,Object response)
    {
        // Unknown tags are ignored. "getFleetInfo" is the only listed tag that does not close the
        // message.
        switch (tag)
        {
            case "updateBDestination":
                Messages.closeMessage();
                break;
            case "drop":
                Messages.closeMessage();
                handleDropResponse(response);
                break;
            case "getFleetFareForHW":
                Messages.closeMessage();
                handleFareResponse(response);
                break;
            case "getFleetInfo":
                handleDestinationFlags(response);
                break;
        }
    }
    /**
     * Only return code "1" is handled. It parses "data" into a Receipt and overrides fare and
     * other fees with positive meter values; for example fare 0 keeps the server's fare.
     */
    private void handleFareResponse(Object response)
    {
        JSONObject object = (JSONObject) response;
        try{
            String returnCode = object.getString("code");
            switch (returnCode)
            {
                case "1":
                    receipt = new Gson().fromJson(object.getJSONObject("data").toString(), Receipt.class);

                    if(this.fare > 0)
                        receipt.setFare(this.fare);
                    if(this.otherFees > 0)
                        receipt.setOtherFees(this.otherFees);

                    // When the fragment is not added, the receipt stays in the field and onAttach
                    // saves it later.
                    if (isAdded())
                    {
                        saveReceipt();
                    }
                    break;
            }
        } catch (JSONException e) {
            DriverActivity.isProcessingReceipt = false;
            e.printStackTrace();
        }
    }
    /**
     * Copies the tip stored for the booking, marks the booking STOPPED and stores the receipt. It
     * then clears the field so onAttach cannot save it twice, clears the processing flag and posts
     * FragmentEvent(SEARCH).
     */
    private void saveReceipt()
    {
        FragmentActivity activity = getActivity();
        double tip = BookDB.getInstance(activity).getTip(receipt.getBookId());
        receipt.setTip(tip);
        BookDB.getInstance(activity).updateStatus(Book.STOPPED);
        ReceiptDB.getInstance(activity).addReceipt(receipt);
        receipt = null;
        DriverActivity.isProcessingReceipt = false;
        postEvent(new FragmentEvent(SEARCH));
    }
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Saves a receipt whose fare reply arrived while the fragment was not added.
        if(receipt != null)
        {
            Log.i(TAG, "onAttach receipt !=null");
            saveReceipt();
        }
    }

    /**
     * Each flag is applied only when present, and view changes run through runOnActivityThread.
     * The processing flag is cleared at the end in every case.
     */
    private void handleDestinationFlags(Object response)
    {
        JSONObject destinationFlag = (JSONObject) response;
        //with editDestination, if false -> hide btEdit destination
        //with pobTimer, if true -> show the trip duration timer

        if (destinationFlag.has("editDestination"))
        {
            runOnActivityThread(() -> {

                try
                {
                    if (!destinationFlag.getBoolean("editDestination"))
                    {
                        mEditToDrop.setVisibility(View.GONE);
                    } else
                    {
                        mEditToDrop.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            });
        }

        if (destinationFlag.has("pobTimer"))
        {
            runOnActivityThread(() -> {
                try
                {
                    // A true pobTimer shows the duration view; false leaves its visibility as it
                    // is.
                    if (destinationFlag.getBoolean("pobTimer"))
                    {
                        findActivityViewById(R.id.tvDurationNM).setVisibility(View.VISIBLE);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            });
        }
        DriverActivity.isProcessingReceipt = false;
    }

    /**
     * handle Drop
     *
     * @param response from server
     */
    private void handleDropResponse(Object response)
    {

        // On return code "200" it stops the timer, parses "response" into a Receipt and marks the
        // booking DROPPED_OFF. Meter money and distance from carInfoTrip override the server
        // values, and the field is nulled so the next trip cannot reuse them.
        JSONObject object = (JSONObject) response;
        try
        {
            String returnCode = object.getString("returnCode");
            switch (returnCode)
            {
                case "200":
                    resetTimer();
                    //Go To Receipt Screen
                    //save Receipt
                    Receipt receipt = new Gson().fromJson(object.getJSONObject("response").toString(), Receipt.class);
                    CarInfo info = DriverActivity.carInfoTrip;
                    DriverActivity.carInfoTrip = null;
                    if (info != null)
                    {
                        receipt.setFare(info.getMoney());
                        receipt.setDistanceTour(info.getDistance());
                    }

                    FragmentActivity activity = getActivity();
                    BookDB.getInstance(activity).updateStatus(Book.DROPPED_OFF);
                    ReceiptDB.getInstance(activity).addReceipt(receipt);
                    postEvent(new FragmentEvent(SEARCH));

                    break;
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Cleared after any reply, including other return codes and parse errors.
        DriverActivity.isProcessingReceipt = false;
    }

    private void resetTimer()
    {
        tvDurationNM.stop();
        // With duration zeroed, a following onStop saves 0 for the booking.
        this.duration = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification of the app each time this fragment resumes.
        notificationManager.cancelAll();
    }
}
