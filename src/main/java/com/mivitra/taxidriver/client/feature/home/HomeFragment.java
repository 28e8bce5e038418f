/*
 * Driver home screen: a map with the driver's marker, an availability toggle in the action bar,
 * taxi-stand queue controls, street hailing and a rotating banner overlay. Requests go out through
 * callSocket as RequestEvents, and replies come back to onSocketResponse, which dispatches by
 * event name to the on...Response handlers; locations, statuses and config changes arrive through
 * Otto @Subscribe methods. Driver status, vehicle and queue membership are kept in OperationDB, so
 * updateButtonsForStatus can rebuild the controls from stored state. The queue flags, timer values
 * and polling task are shared between socket handlers and lifecycle methods: onStop saves the
 * timer and cancels polling, and onStart resumes them.
 */
package com.mivitra.taxidriver.client.feature.home;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import ca.galsaren.meter.BtMeterApplication;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.database.BannerDB;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.core.maps.PlaceDetailResponse;
import com.mivitra.taxidriver.client.core.model.AdsBanner;
import com.mivitra.taxidriver.client.core.model.Banner;
import com.mivitra.taxidriver.client.core.model.QueueModel;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.model.setting.Vehicle;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;
import com.mivitra.taxidriver.client.feature.hardwaremeter.BluetoothDeviceConnector;
import com.mivitra.taxidriver.client.feature.home.event.ChangeConfigEvent;
import com.mivitra.taxidriver.library.map.QUpMap;
import com.mivitra.taxidriver.library.map.QUpMarker;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HomeFragment extends DriverFragment {
    @InjectView(R.id.tvCarTypeHome)
    TextView tvCarTypeHome;
    @InjectView(R.id.tvPlateNumberHome)
    TextView tvPlateNumberHome;
    @InjectView(R.id.btnSelectCar)
    Button btnSelectCar;
    @InjectView(R.id.llGoneInHome)
    LinearLayout llGoneInHome;
    @InjectView(R.id.tvPosition)
    TextView tvPosition;
    @InjectView(R.id.btnStandQueue)
    Button btnStandQueue;
    @InjectView(R.id.btnHailing)
    ImageButton btnHailing;
    @InjectView(R.id.llDuration)
    LinearLayout llDuration;
    @InjectView(R.id.tvDuration)
    Chronometer tvDuration;
    @InjectView(R.id.llQueue)
    LinearLayout llQueue;

    @InjectView(R.id.viewHeadingHome)
    View viewHeadingHome;

    @Inject
    ActionBar actionBar;
    @Inject
    Picasso picasso;

    /**
     * Map wrapper found in onViewCreated; moveToCurrentLocation initializes it once a location is
     * known.
     */
    private QUpMap map;
    /**
     * Created on the first position after the map has loaded; its object is the map SDK's own
     * marker, which animateMarker moves.
     */
    private QUpMarker<Object> driverMarker;
    /**
     * Current marker animation, kept so that a new position can cancel an animation that is still
     * running.
     */
    private AnimatorSet animatorSet;

    /**
     * Book-in/off toggle from the options menu; null until onCreateOptionsMenu runs.
     */
    private MenuItem bookInMenuItem;
    /**
     * Set when a hail must book in first; the successful bookIn reply clears it and starts
     * geocoding. The menu book-in sets it false so that no hail follows.
     */
    boolean pendingBookIn;

    /**
     * Chronometer base in the SystemClock.elapsedRealtime time base; 0 means count from now.
     */
    private long startTime;
    /**
     * Set in onStop so that onStart knows to restart the timer and polling; false before the first
     * stop.
     */
    private boolean wasStopped;

    /**
     * Location last sent for geocoding; the fallback request reuses it.
     */
    Location lastLocation;
    /**
     * Hail booking built from the geocoded pickup; onCabHailingResponse fills in the rest and
     * stores it.
     */
    private Book book;
    /**
     * Posts the banner rotation; created at the end of onViewCreated.
     */
    Handler handler;
    /**
     * Banner most recently scheduled, read by the image click listener to pick the action.
     */
    Banner banner;
    // ADS
    final private int permissionRequestCode = 102;
    /**
     * Picasso holds Targets only weakly, so each pending Target is kept here until it loads or
     * fails; otherwise it could be collected before the image arrives.
     */
    final private Set<Target> pendingTargets = new HashSet<>();
    /**
     * Overlay added to the activity window; null when no banner is shown, which lets addAdsView
     * build one and stops it from adding a second.
     */
    RelativeLayout adsView = null;

    /**
     * Handle of the repeating getPosition request; null while polling is off.
     */
    private ScheduledFuture<?> positionUpdateTask;

    /**
     * One background thread for position polling, so requestPosition runs off the main thread.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Milliseconds shown on the chronometer, updated on each tick and saved by onStop.
     */
    private long elapsedTime = 0;

/*
        Create View
 */

    @Override
    protected int getLayoutId() {
        return R.layout.home_fragment;
    }

    /**
     * Clears mapLoaded so that marker updates wait for onMapLoaded, then moves the map to the
     * current location.
     */
    private void refreshMapLocation() {
        mapLoaded = false;
        moveToCurrentLocation();
    }

    /**
     * Reverse-geocode callback, also reused for the fallback request.
     */
    Callback<PlaceDetailResponse> geocodeCallback = new Callback<PlaceDetailResponse>() {
        // On status OK the geocoded pickup becomes a new Book, which is serialized with Book's own
        // type adapter and sent as a cabHailing request. Any other status tries the fallback
        // client once, then gives up, clears isProcessingHailing and shows the status.
        @Override
        public void success(PlaceDetailResponse placeDetailResponse, Response response) {
            try {
                // Only the first non-OK status leads to the fallback: requestGeocodeFallback sets
                // isGeocodeError, so a second non-OK status takes the else branch.
                if (placeDetailResponse.getStatus().equals("OK")) {
                    try {
                        book = new Book();
                        book.setPickup(placeDetailResponse.getSearchDetail());

                        final Gson gson = new GsonBuilder()
                                .registerTypeAdapter(Book.class, new Book.BookTypeAdapter())
                                .create();

                        // The Gson JSON string is parsed into a JSONObject, which is the form the
                        // RequestEvent is built from here.
                        JSONObject jsonBook = new JSONObject(gson.toJson(book));

                        // The reply is handled under the cabHailing case of onSocketResponse.
                        RequestEvent event = new RequestEvent(jsonBook, "cabHailing", HomeFragment.this);
                        callSocket(event);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                } else {
                    if (!DriverActivity.isGeocodeError) {
                        requestGeocodeFallback();
                    } else {
                        DriverActivity.isProcessingHailing = false;
                        // The message ends with the geocoder status, for example " Error Code:
                        // ZERO_RESULTS".
                        Messages.showMessage(getActivity(),
                                getString(R.string.server_unavailable) + " Error Code: " + placeDetailResponse.getStatus());
                    }
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        // Sets isGeocodeError before asking DriverActivity for a location client, so the client
        // and every later status check see fallback mode. The request carries the fleet id, the
        // token map and "lat,lon" of lastLocation, picks the provider name from isInChina, and
        // reuses this same callback.
        private void requestGeocodeFallback() {
            DriverActivity.isGeocodeError = true;
            FragmentActivity activity = HomeFragment.this.getActivity();
            ((DriverActivity) activity).provideQUpLocationClient(DriverActivity.isGeocodeError).addressFromLocation
                    (DeviceDB.getInstance(activity).getFleetId(), DeviceDB.getInstance(activity).getTokenMap(),
                            lastLocation.getLatitude() + "," + lastLocation.getLongitude(), "android_v3_taxigroupdrivermobile",
                            DeviceDB.getInstance(activity).isInChina() ? "tencent" : "google", geocodeCallback);
        }

        @Override
        public void failure(RetrofitError error) {
            // A failed call whose URL starts with the prefix checked here is retried through the
            // fallback; any other failure ends the hail attempt and clears isProcessingHailing.
            if (error.getUrl().startsWith("http://maps.google.cn/maps/api/")) {
                requestGeocodeFallback();
            } else {
                DriverActivity.isProcessingHailing = false;
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    try {
                        // Retrofit gives no response for network errors, so the resulting
                        // exception lands in the catch and shows the plain no-connection toast.
                        switch (error.getResponse().getStatus()) {
                            // A 401 also asks the activity for a new map token before the dialog
                            // is shown.
                            case 401:
                                ((QUpMainActivity) activity).getMapToken();
                                Messages.showMessage(activity, getString(R.string.server_unavailable) + error.getResponse().getStatus());
                                break;
                            case 500:
                                Messages.showToast(activity, getString(R.string.server_unavailable) + error.getResponse().getStatus(), false);
                                break;
                            default:
                                Messages.showToast(activity, getString(R.string.no_connection) + error.getResponse().getStatus(), false);
                                break;
                        }
                    } catch (Exception e) {
                        Messages.showToast(activity, R.string.no_connection, false);
                    }
                }
            }
        }
    };


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        map = (QUpMap) ButterKnife.findById(view, R.id.map);
        postAction(() -> refreshMapLocation());

        setHasOptionsMenu(true);

        FragmentActivity activity = getActivity();
        // The header comes from the stored vehicle: type and plate when a type exists, and a
        // non-empty plate switches the prompt and button texts.
        Vehicle vehicle = OperationDB.getInstance(activity).getVehicle();
        if (vehicle != null) {
            String plateNumber = vehicle.getPlateNumber();
            String typeCar = vehicle.getType();
            if (!TextUtils.isEmpty(typeCar)) {
                // Example: type "Sedan" and plate "AB123" show "Sedan - AB123".
                tvCarTypeHome.setText(String.format("%s - %s", typeCar, plateNumber));
            }
            if (!TextUtils.isEmpty(plateNumber)) {
                tvPlateNumberHome.setText(getString(R.string.continue_select));
                btnSelectCar.setText(getString(R.string.select_dif_car));
            }
        }

        // The shared toolbar title and the llGoneInHome block are hidden on this screen.
        view.findViewById(R.id.tvToolbar).setVisibility(View.GONE);
        llGoneInHome.setVisibility(View.GONE);
        // The calendar permission is requested on each view creation for as long as it is not
        // granted.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_CALENDAR},
                    permissionRequestCode);
        }
        // Runs after the views are bound, since it reads them. With no stored plate it opens car
        // selection and finishes the activity.
        updateButtonsForStatus();
        requestBannerAds();
        // ADS
        handler = new Handler();
    }

    /**
     * The reply arrives as getBannerAds and goes to onBannersResponse.
     */
    private void requestBannerAds() {
        RequestEvent event = new RequestEvent("getBannerAds", this);
        callSocket(event);
    }

    /**
     * Adds the banner overlay to the activity window only once. It returns early while adsView
     * exists, when the fragment is detached, or after the driver has closed the ads (isShowAdd
     * false). A runnable on handler loads one banner every 5 seconds with Picasso into a shared
     * Target, and a tap on the image acts on the banner most recently scheduled.
     */
    public void addAdsView() {
        if (adsView == null) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            final List<Banner> banners = BannerDB.getInstance(activity).getBanners();
            if (!DriverActivity.isShowAdd) {
                return;
            }
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Inflated without a parent, so the layout params are set explicitly before the view
            // is added.
            adsView = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.ads_home_view, null, false);
            adsView.setLayoutParams(params);
            final ImageView imageView = (ImageView) adsView.findViewById(R.id.imvAds);
            final ImageButton button = (ImageButton) adsView.findViewById(R.id.btnClose);
            RelativeLayout layout = (RelativeLayout) adsView.findViewById(R.id.llParent);
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            // Pins the inner layout to the bottom of the overlay, which spans the full width over
            // the activity content.
            params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            activity.getWindow().addContentView(adsView, params);

            // onPrepareLoad hides the overlay and registers the target. The bitmap is shown only
            // if the overlay and the activity still exist when it arrives. Both a load and a
            // failure remove the target from pendingTargets.
            final Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (adsView == null || getActivity() == null) {
                        // temporary removed view;
                    } else {
                        imageView.setImageBitmap(bitmap);
                        adsView.setVisibility(View.VISIBLE);
                    }
                    pendingTargets.remove(this);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    pendingTargets.remove(this);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    if (adsView != null) adsView.setVisibility(View.GONE);
                    pendingTargets.add(this);
                }
            };
            // i walks the list and wraps. With 3 banners it goes 0, 1, 2, 0, so each banner gets
            // about 5 s. banner is updated as soon as the load starts, before its image has
            // arrived.
            Runnable runnable = new Runnable() {
                int i = 0;

                @Override
                public void run() {
                    // The image URL is the stored base URL followed by the banner's own path.
                    String url = DeviceDB.getInstance(activity).getImageUrl() + banners.get(i).getUrl();
                    // NO_CACHE skips the disk cache and loads from the network, so each rotation
                    // downloads the image again.
                    picasso.load(url).noFade().networkPolicy(NetworkPolicy.NO_CACHE).into(target);
                    banner = banners.get(i);
                    i++;
                    if (i > banners.size() - 1) {
                        i = 0;
                    }
                    // Rescheduling stops once the fragment has no activity; removeAdsView also
                    // removes all pending callbacks.
                    if (getActivity() == null) {
                        // keep it quiet
                    } else handler.postDelayed(this, 5000);
                }
            };
            // A delay of 0 shows the first banner at once.
            handler.postDelayed(runnable, 0);
            // Closing sets isShowAdd false, so later addAdsView calls return early.
            button.setOnClickListener(view -> {
                DriverActivity.isShowAdd = false;
                removeAdsView();
            });
            imageView.setOnClickListener(view -> {
                Intent intent;
                // The action strings must match exactly; any other value does nothing.
                switch (banner.getAction()) {
                    case "Link to website":
                        Uri uri = Uri.parse(banner.getTxtAction());
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        break;
                    case "Make a call":
                        // Without call permission the tap only requests it and returns, so the
                        // user has to tap again after granting it.
                        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.CALL_PHONE},
                                    permissionRequestCode);
                            return;
                        }

                        String callUri = "tel: " + banner.getTxtAction();
                        intent = new Intent(Intent.ACTION_CALL, Uri.parse(callUri));
                        startActivity(intent);
                        break;
                    case "Send an email":
                        // The message/rfc822 type narrows the chooser to mail apps; the subject
                        // and body are left empty.
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{banner.getTxtAction()});
                        intent.putExtra(Intent.EXTRA_SUBJECT, "");
                        intent.putExtra(Intent.EXTRA_TEXT, "");
                        intent.setType("message/rfc822");
                        startActivity(Intent.createChooser(intent, "Choose an Email client :"));
                        break;
                }
            });
        }
    }

    /**
     * Stops the banner rotation, then hides the overlay, takes it out of the window and forgets it,
     * whether or not its image has loaded.
     */
    public void removeAdsView() {
        if (adsView != null) {
            // Removing all callbacks and messages (null token) stops the rotation runnable, so no
            // new image load starts after the overlay is gone.
            handler.removeCallbacksAndMessages(null);
            adsView.setVisibility(View.GONE);
            ViewGroup parent = (ViewGroup) adsView.getParent();
            if (parent != null) {
                parent.removeView(adsView);
            }
            // Clearing adsView lets addAdsView build a new overlay later and makes a late
            // onBitmapLoaded skip the image.
            adsView = null;
        }
    }

    @Override
    public void onDestroyView() {
        // The overlay lives in the activity window, not in this fragment's view, so it has to be
        // removed by hand when the view goes.
        super.onDestroyView();
        removeAdsView();
    }

/*
        Update and Change UI
 */

    /**
     * Update button to current driver state.
     */
    private void updateButtonsForStatus() {
        // With a plate stored, the hailing button, queue panel, queue position and timer, and
        // heading colours follow the stored status and flags.
        Activity activity = getActivity();
        if (!TextUtils.isEmpty(OperationDB.getInstance(activity).getPlateNumber())) {
            int status = OperationDB.getInstance(activity).getStatusDriver();

            if (OperationDB.getInstance(activity).getCarHailing()) {
                btnHailing.setVisibility(View.VISIBLE);
            } else {
                btnHailing.setVisibility(View.GONE);
            }

            // The queue panel shows only when the driver is booked in and the fleet allows
            // standing in a queue.
            if (status == Operation.BOOK_IN && FleetInfoDB.getInstance(activity).getStandInQueue()) {
                llQueue.setVisibility(View.VISIBLE);
            } else {
                llQueue.setVisibility(View.GONE);
            }
            // A stored queue membership restores the position text and leave-queue label, resumes
            // the timer from the stored time and restarts polling, for example after the view is
            // recreated.
            if (OperationDB.getInstance(activity).isJoinedQueue()) {
                tvPosition.setVisibility(View.VISIBLE);
                llDuration.setVisibility(View.VISIBLE);
                // The position is filled into the string resource's format argument.
                tvPosition.setText(getString(R.string.position, OperationDB.getInstance(activity).getPosition()));
                btnStandQueue.setText(getString(R.string.leave_queue));
                queueJoined = true;
                startTime = OperationDB.getInstance(activity).getTime();
                startDurationTimer();
                startPositionUpdates();
            } else {
                resetQueueState();
            }

            if (status == Operation.BOOK_IN) {
                // The activity's heading view may be absent; viewHeadingHome is recoloured only
                // together with it.
                if (findActivityViewById(R.id.viewHeading) != null) {
                    findActivityViewById(R.id.viewHeading).setBackgroundColor(getColor(R.color.colorDivider));
                    viewHeadingHome.setBackgroundColor(getColor(R.color.colorDivider));
                }
            } else {
                if (findActivityViewById(R.id.viewHeading) != null) {
                    findActivityViewById(R.id.viewHeading).setBackgroundColor(getColor(R.color.grey));
                    viewHeadingHome.setBackgroundColor(getColor(R.color.grey));
                }
            }
        } else {
            startActivity(SelectCarActivity.getIntent(activity, 1));
            activity.finish();
        }
    }

    /**
     * Any ChangeConfigEvent rebuilds the controls from stored state; the event's content is not
     * read.
     */
    @Subscribe
    public void changeConfigEvent(final ChangeConfigEvent event) {
        updateButtonsForStatus();
    }

    /**
     * Uses startTime as the chronometer base when it is set, and otherwise now, so the display
     * counts from the start of the queue. Each tick stores the elapsed milliseconds and replaces
     * the default text with getTime's HH:MM; for example, a base 3,725,000 ms in the past shows
     * 01:02.
     */
    private void startDurationTimer() {

        if (startTime != 0) {
            tvDuration.setBase(startTime);
        } else {
            tvDuration.setBase(SystemClock.elapsedRealtime());
        }

        tvDuration.setOnChronometerTickListener(chrono -> {
            elapsedTime = (int) (SystemClock.elapsedRealtime() - chrono.getBase());
            tvDuration.setText(getTime(elapsedTime));
        });
        tvDuration.start();
    }

    /**
     * Sends getListQueue with the fleet id and the current position, or shows a GPS toast when
     * there is no location. The progress shown here is closed when the reply reaches
     * onSocketResponse.
     */
    private void requestQueueList() {
        Location location = getLastLocation();
        FragmentActivity activity = getActivity();
        if (location != null) {
            Messages.showProgress(activity);

            JSONObject jsonGetListQueue = ServiceUtils.getJSONGetListQueue(DeviceDB.getInstance(activity).getFleetId(),
                    location.getLatitude(), location.getLongitude());
            callSocket(new RequestEvent(jsonGetListQueue, "getListQueue", HomeFragment.this));
        } else {
            Messages.showToast(activity, getString(R.string.gps_not_enable), true);
        }
    }

    /**
     * Does nothing without a location; the reply goes to onJoinQueueResponse.
     */
    private void joinQueue(String queueId) {
        Location location = getLastLocation();
        if (location != null) {
            Messages.showProgress(getActivity());
            JSONObject jsonGetJoinQueue = ServiceUtils.getJSONGetJoinQueue(queueId, location.getLatitude(), location.getLongitude());
            callSocket(new RequestEvent(jsonGetJoinQueue, "joinQueue", HomeFragment.this));
        }
    }

    /**
     * Uses the queue id kept in OperationDB; the reply goes to onLeaveQueueResponse.
     */
    private void leaveQueue() {
        Messages.showProgress(getActivity());
        JSONObject jsonGetLeaveQueue = ServiceUtils.getJSONGetLeaveQueue(OperationDB.getInstance(getActivity()).getQueueId());
        callSocket(new RequestEvent(jsonGetLeaveQueue, "leaveQueue", HomeFragment.this));
    }

    /**
     * Held in a field so that startPositionUpdates schedules the same runnable each time.
     */
    private final Runnable updateRunnable = this::requestPosition;

    /**
     * Runs on the executor thread; the getPosition reply updates tvPosition on the activity
     * thread.
     */
    private void requestPosition() {
        JSONObject jsonGetPosition = ServiceUtils.getJSONGetLeaveQueue(OperationDB.getInstance(getActivity()).getQueueId());
        callSocket(new RequestEvent(jsonGetPosition, "getPosition", HomeFragment.this));
    }

    @OnClick(R.id.btnLocation)
    void onLocationClick() {
        moveToCurrentLocation();
    }

    /**
     * True while the driver is in a queue. It decides whether the stand-queue button joins or
     * leaves, and whether onStart resumes polling.
     */
    private boolean queueJoined = false;
    /**
     * Set by onMapLoaded; until then updateCurrentLocation leaves the marker alone.
     */
    private boolean mapLoaded = false;
    /**
     * Marks that the user asked for the queue list, so onQueueListResponse shows a dialog only for
     * that request.
     */
    private boolean queueRequested = false;

    /**
     * Outside a queue, showQueueDialog(null) with queueRequested set falls through to
     * requestQueueList, and the dialog opens when the list arrives. Inside a queue, leaving needs
     * confirmation first.
     */
    @OnClick(R.id.btnStandQueue)
    void onStandQueueClick() {
        if (!queueJoined) {
            queueRequested = true;
            showQueueDialog(null);
        } else {
            Messages.showMessageConfirm(getActivity(), R.string.confirm_leave_queue, this::leaveQueue);
        }
    }

    /**
     * With queues, shows a single-choice list with the first row preselected and joins the chosen
     * queue on confirm. With none, fetches the list if the user asked for it, and otherwise
     * reports it as empty. onQueueListResponse clears queueRequested before calling here, so an
     * empty reply shows the message instead of requesting again.
     */
    private void showQueueDialog(List<QueueModel> queues) {
        if (queues != null && !queues.isEmpty()) {
            // A one-element array lets the lambdas change the selection; it starts at 0 to match
            // the preselected row.
            final int[] selectedPosition = new int[1];
            FragmentActivity activity = getActivity();
            final ListQueueAdapter adp = new ListQueueAdapter(activity, queues);
            Messages.getBuilder(activity)
                    .setTitle(getString(R.string.queuing))
                    .setSingleChoiceItems(adp, 0, (dialog, which) -> {
                        selectedPosition[0] = which;
                        adp.setSelectedIndex(which);

                    })
                    .setPositiveButton(R.string.queue, (dialog, which) -> {
                        dialog.cancel();
                        final QueueModel queue = adp.getItem(selectedPosition[0]);
                        if (queue != null) {
                            joinQueue(queue.getId());
                        }
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                        dialog.cancel();
                    })
                    .create().show();
        } else {
            if (queueRequested) {
                requestQueueList();
            } else {
                Messages.showMessage(getActivity(), getString(R.string.list_queue_empty));
            }
        }
    }

    /**
     * Ignored until the map has loaded. The first fix creates the marker with the icon for the
     * stored status, then every fix animates the marker to the new point.
     */
    @Subscribe
    public void updateCurrentLocation(Location location) {
        try {
            if (mapLoaded) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                if (driverMarker == null) {
                    int markerDrawable;
                    if (OperationDB.getInstance(getActivity()).getStatusDriver() == Operation.BOOK_IN) {
                        markerDrawable = R.drawable.ic_driver;
                    } else {
                        markerDrawable = R.drawable.ic_driver_un;
                    }
                    driverMarker = new QUpMarker.Builder<>()
                            .resId(markerDrawable)
                            .lat(latLng.latitude)
                            .lon(latLng.longitude)
                            .build();
                    // The wrapper keeps the map SDK's marker object, which animateMarker animates.
                    Object marker = map.addMarker(driverMarker);
                    driverMarker.setObject(marker);
                }
                LatLng target = map.target();
                // The camera follows only when it is already within 0.002 of the fix in both axes:
                // a target latitude of 10.000 follows a fix at 10.001 but not one at 10.003.
                if (Math.abs(target.latitude - latLng.latitude) < 0.002
                        && Math.abs(target.longitude - latLng.longitude) < 0.002) {
                    map.newLatLngZoom(latLng, true);
                }
                animateMarker(driverMarker.getObject(), latLng.latitude, latLng.longitude);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

/*
        Car hailing
 */

    @OnClick(R.id.btnHailing)
    void onHailingClick() {
        // When the fleet uses a hardware meter and the user is forced to use it, hailing here is
        // refused with a message that depends on whether a meter is connected. Otherwise, after
        // confirmation, processHailingCab(true) runs and skips any book-in.
        FragmentActivity act = getActivity();
        if (FleetInfoDB.getInstance(act).getHardwareMeter() && UserInfoDB.getInstance(act).isForceMeter()) {
            if ((getHardwareConnectionState() == BluetoothDeviceConnector.STATE_CONNECTED) || (BtMeterApplication.getAppInstance().isMeterConnected())) {
                Messages.showMessage(act, R.string.printer_connect_start_trip);
            } else {
                Messages.showMessage(act, R.string.printer_not_connect_start_trip);
            }
        } else {
            Messages.showMessageConfirm(act, R.string.confirm_cab_hailing, () -> processHailingCab(true));
        }
    }

    /**
     * skipBookIn false with status 2 sends bookIn first and sets pendingBookIn.
     * onBookInResponse then runs reverseGeocode. All other cases geocode right away. The button
     * always passes true.
     */
    public void processHailingCab(boolean skipBookIn) {
        // With no location at all, including the stored fallback, hailing stops with a message.
        Location location = getLastLocation();
        if (location != null) {
            DriverActivity.isProcessingHailing = true;

            // Only a booked-off driver with skipBookIn false books in first; geocoding then starts
            // from onBookInResponse.
            if (OperationDB.getInstance(getActivity()).getStatusDriver() == Operation.BOOK_OFF && !skipBookIn) {
                pendingBookIn = true;

                RequestEvent event = new RequestEvent("bookIn", HomeFragment.this);
                callSocket(event);
            } else {
                reverseGeocode(location);
            }
        } else {
            Messages.showMessage(getActivity(), R.string.error_car_hailing_no_gps);
        }
    }

    @Override
    protected Location getLastLocation() {
        Location location = super.getLastLocation();
        if (location == null) {
            location = DeviceDB.getInstance(getActivity()).getLastKnowLocation();
        }
        return location;
    }

    /**
     * Picks the evaluator by marker type: a Google Maps Marker uses its own LatLng, and any other
     * marker uses the Tencent LatLng type. The position is animated linearly over 1 s, and a
     * still-running previous animation is cancelled first so that two animators never move the
     * marker at once.
     */
    public void animateMarker(final Object marker, double lat, double lon) {
        ObjectAnimator objectAnimator;
        if (marker instanceof Marker) {
            LatLng toLatLng = new LatLng(lat, lon);
            // ObjectAnimator sets "position" by reflection, so the marker needs a setPosition
            // method that takes this LatLng type.
            objectAnimator = ObjectAnimator.ofObject(marker, "position", latLngEvaluator(), toLatLng);
        } else {
            com.tencent.mapsdk.raster.model.LatLng toLatLng = new com.tencent.mapsdk.raster.model.LatLng(lat, lon);
            objectAnimator = ObjectAnimator.ofObject(marker, "position", tencentLatLngEvaluator(), toLatLng);
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(1000);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.play(objectAnimator);
        if (this.animatorSet != null && this.animatorSet.isRunning()) {
            this.animatorSet.cancel();
        }
        this.animatorSet = animatorSet;
        this.animatorSet.start();
    }

    /**
     * Both evaluators delegate to the interpolate overload for their LatLng type.
     */
    private TypeEvaluator<LatLng> latLngEvaluator() {
        return (fraction, startValue, endValue) -> interpolate(fraction, startValue, endValue);
    }

    private TypeEvaluator<com.tencent.mapsdk.raster.model.LatLng> tencentLatLngEvaluator() {
        return (fraction, startValue, endValue) -> interpolate(fraction, startValue, endValue);
    }

    /**
     * Keeps the book-in item so that status changes can swap its icon, and styles it straight away
     * from the stored status.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.book_in_menu, menu);
        bookInMenuItem = menu.findItem(R.id.action_bookIn);

        applyStatusStyle(OperationDB.getInstance(getActivity()).getStatusDriver());
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * A book-off shows an end-of-shift toast unless the operation says to ignore it, then hides
     * the queue panel and resets the queue state. Every status then restyles the bar.
     */
    @Subscribe
    public void onDriverUpdateStatus(final Operation operation) {
        if (operation.getStatus() == Operation.BOOK_OFF) {
            if (!operation.isIgnoeJob()) {
                Messages.showToast(DriverActivity.getInstance(), R.string.end_shift, true);
            }
            llQueue.setVisibility(View.GONE);
            resetQueueState();
        }
        applyStatusStyle(operation.getStatus());
    }

    /**
     * Any status other than BOOK_IN gets the unavailable style: power-on icon, grey bar and
     * heading, and the off-duty marker icon. BOOK_IN gets the available style with the primary
     * colour.
     */
    private void applyStatusStyle(final int status) {
        if (status != Operation.BOOK_IN) {
            runOnActivityThread(() -> {
                if (bookInMenuItem != null) {
                    bookInMenuItem.setIcon(R.drawable.btn_power_on);
                }
                actionBar.setTitle(R.string.notAvailable);
                actionBar.setBackgroundDrawable(new ColorDrawable(getColor(R.color.grey)));

                if (driverMarker != null) {
                    driverMarker.setIcon(R.drawable.ic_driver_un);
                }

                if (findActivityViewById(R.id.viewHeading) != null) {
                    findActivityViewById(R.id.viewHeading).setBackgroundColor(getColor(R.color.grey));
                    viewHeadingHome.setBackgroundColor(getColor(R.color.grey));
                }
            });

        } else {
            runOnActivityThread(() -> {
                if (bookInMenuItem != null) {
                    bookInMenuItem.setIcon(R.drawable.btn_power_off);
                }
                actionBar.setTitle(R.string.available);
                actionBar.setBackgroundDrawable(new ColorDrawable(getColor(R.color.colorPrimary)));
                if (driverMarker != null) {
                    driverMarker.setIcon(R.drawable.ic_driver);
                }

                if (findActivityViewById(R.id.viewHeading) != null) {
                    findActivityViewById(R.id.viewHeading).setBackgroundColor(getColor(R.color.colorDivider));
                    viewHeadingHome.setBackgroundColor(getColor(R.color.colorDivider));
                }
            });
        }
    }

    /**
     * Converts milliseconds to HH:MM and drops the seconds; hours are not capped at 24. Example:
     * 5,430,000 ms is 5430 s, which is 1 h 30 min and shows 01:30.
     */
    public String getTime(long mSec) {
        int hour, min;

        long allSeconds = (mSec / 1000);//gets seconds
        min = (int) (allSeconds % 3600 / 60); // minutes within the current hour
        hour = (int) (allSeconds / 3600); // whole hours

        return String.format(Locale.US, "%02d:%02d", hour, min);
    }

    /**
     * The book-in item toggles by stored status. Booked in sends bookOff, with confirmation when
     * in a queue, because a successful book-off resets the queue. Booked off sends bookIn with
     * pendingBookIn cleared, so no hail follows. Any other status shows an error toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_bookIn) {
            FragmentActivity activity = getActivity();
            switch (OperationDB.getInstance(activity).getStatusDriver()) {
                case Operation.BOOK_IN:
                    if (queueJoined) {
                        Messages.showMessageConfirm(activity, R.string.confirm_book_off, this::sendBookOff);
                    } else {
                        sendBookOff();
                    }
                    break;
                case Operation.BOOK_OFF:
                    Messages.showProgress(activity);
                    pendingBookIn = false;

                    RequestEvent event = new RequestEvent("bookIn", HomeFragment.this);
                    callSocket(event);
                    break;
                default:
                    Messages.showToast(activity, getString(R.string.book_off_error), true);
                    break;
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendBookOff() {
        Messages.showProgress(getActivity());
        callSocket(new RequestEvent("bookOff", HomeFragment.this));
    }

    /**
     * Linear blend on each axis: fraction 0.25 from (10, 20) to (14, 28) gives (11, 22).
     */
    private LatLng interpolate(float fraction, LatLng a, LatLng b) {
        double lat = (b.latitude - a.latitude) * fraction + a.latitude;
        double lng = (b.longitude - a.longitude) * fraction + a.longitude;
        return new LatLng(lat, lng);
    }

    /**
     * The same blend for the Tencent LatLng type, through its getters.
     */
    private com.tencent.mapsdk.raster.model.LatLng interpolate(float fraction, com.tencent.mapsdk.raster.model.LatLng fromPoint, com.tencent.mapsdk.raster.model.LatLng toPoint) {
        double lat = (toPoint.getLatitude() - fromPoint.getLatitude()) * fraction + fromPoint.getLatitude();
        double lng = (toPoint.getLongitude() - fromPoint.getLongitude()) * fraction + fromPoint.getLongitude();
        return new com.tencent.mapsdk.raster.model.LatLng(lat, lng);
    }

    /**
     * data is an Integer code. Code 1 stores BOOK_IN, applies the available style and shows the
     * queue panel if the fleet allows it; if the book-in came from processHailingCab, the hail
     * continues with reverseGeocode. Code 2 shows the over-shift toast, and any other code shows
     * the book-off error.
     */
    private void onBookInResponse(Object data) {
        switch ((Integer) data) {
            case 1:
                runOnActivityThread(() -> {
                    if (driverMarker != null) {
                        driverMarker.setIcon(R.drawable.ic_driver);
                    }
                    FragmentActivity act = getActivity();
                    OperationDB.getInstance(act).updateStatusDriver(Operation.BOOK_IN);
                    actionBar.setTitle(R.string.available);
                    bookInMenuItem.setIcon(R.drawable.btn_power_off);
                    actionBar.setBackgroundDrawable(new ColorDrawable(getColor(R.color.colorPrimary)));

                    if (findActivityViewById(R.id.viewHeading) != null) {
                        findActivityViewById(R.id.viewHeading).setBackgroundColor(getColor(R.color.colorDivider));
                        viewHeadingHome.setBackgroundColor(getColor(R.color.colorDivider));
                    }

                    if (FleetInfoDB.getInstance(act).getStandInQueue()) {
                        llQueue.setVisibility(View.VISIBLE);
                    }
                    // pendingBookIn is cleared before geocoding, so a later book-in cannot start a
                    // second hail.
                    if (pendingBookIn) {
                        pendingBookIn = false;
                        Location location = getLastLocation();
                        if (location != null) {
                            reverseGeocode(location);
                        }
                    }
                });
                break;
            case 2:
                Messages.showToast(getActivity(), R.string.error_over_shift, true);
                break;
            default:
                Messages.showToast(getActivity(), R.string.book_off_error, true);
                break;
        }
    }

    /**
     * Remembers the location for the fallback, then asks DriverActivity's location client for an
     * address. Once isGeocodeError is set, the fleet request with fleet id, token and provider is
     * used; before that, addressFromLocationGG gets only "lat,lon", for example "1.5,103.8". Both
     * answers go to geocodeCallback.
     */
    private void reverseGeocode(Location location) {
        try {
            FragmentActivity activity = getActivity();
            Messages.showProgress(activity);
            lastLocation = location;
            if (DriverActivity.isGeocodeError) {
                ((DriverActivity) activity).provideQUpLocationClient(DriverActivity.isGeocodeError).addressFromLocation
                        (DeviceDB.getInstance(activity).getFleetId(), DeviceDB.getInstance(activity).getTokenMap(),
                                lastLocation.getLatitude() + "," + lastLocation.getLongitude(), "android_v3_taxigroupdrivermobile",
                                DeviceDB.getInstance(activity).isInChina() ? "tencent" : "google", geocodeCallback);
            } else {
                ((DriverActivity) activity).provideQUpLocationClient(DriverActivity.isGeocodeError).addressFromLocationGG(
                        lastLocation.getLatitude() + "," + lastLocation.getLongitude(),
                        geocodeCallback
                );
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Code 1 stores BOOK_OFF, applies the unavailable style, hides the queue panel and resets the
     * queue state; any other code shows an error toast.
     */
    private void onBookOffResponse(Object data) {
        if ((Integer) data == 1) {
            runOnActivityThread(() -> {
                if (driverMarker != null) {
                    driverMarker.setIcon(R.drawable.ic_driver_un);
                }

                OperationDB.getInstance(getActivity()).updateStatusDriver(Operation.BOOK_OFF);
                actionBar.setTitle(R.string.notAvailable);
                bookInMenuItem.setIcon(R.drawable.btn_power_on);
                actionBar.setBackgroundDrawable(new ColorDrawable(getColor(R.color.grey)));

                if (findActivityViewById(R.id.viewHeading) != null) {
                    findActivityViewById(R.id.viewHeading).setBackgroundColor(getColor(R.color.grey));
                    viewHeadingHome.setBackgroundColor(getColor(R.color.grey));
                }

                llQueue.setVisibility(View.GONE);
                resetQueueState();
            });
        } else {
            Messages.showToast(getActivity(), R.string.book_off_error, true);
        }
    }

/*
        Processing response event from server on socket
 */

    @Override
    public void onSocketResponse(String event, Object data) {
        // Dispatches replies by event name and ignores unknown events. Most cases close the
        // progress dialog first, because most of these requests opened one; location, getPosition
        // and getBannerAds do not.
        switch (event) {
            case "bookOff":
                Messages.closeMessage();
                onBookOffResponse(data);
                break;
            case "bookIn":
                Messages.closeMessage();
                onBookInResponse(data);
                break;
            case "location":
                moveToCurrentLocation();
                break;
            case "cabHailing":
                Messages.closeMessage();
                onCabHailingResponse(data);
                break;
            case "getListQueue":
                Messages.closeMessage();
                onQueueListResponse(data);
                break;
            case "joinQueue":
                Messages.closeMessage();
                onJoinQueueResponse(data);
                break;
            case "leaveQueue":
                Messages.closeMessage();
                onLeaveQueueResponse(data);
                break;
            case "getPosition":
                runOnActivityThread(() -> {
                    if (getActivity() != null) {
                        // data is the position string; the activity check skips the update once
                        // the fragment is detached.
                        tvPosition.setText(getString(R.string.position, (String) data));
                    }
                });
                break;
            case "getBannerAds":
                onBannersResponse(data);
                break;
        }
    }

    /**
     * Stores and shows banners only when the reply has a non-empty banners array; an empty or
     * missing list leaves any current overlay as it is.
     */
    private void onBannersResponse(Object data) {
        try {
            JSONObject bannerObj = (JSONObject) data;
            if ((bannerObj.length() > 0) && bannerObj.has("banners") && (bannerObj.getJSONArray("banners").length() > 0)) {
                // Gson parses the JSON text again to build AdsBanner.
                AdsBanner adsBanner = new Gson().fromJson(data.toString(), AdsBanner.class);
                BannerDB.getInstance(getActivity()).addBanners(adsBanner);
                runOnActivityThread(this::addAdsView);
            }
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Code 1 resets the queue state; any other code shows server unavailable and leaves the driver
     * in the queue.
     */
    private void onLeaveQueueResponse(Object data) {
        try {
            JSONObject jsonResponse = (JSONObject) data;
            switch (jsonResponse.getInt("code")) {
                default:
                    Messages.showMessage(getActivity(), R.string.server_unavailable);
                    break;
                case 1:
                    resetQueueState();
                    break;
            }
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Clears the flags and timer values, restores the button and hides the position and timer on
     * the activity thread, stops polling, and records in OperationDB that the driver is out of the
     * queue.
     */
    private void resetQueueState() {
        queueJoined = false;
        startTime = 0;
        elapsedTime = 0;
        runOnActivityThread(() -> {
            btnStandQueue.setText(getString(R.string.stand_in_queue));
            btnStandQueue.setVisibility(View.VISIBLE);
            tvPosition.setVisibility(View.GONE);
            llDuration.setVisibility(View.GONE);
            tvDuration.stop();
        });
        cancelPositionUpdates();
        OperationDB.getInstance(getActivity()).setJoinQueue(false);
    }

    /**
     * Code 1 marks the queue as joined, restarts the timer from zero, starts polling, stores the
     * queue id and position, and reports the position. Code 0 and any other code report failure.
     */
    private void onJoinQueueResponse(Object data) {
        try {
            JSONObject jsonResponse = (JSONObject) data;
            final String positionQueue;
            switch (jsonResponse.getInt("code")) {
                case 0:
                    Messages.showMessage(getActivity(), R.string.join_queue_fail);
                    break;
                case 1:
                    positionQueue = jsonResponse.getString("position");
                    queueJoined = true;
                    // A startTime of 0 makes startDurationTimer use the current time as its base.
                    startTime = 0;
                    elapsedTime = 0;
                    runOnActivityThread(() -> {
                        tvPosition.setVisibility(View.VISIBLE);
                        llDuration.setVisibility(View.VISIBLE);
                        tvPosition.setText(getString(R.string.position, positionQueue));
                        btnStandQueue.setText(getString(R.string.leave_queue));
                        startDurationTimer();
                    });
                    startPositionUpdates();
                    final FragmentActivity activity = getActivity();
                    OperationDB.getInstance(activity).updateOperation(true,
                            jsonResponse.getString("queueId"), positionQueue);
                    Messages.showMessage(activity, String.format(getString(R.string.join_queue_ok), positionQueue));
                    break;
                default:
                    Messages.showMessage(getActivity(), R.string.join_queue_fail);
                    break;
            }

        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Stops the timer and stores the elapsed time with the current clock, then sets startTime to
     * now minus elapsed so that a restart keeps counting. For example, stopping at clock 500,000
     * after 120,000 ms gives startTime 380,000. Polling is cancelled and the map is paused.
     */
    @Override
    public void onStop() {
        super.onStop();
        tvDuration.stop();
        OperationDB.getInstance(getActivity()).updateDuration(elapsedTime, SystemClock.elapsedRealtime());
        startTime = SystemClock.elapsedRealtime() - elapsedTime;
        wasStopped = true;
        cancelPositionUpdates();
        if (map != null) {
            map.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (map != null) {
            map.onResume();
        }
    }

    /**
     * Acts only after a stop: restarts the timer from the saved startTime and, when in a queue,
     * the position polling.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (wasStopped) {
            startDurationTimer();
            if (queueJoined) {
                startPositionUpdates();
            }
        }
        wasStopped = false;
    }

    /**
     * cancel(true) may interrupt a request already running; the field is cleared so later starts
     * and cancels see no task.
     */
    private void cancelPositionUpdates() {
        if (positionUpdateTask != null) {
            positionUpdateTask.cancel(true);
            positionUpdateTask = null;
        }
    }

    /**
     * Cancelling first keeps at most one schedule. The first request comes after 100 ms, then one
     * every 60,000 ms on the executor thread.
     */
    private void startPositionUpdates() {
        cancelPositionUpdates();
        positionUpdateTask = executor.scheduleAtFixedRate(updateRunnable, 100, 60000, TimeUnit.MILLISECONDS);
    }

    /**
     * A null or empty array leaves queues null, which showQueueDialog treats as empty. A dialog
     * opens only when the user asked for the list.
     */
    private void onQueueListResponse(Object data) {
        JSONArray jsonList = (JSONArray) data;
        List<QueueModel> queues = null;
        if (jsonList != null && jsonList.length() > 0) {
            queues = new Gson().fromJson(jsonList.toString(), new TypeToken<List<QueueModel>>() {
            }.getType());
        }
        if (queueRequested) {
            queueRequested = false;
            final List<QueueModel> finalQueues = queues;
            runOnActivityThread(() -> {
                showQueueDialog(finalQueues);
            });
        }
    }

    /**
     * Does nothing without a location. The first call with a location initializes the map at that
     * point, and its onMapLoaded sets mapLoaded and places the marker; later calls move the camera
     * and marker directly once the map has loaded.
     */
    private void moveToCurrentLocation() {
        Location location = this.getLocation(this);
        if (location != null) {
            final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            if (!map.isAdded()) {
                mapLoaded = false;
                map.initialize(getChildFragmentManager(), latLng);
                map.setListener(new QUpMap.Listener() {
                    @Override
                    public void onMapLoaded() {
                        mapLoaded = true;
                        map.setOnMarkerClickListener();
                        updateDriverMarker(latLng);
                    }

                    @Override
                    public void onEnableClick(boolean b) {

                    }

                    @Override
                    public void onRequest() {

                    }
                });
            }
            if (mapLoaded) {
                updateDriverMarker(latLng);
            }
        }
    }

    /**
     * Centres the camera on the point and moves the existing marker, or creates the marker with
     * the icon for the stored status.
     */
    private void updateDriverMarker(LatLng latLng) {
        map.newLatLngZoom(latLng, false);
        if (driverMarker != null) {
            driverMarker.setPosition(latLng.latitude, latLng.longitude);
        } else {
            int markerDrawable;
            if (OperationDB.getInstance(getActivity()).getStatusDriver() == Operation.BOOK_IN) {
                markerDrawable = R.drawable.ic_driver;
            } else {
                markerDrawable = R.drawable.ic_driver_un;
            }
            driverMarker = new QUpMarker.Builder<>()
                    .resId(markerDrawable)
                    .lat(latLng.latitude)
                    .lon(latLng.longitude)
                    .build();
            Object marker = map.addMarker(driverMarker);
            driverMarker.setObject(marker);
        }
    }

    /**
     * Code 1 completes the Book from geocodeCallback with the server's bookId and tip, marks it
     * started and ENGAGED with vehicle type and fleet, stores it, posts the trip-start event and
     * calls markPickUp. Codes -1, 2 and any other code show their messages.
     */
    private void onCabHailingResponse(Object data) {
        try {
            JSONObject jsonCabHailing = (JSONObject) data;
            switch (jsonCabHailing.getInt("code")) {
                case 1:
                    FragmentActivity activity = getActivity();
                    Vehicle vehicle = OperationDB.getInstance(activity).getVehicle();
                    String fleetId = DeviceDB.getInstance(activity).getFleetId();
                    // book must already be set by geocodeCallback for this hail before this reply
                    // arrives.
                    book.setBookId(jsonCabHailing.getString("bookId"));
                    book.setTip(jsonCabHailing.getDouble("tip"));
                    book.setIsStartTrip(true);
                    book.setStatus(Book.ENGAGED);
                    book.setVehicleType(vehicle.getType());
                    book.setFleetId(fleetId);
                    DriverActivity.carInfoTrip = null;

                    // Starting a hailed trip takes the driver out of the queue in stored state.
                    OperationDB.getInstance(activity).setJoinQueue(false);
                    // Tracking and messages from the previous trip are cleared before the new book
                    // is added.
                    BookDB.getInstance(activity).cleanTrackingAndMessage();
                    BookDB.getInstance(activity).addBook(book);
                    notifyStartTrip();

                    DriverActivity.isProcessingHailing = false;
                    markPickUp();
                    break;
                case -1:
                    Messages.showMessage(getActivity(), R.string.error_car_hailing_off);
                    break;
                case 2:
                    Messages.showMessage(getActivity(), R.string.driver_is_book_off);
                    break;
                default:
                    Messages.showMessage(getActivity(), R.string.server_unavailable);
                    break;
            }
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Exceptions from posting are printed and swallowed, so the hail still goes on to markPickUp.
     */
    private void notifyStartTrip() {
        try {
            FragmentEvent event = new FragmentEvent(1);
            postEvent(event);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
}
