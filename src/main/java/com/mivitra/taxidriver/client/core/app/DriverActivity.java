/*
 * Base for the app's driver screens: it ties each screen to the Otto bus, the bound QUPService and
 * a screen-scoped Dagger graph, and turns trip, socket, meter, location and booking events into
 * fragment swaps on QUpMainActivity or into starting that screen with a FragmentEvent. Socket work
 * goes through callSocket, which routes a RequestEvent by mode to the service or, while no service
 * is held, queues it and binds; onServiceConnected drains that queue. Bus events for a screen that
 * is not resumed wait in pendingEvents. Static fields carry the front screen and status values
 * shared by every screen.
 */
package com.mivitra.taxidriver.client.core.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltafen.android.ble.constant.ConnectState;
import com.peltafen.android.ble.message.recv.EventStateTrip7605;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.mivitra.analytics.ReportManager;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.event.Action0;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.constants.Constants;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.core.mapprovider.DirectionResponse;
import com.mivitra.taxidriver.client.core.mapprovider.QUpLocationApi;
import com.mivitra.taxidriver.client.core.maps.PlaceDetailAutocomplete;
import com.mivitra.taxidriver.client.core.maps.PlaceDetailResponse;
import com.mivitra.taxidriver.client.core.menu.MenuAdapter;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.service.HandleServerAction;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.core.service.QUpListener;
import com.mivitra.taxidriver.client.core.service.event.SocketEvent;
import com.mivitra.taxidriver.client.core.service.event.TokenEvent;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;
import com.mivitra.taxidriver.client.feature.drop.DropOffFragment;
import com.mivitra.taxidriver.client.feature.hardwaremeter.HardwareMeterFragment;
import com.mivitra.taxidriver.client.feature.hardwaremeter.event.HardwareConnectionErrorEvent;
import com.mivitra.taxidriver.client.feature.hardwaremeter.event.HardwareStateEvent;
import com.mivitra.taxidriver.client.feature.home.HomeFragment;
import com.mivitra.taxidriver.client.feature.notification.event.NetworkStateEvent;
import com.mivitra.taxidriver.client.feature.pickup.MessagesActivity;
import com.mivitra.taxidriver.client.feature.pickup.PickUpFragment;
import com.mivitra.taxidriver.client.feature.pickup.event.TripEvent;
import com.mivitra.taxidriver.client.feature.pickup.event.UpdateBookEvent;
import com.mivitra.taxidriver.client.feature.request.RequestActivity;
import com.mivitra.taxidriver.client.feature.request.event.FinishEvent;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.client.feature.splash.SplashActivity;
import com.mivitra.taxidriver.client.feature.update.UpdateActivity;
import com.mivitra.taxidriver.library.app.RequirementsCallback;
import com.mivitra.taxidriver.library.app.SystemRequirements;
import com.mivitra.taxidriver.library.network.QUpRestAdapter;
import com.mivitra.taxidriver.library.util.DeviceUtils;
import com.mivitra.taxidriver.library.util.Log;
import com.mivitra.taximeter.Kingcom.CarInfo;
import com.mivitra.taximeter.Kingcom.RideInfo;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import dagger.ObjectGraph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RequestInterceptor;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

/**
 * Subclasses supply the layout through getLayoutId. The activity passes itself to bindService as
 * the ServiceConnection, and receives permission outcomes through onResult.
 */
public abstract class DriverActivity extends AppCompatActivity implements ServiceConnection, QUpListener, RequirementsCallback.onRequestPermissionsResult {
    /**
     * Public values returned by getState. activityState is written with the private aliases for 1
     * and 2, so it matches RESUME and STOP; onDestroy stores ACTIVITY_STATE_DESTROY directly, and
     * the field is 0 before the first onResume.
     */
    public static final int ACTIVITY_STATE_RESUME = 1;
    public static final int ACTIVITY_STATE_STOP = 2;
    public static final int ACTIVITY_STATE_DESTROY = 3;

    /**
     * Same numbers as ACTIVITY_STATE_RESUME and ACTIVITY_STATE_STOP. postOrQueue posts only while
     * the state equals STATE_RESUMED_ALIAS, and onResume replays queued events only when coming
     * from STATE_STOPPED_ALIAS.
     */
    private static final int STATE_RESUMED_ALIAS = 1;
    private static final int STATE_STOPPED_ALIAS = 2;

    /**
     * Written in onResume, so it points at the screen resumed last; the handlers read it through
     * getInstance to decide whether to swap fragments in place or start QUpMainActivity. It is
     * null until the first screen resumes.
     */
    protected static DriverActivity currentInstance;
    /**
     * Simple class name of the concrete screen, used as the log tag and, with "Activity" removed,
     * as the analytics screen name.
     */
    protected final String tag = getClass().getSimpleName();

    /**
     * Filled by inject(this) in onCreate through the generated adapter; it is null before that
     * call, so nothing can be registered on it earlier.
     */
    @Inject
    protected Bus bus;
    /**
     * Looked up in onCreate; stays null when the layout has no R.id.toolbar view, and then no
     * support action bar is set.
     */
    protected Toolbar toolbar;
    /**
     * Built on the first inject call by extending the application graph with getModules, reused
     * afterwards and dropped in onDestroy.
     */
    private ObjectGraph objectGraph;
    /**
     * Requests made while no service is held, drained by flushPendingRequests once the service
     * connects. Being a HashSet, equal requests collapse into one and the send order is not kept.
     */
    private final Set<RequestEvent> pendingRequests = new HashSet<>();
    /**
     * Deferred items of two kinds: bus events queued by postOrQueue while not resumed, and Intents
     * parked by startActivityWithEvent while a RequestActivity is in front. flushPendingEvents
     * tells them apart by type.
     */
    private final Set<Object> pendingEvents = new HashSet<>();
    /**
     * Set in onServiceConnected from the local binder; while null, callSocket and
     * getLocationWithListener queue a request and bind, and getLastLocation falls back to
     * DeviceDB.
     */
    private QUPService service;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; callSocket and
     * getLocationWithListener check it to unbind before binding again.
     */
    protected boolean isServiceBound = false;
    private int activityState;
    /**
     * String resource ids shown after the 3G and GPS labels in the bottom status bar. Being
     * static, a value stored while one screen is in front is shown by the next screen's
     * updateStatusViews.
     */
    public static int current3GStatus = R.string.three_g_disconnect;
    public static int currentGPSStatus = R.string.gps_strong;
    // 0: reset, 1: meter data received, 2: meter reported not connected
    private int hardwareState;
    public static boolean isGeocodeError;
    public static boolean isDirectionError;
    public static boolean isShowAdd = true;
    /**
     * Static guards for the three meter-driven actions: isProcessingHailing for
     * HomeFragment.processHailingCab, isProcessingDropOff for
     * PickUpFragment.callSocketPickUpWithMeter, isProcessingReceipt for
     * DropOffFragment.processDropOffHardwareMeter. Set when an action runs or is held back
     * offline, cleared together by onRequestNetworkError; while one is true, matching meter events
     * are skipped unless its pending flag is set.
     */
    public static boolean isProcessingHailing = false;
    public static boolean isProcessingDropOff = false;
    public static boolean isProcessingReceipt = false;
    /**
     * Chooses between the connected and disconnected meter text in updateStatusViews and
     * updateMeterView; this class reads it but does not write it.
     */
    public static boolean currentHWStatus = false;
    /**
     * Per-screen flags marking that a matching meter event arrived while the service had no server
     * connection. A reconnect socket event sets all three, so the next matching event passes the
     * guard even though its isProcessing flag is still true.
     */
    private boolean isHailingPending = false;
    private boolean isDropOffPending = false;
    private boolean isReceiptPending = false;
    /**
     * Banner created on demand by showConnectionMessage or addConnectionView and laid over the
     * window content; removeConnectionView hides it and drops the reference, so the next message
     * builds a new view.
     */
    private TextView connectionView;
    /**
     * True only when busSubscriber was registered in onCreate, which is skipped for SplashActivity
     * and SignInActivity; unregisterListeners checks it because Otto rejects unregistering an
     * object it does not know.
     */
    private boolean isBusRegistered = false;
    /**
     * Posted 4000 ms after a reconnect to hide the banner; the reconnecting and disconnect
     * statuses remove it so a pending removal cannot hide the warning they show.
     */
    private Runnable removeViewTask = () -> removeConnectionView();
    /**
     * Last CarInfo handled by handleCarInfo, stored whether or not any trip branch matched.
     */
    public static CarInfo carInfoTrip;

    /**
     * The drawer row of a main-screen menu item; rows follow the menu's order, not its ids. The
     * main screen must be in front.
     */
    private static int menuRow(int id) {
        // Each call re-reads the adapter through the front instance; with another screen in front
        // the casts throw ClassCastException.
        return ((MenuAdapter) ((QUpMainActivity) getInstance()).mDrawerList.getAdapter()).getPositionById(id);
    }

    /**
     * Synchronized on the class object; returns null until some screen has resumed.
     */
    public static synchronized DriverActivity getInstance() {
        return currentInstance;
    }

    /**
     * Handlers for shared app events. Each created screen other than splash and sign-in registers
     * its own copy in onCreate and keeps it until onDestroy, so one post can reach several living
     * screens, each running the handler against itself.
     */
    private Object busSubscriber = new Object() {

        @Subscribe
        public void onTripEvent(TripEvent event) {
            handleTripEvent(event);
        }

        @Subscribe
        public void onSocketEvent(SocketEvent event) {
            handleSocketEvent(event);
        }

        @Subscribe
        public void onReceiveFinishEvent(FinishEvent event) {
            socketEventFinish(event);
        }

        @Subscribe
        public void onUpdateBookEvent(UpdateBookEvent event) {
            handleBookUpdate(event);
        }

        @Subscribe
        public void onCarInfo(CarInfo carInfo) {
            Log.e("hardware66", "len");
            handleCarInfo(carInfo, "txghw_c");

        }

        @Subscribe
        public void onRideInfo(RideInfo rideInfo) {
            Log.e("rideInfo", "len :" + rideInfo.getDistance());
            handleRideInfo(rideInfo);
        }

        @Subscribe
        public void onHardwareConnectionError(HardwareConnectionErrorEvent event) {
            Log.e("hardware66", "onHardwareConnectionError");
            // Redraws the meter label, then offers to reopen the meter screen; the flag from the
            // event is handed on to HardwareMeterFragment as is_pulsar.
            updateMeterView();
            showHardwareLostDialog(event.isPulsar());
        }

        @Subscribe
        public void onUpdateLocation(Location location) {
            try {
                LinearLayout linearLayout = getBottomStatusLayout();
                // Buckets the reported accuracy in metres: (0, 20] strong, (20, 100) weak,
                // everything else poor. For example 20 gives strong, 99.5 weak, and both 100 and 0
                // (a location without accuracy) give poor.
                if ((0 < location.getAccuracy()) && (location.getAccuracy() <= 20))
                    currentGPSStatus = R.string.gps_strong;
                else if ((20 < location.getAccuracy()) && (location.getAccuracy() < 100))
                    currentGPSStatus = R.string.gps_weak;
                else
                    currentGPSStatus = R.string.gps_poor;

                // The status bar is looked up in the front screen; when it is missing only the
                // static status changes, and the next updateStatusViews shows it.
                if (linearLayout != null) {
                    TextView tvGPS = (TextView) linearLayout.findViewById(R.id.tvGPS);
                    tvGPS.setText(Html.fromHtml(getString(R.string.gps) + getString(DriverActivity.currentGPSStatus)));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Subscribe
        public void onHardwareState(HardwareStateEvent event) {
            // Only action 12 redraws the meter label; other actions are ignored here.
            if (event.getAction() == 12) {
                updateMeterView();
            }
        }

        @Subscribe
        public void onUpdate3GNetwork(NetworkStateEvent event) {
            try {
                LinearLayout linearLayout = getBottomStatusLayout();
                if (linearLayout != null) {
                    TextView tv3G = (TextView) linearLayout.findViewById(R.id.tv3G);
                    tv3G.setText(Html.fromHtml(getString(R.string.three_g) + getString(DriverActivity.current3GStatus)));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Subscribe
        public void onTokenUpdate(TokenEvent event){
            updateDeviceToken(event);
        }

        @Subscribe
        public void onBluetoothSate(ConnectState state) {
            // Any ConnectState change redraws the 3G, GPS and meter labels.
            updateStatusViews();
        }

        @Subscribe
        public void onEventTrip(@NonNull EventStateTrip7605 event) {
            // The checks run in order and the first true one wins; an event for which none is true
            // does nothing.
            if (event.isClockOn()) {
                handleClockOn();
            } else if (event.isClockStop()) {
                handleClockStop(event);
            } else if (event.isClockStopAgain()) {
                handleClockStopAgain();
            }
        }
    };

    /**
     * Sends the token through callSocket, so it is queued and a bind started when no service is
     * held yet. A JSONException is only printed, and the request still goes out without
     * deviceToken.
     */
    private void updateDeviceToken(TokenEvent event) {
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("deviceToken", event.getToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callSocket(new RequestEvent(requestData, "updateDeviceToken", null));
    }

    /**
     * Registered in onCreate for location-provider changes: shows the GPS-required message when
     * GPS is off and closes the current message when it is on.
     */
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isGpsEnabled())
                Messages.showGPSRequire(DriverActivity.this);
            else
                closeMessages();
        }
    };

    /**
     * Redraws the 3G and GPS labels from the static statuses and shows the meter label only when
     * the fleet has a hardware meter or Constants.TAXI_GROUP is set, otherwise hides it. Any
     * exception, such as a layout without these views, is printed and labels not yet reached keep
     * their old text.
     */
    protected void updateStatusViews() {
        try {
            LinearLayout linearLayout = getBottomStatusLayout();
            if (linearLayout != null) {
                TextView tv3G = (TextView) linearLayout.findViewById(R.id.tv3G);
                tv3G.setText(Html.fromHtml(getString(R.string.three_g) + getString(DriverActivity.current3GStatus)));
                TextView tvGPS = (TextView) linearLayout.findViewById(R.id.tvGPS);
                tvGPS.setText(Html.fromHtml(getString(R.string.gps) + getString(DriverActivity.currentGPSStatus)));

                FleetInfoDB fleetInfoDB = FleetInfoDB.getInstance(this);
                if (fleetInfoDB.getHardwareMeter() || Constants.TAXI_GROUP) {
                    TextView tvHardwareMeter = (TextView) linearLayout.findViewById(R.id.tvMeter);
                    tvHardwareMeter.setVisibility(View.VISIBLE);
                    tvHardwareMeter.setText(currentHWStatus ? Html.fromHtml(getString(R.string.meter) + getString(R.string.meter_connect))
                            : Html.fromHtml(getString(R.string.meter) + getString(R.string.meter_disconnect)));
                } else linearLayout.findViewById(R.id.tvMeter).setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks in the screen returned by getInstance rather than in this one. Returns null when that
     * screen lacks the view, and when no screen has resumed yet the NullPointerException is caught
     * and null returned.
     */
    private LinearLayout getBottomStatusLayout() {
        try {
            return (LinearLayout) DriverActivity.getInstance().findViewById(R.id.ll_status_bottom);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Handles a ride reading while the stored booking is ENGAGED. Offline it only marks the
     * receipt pending; online it runs when no receipt is in progress or one was left pending.
     * Trace: the first online event finds processing false, runs and sets it true; a repeat is
     * skipped; an offline event sets both flags, and the first event after reconnecting runs
     * because pending is true.
     */
    private void handleRideInfo(RideInfo rideInfo) {
        try {
            BookDB bookDB = BookDB.getInstance(this);
            Book book = bookDB.getBooking();
            if (book != null && (book.getStatus() == Book.ENGAGED)) {
                if (!service.isConnectToServer()) {
                    Log.e("HardwareMeter11", "23");
                    isReceiptPending = true;
                    isProcessingReceipt = true;
                } else {
                    if (!isProcessingReceipt || (isReceiptPending && service.isConnectToServer())) {
                        Log.e("HardwareMeter11", "33");
                        isReceiptPending = false;
                        isProcessingReceipt = true;
                        // With the main screen in front the drop-off fragment is swapped in and
                        // given the data directly; otherwise QUpMainActivity is started with
                        // FragmentEvent(7, rideInfo) and CLEAR_TOP, and this screen stays open.
                        if (DriverActivity.getInstance() instanceof QUpMainActivity) {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
                            if (!(fragment instanceof DropOffFragment)) {
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                DropOffFragment dropOffFragment = new DropOffFragment();
                                fragmentTransaction.replace(R.id.content_frame, dropOffFragment).commitAllowingStateLoss();
                                // Runs the replace now, so the new fragment is attached before the
                                // drawer row is selected and the reading is handed to it.
                                fragmentManager.executePendingTransactions();
                                ((QUpMainActivity) DriverActivity.getInstance()).mDrawerList.setSelection(menuRow(1));
                                ((QUpMainActivity) DriverActivity.getInstance()).mDrawerList.setItemChecked(menuRow(1), true);
                                ((QUpMainActivity) DriverActivity.getInstance()).mDrawerToggle.setDrawerIndicatorEnabled(true);
                                ((QUpMainActivity) DriverActivity.getInstance()).setCurrentPosition(menuRow(1));
                                dropOffFragment.processDropOffHardwareMeter(rideInfo, true);
                            } else {
                                ((DropOffFragment) fragment).processDropOffHardwareMeter(rideInfo, true);
                            }
                        } else {
                            Intent intent = new Intent(this, QUpMainActivity.class);
                            intent.putExtra("event", new FragmentEvent(7, rideInfo));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps a meter car-state frame to a trip step, taking the first branch that fits the stored
     * booking and car status: ENGAGED with 0x04 or 0x05 calls processDropOffHardwareMeter, BOOKED
     * with 0x02 or 0x03 callSocketPickUpWithMeter, no booking with 0x02 or 0x03 processHailingCab,
     * and STOPPED with 0x03 sets the booking back to ENGAGED. Other combinations only update
     * carInfoTrip.
     */
    private void handleCarInfo(final CarInfo carInfo, String tag) {
        try {
            // Under TAXI_GROUP, a car-state frame after a not-connected report (state 2) marks the
            // meter as reporting again (state 1). It has its own try, so a failure here does not
            // stop the trip handling below.
            if (Constants.TAXI_GROUP && hardwareState == 2) {
                hardwareState = 1;
                updateMeterView();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            BookDB bookDB = BookDB.getInstance(this);
            final Book book = bookDB.getBooking();
            if (book != null && (book.getStatus() == Book.ENGAGED) && (carInfo.getCarStatus() == 0x04 || carInfo.getCarStatus() == 0x05)) {
                // Each branch uses its own isProcessing and isPending pair with the same guard as
                // handleRideInfo: offline it only marks the step, online it runs once until
                // onRequestNetworkError clears the flag or a reconnect marks it pending.
                if (!service.isConnectToServer()) {
                    Log.e("HardwareMeter11", "22");
                    isReceiptPending = true;
                    isProcessingReceipt = true;
                } else {
                    if (!isProcessingReceipt || (isReceiptPending && service.isConnectToServer())) {
                        Log.e("HardwareMeter11", "32");
                        isReceiptPending = false;
                        isProcessingReceipt = true;
                        if (DriverActivity.getInstance() instanceof QUpMainActivity) {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
                            if (!(fragment instanceof DropOffFragment)) {
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                DropOffFragment dropOffFragment = new DropOffFragment();
                                fragmentTransaction.replace(R.id.content_frame, dropOffFragment).commitAllowingStateLoss();
                                fragmentManager.executePendingTransactions();
                                ((QUpMainActivity) DriverActivity.getInstance()).mDrawerList.setSelection(menuRow(1));
                                ((QUpMainActivity) DriverActivity.getInstance()).mDrawerList.setItemChecked(menuRow(1), true);
                                ((QUpMainActivity) DriverActivity.getInstance()).mDrawerToggle.setDrawerIndicatorEnabled(true);
                                ((QUpMainActivity) DriverActivity.getInstance()).setCurrentPosition(menuRow(1));
                                dropOffFragment.processDropOffHardwareMeter(carInfo, true);
                            } else {
                                ((DropOffFragment) fragment).processDropOffHardwareMeter(carInfo, true);
                            }
                        } else {
                            // Goes through startActivityWithEvent, unlike handleRideInfo, so with
                            // a RequestActivity in front the Intent is parked in pendingEvents
                            // instead of started.
                            startActivityWithEvent(QUpMainActivity.class, new FragmentEvent(7, carInfo));
                        }
                    }
                }
            } else if (book != null && (book.getStatus() == Book.BOOKED) && (carInfo.getCarStatus() == 0x02 || carInfo.getCarStatus() == 0x03)) {
                if (!service.isConnectToServer()) {
                    Log.e("HardwareMeter11", "21");
                    isDropOffPending = true;
                    isProcessingDropOff = true;
                } else {
                    if (!isProcessingDropOff || (isDropOffPending && service.isConnectToServer())) {
                        Log.e("HardwareMeter11", "31");
                        isDropOffPending = false;
                        isProcessingDropOff = true;
                        if (DriverActivity.getInstance() instanceof QUpMainActivity) {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
                            if (!(fragment instanceof PickUpFragment)) {
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                PickUpFragment pickUpFragment = new PickUpFragment();
                                fragmentTransaction.replace(R.id.content_frame, pickUpFragment).commitAllowingStateLoss();
                                fragmentManager.executePendingTransactions();
                                ((QUpMainActivity) DriverActivity.getInstance()).mDrawerList.setSelection(menuRow(1));
                                ((QUpMainActivity) DriverActivity.getInstance()).mDrawerList.setItemChecked(menuRow(1), true);
                                ((QUpMainActivity) DriverActivity.getInstance()).mDrawerToggle.setDrawerIndicatorEnabled(true);
                                ((QUpMainActivity) DriverActivity.getInstance()).setCurrentPosition(menuRow(1));
                                pickUpFragment.callSocketPickUpWithMeter();
                            } else {
                                ((PickUpFragment) fragment).callSocketPickUpWithMeter();
                            }
                        } else {
                            startActivityWithEvent(QUpMainActivity.class, new FragmentEvent(6));
                        }
                    }
                }
            } else if (book == null && (carInfo.getCarStatus() == 0x02 || carInfo.getCarStatus() == 0x03)) {
                if (!service.isConnectToServer()) {
                    Log.e("HardwareMeter11", "2");
                    isHailingPending = true;
                    isProcessingHailing = true;
                } else {
                    if (!isProcessingHailing || (isHailingPending && service.isConnectToServer())) {
                        Log.e("HardwareMeter11", "3");
                        isHailingPending = false;
                        isProcessingHailing = true;
                        if (DriverActivity.getInstance() instanceof QUpMainActivity) {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
                            if (!(fragment instanceof HomeFragment)) {
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                HomeFragment homeFragment = new HomeFragment();
                                fragmentTransaction.replace(R.id.content_frame, homeFragment).commitAllowingStateLoss();
                                fragmentManager.executePendingTransactions();
                                ((QUpMainActivity) DriverActivity.getInstance()).mDrawerList.setSelection(menuRow(1));
                                ((QUpMainActivity) DriverActivity.getInstance()).mDrawerList.setItemChecked(menuRow(1), true);
                                ((QUpMainActivity) DriverActivity.getInstance()).mDrawerToggle.setDrawerIndicatorEnabled(true);
                                ((QUpMainActivity) DriverActivity.getInstance()).setCurrentPosition(menuRow(1));
                                homeFragment.processHailingCab(false);
                            } else {
                                ((HomeFragment) fragment).processHailingCab(false);
                            }
                        } else {
                            startActivityWithEvent(QUpMainActivity.class, new FragmentEvent(5));
                        }
                    }
                }
            } else if ((book != null && (book.getStatus() == Book.STOPPED)) && (carInfo.getCarStatus() == 0x03)) {
                BookDB.getInstance(this).updateStatus(book.getBookId(), Book.ENGAGED);
                if (DriverActivity.getInstance() instanceof QUpMainActivity) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
                    if (!(fragment instanceof DropOffFragment)) {
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        DropOffFragment dropOffFragment = new DropOffFragment();
                        fragmentTransaction.replace(R.id.content_frame, dropOffFragment).commitAllowingStateLoss();
                        fragmentManager.executePendingTransactions();
                        ((QUpMainActivity) DriverActivity.getInstance()).mDrawerList.setSelection(menuRow(1));
                        ((QUpMainActivity) DriverActivity.getInstance()).mDrawerList.setItemChecked(menuRow(1), true);
                        ((QUpMainActivity) DriverActivity.getInstance()).mDrawerToggle.setDrawerIndicatorEnabled(true);
                        ((QUpMainActivity) DriverActivity.getInstance()).setCurrentPosition(menuRow(1));
                    }
                } else {
                    startActivityWithEvent(QUpMainActivity.class, new FragmentEvent(1));
                }
            }
            // Stored after the branch work, so an exception above leaves the previous value in
            // place.
            DriverActivity.carInfoTrip = carInfo;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Changes only the meter text, not its visibility, so a hidden label stays hidden until
     * updateStatusViews shows it.
     */
    private void updateMeterView() {
        try {
            LinearLayout linearLayout = getBottomStatusLayout();
            if (linearLayout != null) {
                TextView tvHardwareMeter = (TextView) linearLayout.findViewById(R.id.tvMeter);
                tvHardwareMeter.setText(currentHWStatus ? Html.fromHtml(getString(R.string.meter) + getString(R.string.meter_connect))
                        : Html.fromHtml(getString(R.string.meter) + getString(R.string.meter_disconnect)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void closeMessages() {
        Messages.closeMessage();
    }

    public int getState() {
        return activityState;
    }

    /**
     * Order matters: the layout is set before ButterKnife and findViewById look up views, and
     * inject(this) runs before any bus.register call because the bus field is null until then.
     * Screens other than QUpMainActivity get an Up arrow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ButterKnife.inject(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (!(this instanceof QUpMainActivity)) {
                ActionBar actionBar = getSupportActionBar();
                assert actionBar != null;
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        inject(this);
        // Splash and sign-in screens get no shared handlers, so they ignore trip, socket and meter
        // events.
        if (!(this instanceof SplashActivity) && !(this instanceof SignInActivity)) {
            bus.register(busSubscriber);
            isBusRegistered = true;
        }

        // Location-provider changes reach gpsReceiver until unregisterListeners removes it in
        // onDestroy.
        this.registerReceiver(gpsReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        // Registers the screen itself, so @Subscribe methods declared by subclasses receive
        // events; this happens for every screen, splash and sign-in included.
        bus.register(this);
        Log.d(tag, "onCreate");
    }

    /**
     * Posts to the main thread's queue, so the action runs after the current message even when
     * called from the main thread.
     */
    protected void postAction(final Action0 action) {
        new Handler(Looper.getMainLooper()).post(new ScheduledAction(action));
    }

    /**
     * The view type is inferred from the caller, so a wrong type fails with ClassCastException
     * where the result is assigned.
     */
    public <T extends View> T findById(int id) {
        return ButterKnife.findById(this, id);
    }

    /**
     * The Up arrow returns to the parent declared for this activity in the manifest; other items
     * get the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected abstract int getLayoutId();

    /**
     * Hook called after the service connected and queued requests were sent; subclasses override
     * it for work that needs the service.
     */
    protected void onServiceReady() {
        // do nothing
    }

    /**
     * Binds on each start and unbinds in onStop; BIND_AUTO_CREATE creates the service if it is not
     * running, and onServiceConnected follows asynchronously.
     */
    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, QUPService.class), this, Context.BIND_AUTO_CREATE);
        Log.d(tag, "onStart");
    }

    /**
     * Locale comes first so strings below use it, then currentInstance, which
     * getBottomStatusLayout reads, before the status bar is redrawn. Queued events are replayed
     * only on a resume that follows onStop. GPS is checked only once the system requirements pass.
     * The analytics screen name drops "Activity", e.g. QUpMainActivity gives QUpMain.
     */
    @Override
    protected void onResume() {
        super.onResume();
        applyLocale();
        currentInstance = this;
        updateStatusViews();
        Log.d(tag, "onResume");

        if (activityState == STATE_STOPPED_ALIAS) {
            flushPendingEvents();
        }
        activityState = STATE_RESUMED_ALIAS;
        if (SystemRequirements.checkWithDefaultDialogs(this, this)) {
            if (!isGpsEnabled())
                Messages.showGPSRequire(this);
        }
        if (getApplication() != null) {
            Tracker t = ((DriverApplication) getApplication()).getTracker();
            t.setScreenName(tag.replace("Activity", ""));
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
        DeviceDB deviceDB = DeviceDB.getInstance(this);
        // Registers with the reporting service for the server address stored in DeviceDB.
        ReportManager.register(this, deviceDB.getServer(), "YOUR_REPORT_APP_ID");
    }

    /**
     * Overwrites the locale in the shared resource configuration with the one from Constants, so
     * later getString calls use it.
     */
    private void applyLocale() {
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = Constants.getSupportLocale(this);
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    @Override
    protected void onPause() {
        Log.d(tag, "onPause");
        super.onPause();
    }

    /**
     * Unbinding pairs with the bind in onStart; from here on postOrQueue queues instead of
     * posting.
     */
    @Override
    protected void onStop() {
        if (isServiceBound) {
            unbindService(this);
            isServiceBound = false;
        }

        activityState = STATE_STOPPED_ALIAS;
        Log.d(tag, "onStop");
        super.onStop();
    }

    /**
     * Listeners go first; clearing objectGraph makes any later inject call build a fresh graph.
     */
    @Override
    protected void onDestroy() {
        unregisterListeners();
        objectGraph = null;
        Log.d(tag, "onDestroy");
        activityState = ACTIVITY_STATE_DESTROY;
        super.onDestroy();

    }

    /**
     * A receiver that was not registered only logs. Otto throws IllegalArgumentException for an
     * object it does not know, which is caught and logged.
     */
    protected void unregisterListeners() {
        try {
            unregisterReceiver(gpsReceiver);
        } catch (Exception ex) {
            Log.e(tag, "Class was not registered !!!");
        }
        try {
            bus.unregister(this);
            if (isBusRegistered) {
                bus.unregister(busSubscriber);
                isBusRegistered = false;
            }
        } catch (IllegalArgumentException ex) {
            Log.e(tag, "Class was not registered !!!");
        }
    }

    /**
     * Starts QUPService with startByUser set only when no screen has resumed yet and the service
     * is not already running.
     */
    protected void startServiceIfNotRunning() {
        Log.d(tag, "startServiceNotRunning");
        if (DriverActivity.getInstance() == null) {
            Log.d(tag, "instance==null");
            if (!DeviceUtils.isMyServiceRunning(this, QUPService.class)) {
                Log.d(tag, "! isMyServiceRunning");
                Intent serviceIntent = new Intent(this, QUPService.class);
                serviceIntent.putExtra("startByUser", true);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Builds a Retrofit client for map lookups: Gson maps snake_case names onto fields (place_id
     * onto placeId) with custom adapters for place detail, directions and autocomplete replies,
     * and OkHttp waits up to 15 s to connect and to read. The endpoint is the server location from
     * DeviceDB when asked, else the China maps host in China, else the public Google Maps API.
     */
    public QUpLocationApi provideQUpLocationClient(boolean isServerLocation) {
        DeviceDB deviceDB = DeviceDB.getInstance(this);
        boolean isInChina = deviceDB.isInChina();
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        gsonBuilder.registerTypeAdapter(PlaceDetailResponse.class, new PlaceDetailResponse.PlaceDetailResponseTypeAdapter());
        gsonBuilder.registerTypeAdapter(DirectionResponse.class, new DirectionResponse.DirectionResponseTypeAdapter());
        gsonBuilder.registerTypeAdapter(PlaceDetailAutocomplete.class, new PlaceDetailAutocomplete.PlaceDetailAutocompleteTypeAdapter());

        OkHttpClient httpClient = new OkHttpClient();
        httpClient.setReadTimeout(15, TimeUnit.SECONDS);
        httpClient.setConnectTimeout(15, TimeUnit.SECONDS);
        // Adds the device language as a language query parameter outside China, whatever endpoint
        // is chosen. Example: isServerLocation true with isInChina false targets the
        // server-location endpoint and still sends language; in China with isServerLocation false
        // no language is sent.
        RequestInterceptor requestInterceptor = request -> {
            if (!isInChina)
                request.addQueryParam("language", Locale.getDefault().getLanguage());
        };
        String apiEndpoint = "https://maps.googleapis.com/maps/api/";
        if (isServerLocation)
            apiEndpoint = deviceDB.getServerLocation();
        else if (isInChina) {
            apiEndpoint = "http://maps.google.cn/maps/api/";
        }
        return new QUpRestAdapter().setRequestInterceptor(requestInterceptor)
                .setEndpoint(apiEndpoint)
                .setConverter(new GsonConverter(gsonBuilder.create()))
                .setClient(new OkClient(httpClient))
                .build().create(QUpLocationApi.class);
    }

    /**
     * Modules added onto the application graph in inject; subclasses can return more to extend
     * their screen's graph.
     */
    protected List<Object> getModules() {
        return Arrays.asList(new ActivityModule(this), new FragmentModule());
    }

    /**
     * Builds the graph once per screen and reuses it, so any object passed here, not only the
     * activity, is injected from the same screen-scoped graph.
     */
    public void inject(Object object) {
        if (objectGraph == null) {
            objectGraph = ((DriverApplication) getApplication()).getAppGraph().plus(getModules().toArray());
        }
        objectGraph.inject(object);
    }

    @Override
    public void onSocketResponse(String tag, Object object) {

    }

    /**
     * Clears all three static processing flags so the next matching meter event can start its
     * action again; the per-screen pending flags are left as they are.
     */
    @Override
    public void onRequestNetworkError() {
        isProcessingDropOff = false;
        isProcessingHailing = false;
        isProcessingReceipt = false;
        Messages.showToast(this, getString(R.string.error_connection), false);
    }

    /**
     * Branches on the int from isContinue: 2, 0 and 3 are handled, any other value does nothing.
     */
    private void handleBookUpdate(UpdateBookEvent event) {
        switch (event.isContinue()) {
            case 2:  //cancel
                // With a RequestActivity in front it is marked accepted first; after the message,
                // this screen closes itself if it is a MessagesActivity or RequestActivity, and
                // every registered screen runs this same handler.
                if (DriverActivity.getInstance() instanceof RequestActivity) {
                    ((RequestActivity) DriverActivity.getInstance()).setIsAccepted(true);
                    Messages.showMessage(this, R.string.inform_job_accepted_as_other_driver, () -> {
                        List classes = new ArrayList<>();
                        classes.add(MessagesActivity.class);
                        classes.add(RequestActivity.class);
                        socketEventFinish(new FinishEvent(classes));
                    });
                } else {
                    // Other screens return to the main screen after the message only when the
                    // booking had started its trip.
                    Messages.showMessage(this, R.string.inform_job_cancel_as_other_driver_accepted, () -> {
                        if (event.getBook().isStartTrip())
                            startActivityWithEvent(QUpMainActivity.class, new FragmentEvent(1));
                    });
                }
                break;
            case 0:  //continue
                // Inside RequestActivity the open message is closed unless the job was already
                // accepted there, then HandleServerAction.onContinue takes the booking.
                if (DriverActivity.getInstance() instanceof RequestActivity) {
                    if (!((RequestActivity) DriverActivity.getInstance()).isIsAccepted())
                        Messages.closeMessage();
                    HandleServerAction.onContinue(DriverActivity.getInstance(), event.getBook());
                } else {
                    // Elsewhere the driver chooses between calling the fleet phone and continuing,
                    // which opens the main screen with FragmentEvent(3, book).
                    Messages.showMessageConfirm(this, R.string.inform_job_cannot_cancel, R.string.call, R.string.continue_ride, () -> {
                        try {
                            FleetInfoDB fleetInfoDB = FleetInfoDB.getInstance(DriverActivity.getInstance());
                            String uri = "tel: " + fleetInfoDB.getPhone();
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
                            // Without CALL_PHONE granted the call is dropped silently; no
                            // permission request is made here.
                            if (ActivityCompat.checkSelfPermission(DriverActivity.getInstance(), Manifest.permission.CALL_PHONE)
                                    != PackageManager.PERMISSION_GRANTED) return;
                            startActivity(intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }, () -> startActivityWithEvent(QUpMainActivity.class, new FragmentEvent(3, event.getBook())));
                }
                break;
            case 3:  //cc assign other driver
                // The message is filled with the booking id and pickup address before returning to
                // the main screen.
                Messages.showMessage(this, getString(R.string.inform_cc_assign_other_driver, event.getBook().getBookId(), event.getBook().getPickup().getAddress()),
                        () -> startActivityWithEvent(QUpMainActivity.class, new FragmentEvent(1)));
                break;
        }
    }

    /**
     * Removes every notification this app has posted; used before sending the driver back to
     * sign-in.
     */
    protected final void cancelNotifications() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Finishes this screen when its exact class is listed; a subclass of a listed class does not
     * match. Every registered screen receives FinishEvent on the bus, so each one decides for
     * itself.
     */
    public void socketEventFinish(FinishEvent event) {
        for (Class object : event.getClassList()) {
            if (this.getClass().equals(object)) {
                finish();
            }
        }
    }

    /**
     * Acts on the socket status string; unknown statuses do nothing. Most statuses reset
     * hardwareState to 0, and txghw_not_c sets it to 2.
     */
    private void handleSocketEvent(SocketEvent event) {
        try {
            Log.d("Tag", "SocketEvent : " + event.status);
            switch (event.status) {
                // Connection lost or retrying: any pending banner removal is cancelled so the
                // warning stays up.
                case "reconnecting":
                    hardwareState = 0;
                    if (connectionView != null) {
                        connectionView.removeCallbacks(removeViewTask);
                    }
                    showConnectionMessage(R.string.connecting, R.color.yellow);
                    break;
                case "disconnect":
                    hardwareState = 0;
                    if (connectionView != null) {
                        connectionView.removeCallbacks(removeViewTask);
                    }
                    showConnectionMessage(R.string.no_connection, R.color.red);
                    break;
                case "reconnect":
                    // After a reconnect every meter action is marked pending, so the next matching
                    // meter event runs it even if its isProcessing flag stayed true.
                    isHailingPending = true;
                    isDropOffPending = true;
                    isReceiptPending = true;
                    Log.e("HardwareMeter11", "4");
                    hardwareState = 0;
                    // Action 7 opens UpdateActivity and action 3 shows the duplicate-account
                    // message; any other action shows the green connected banner.
                    if (event.action == 7) {
                        startActivityClass(UpdateActivity.class);
                    } else if (event.action == 3) {
                        showDuplicateAccount();
                    } else {
                        showConnectionMessage(R.string.connected, R.color.green);
                    }
                    // The banner is hidden 4000 ms later; when no banner view exists nothing is
                    // scheduled.
                    if (connectionView != null) {
                        connectionView.postDelayed(removeViewTask, 4000);
                    }
                    break;
                case "duplicatedAccount":
                    showDuplicateAccount();
                    break;
                // Sends the driver to sign-in with event.data as the msg extra, after clearing
                // notifications, and finishes this screen.
                case "doAnything":
                    hardwareState = 0;
                    cancelNotifications();
                    Intent signInIntent = new Intent(this, SignInActivity.class);
                    signInIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    signInIntent.putExtra("msg", event.data);
                    startActivity(signInIntent);
                    finish();
                    break;
                case "serverMsg":
                    hardwareState = 0;
                    // Shows the server text on the front screen; sign-in follows only after the
                    // driver dismisses it.
                    Messages.showMessage(DriverActivity.getInstance(), event.data, () -> {
                        cancelNotifications();
                        startActivityClass(SignInActivity.class);
                        finish();
                    });
                    break;
                case "txghw_not_c":
                    // Only the first not-connected report in a row redraws the meter label;
                    // repeats find state 2 and do nothing until another status or a TAXI_GROUP
                    // car-state frame changes it.
                    if (hardwareState != 2) {
                        hardwareState = 2;
                        updateMeterView();
                    }
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * After the message is dismissed, clears notifications, starts SignInActivity with CLEAR_TOP
     * and finishes this screen.
     */
    private void showDuplicateAccount() {
        hardwareState = 0;
        Messages.showMessage(DriverActivity.getInstance(), R.string.duplicated_account, () -> {
            cancelNotifications();
            startActivityClass(SignInActivity.class);
            finish();
        });
    }

    /**
     * Skips the dialog when the main screen already shows HardwareMeterFragment. The dialog
     * callback opens that fragment with is_pulsar and selects the drawer row for menu id 6, or
     * starts the main screen with FragmentEvent(8, isPulsar) when another screen is in front.
     */
    private void showHardwareLostDialog(boolean isPulsar) {
        if ((DriverActivity.getInstance() instanceof QUpMainActivity)) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
            if ((fragment instanceof HardwareMeterFragment)) return;
        }
        Messages.showMessageConfirm(DriverActivity.getInstance(), R.string.hw_lost_connection, R.string.cancel, R.string.try_again, () -> {
            if (DriverActivity.getInstance() instanceof QUpMainActivity) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
                if (!(fragment instanceof HardwareMeterFragment)) {
                    HardwareMeterFragment hardwareMeterFragment = new HardwareMeterFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("is_pulsar", isPulsar);
                    hardwareMeterFragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(R.id.content_frame, hardwareMeterFragment).commitAllowingStateLoss();
                    fragmentManager.executePendingTransactions();
                    ((QUpMainActivity) DriverActivity.getInstance()).mDrawerList.setSelection(menuRow(6));
                    ((QUpMainActivity) DriverActivity.getInstance()).mDrawerList.setItemChecked(menuRow(6), true);
                    ((QUpMainActivity) DriverActivity.getInstance()).mDrawerToggle.setDrawerIndicatorEnabled(true);
                    ((QUpMainActivity) DriverActivity.getInstance()).setCurrentPosition(menuRow(6));
                }
            } else {
                startActivityWithEvent(QUpMainActivity.class, new FragmentEvent(8, isPulsar));
            }
        });
    }

    /**
     * Turns a trip event into a message and, after it is dismissed, optionally a return to the
     * main screen with fragmentEvent. finish starts true unless a RequestActivity is in front. A
     * null or empty message shows nothing and skips the follow-up.
     */
    private void handleTripEvent(TripEvent event) {
        boolean finish = (!(DriverActivity.getInstance() instanceof RequestActivity));
        FragmentEvent fragmentEvent = new FragmentEvent();
        String message = null;
        switch (event.getAction()) {
            case TripEvent.ACTION_CANCEL:
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(String.valueOf(event.getObject()));
                    message = jsonObject.getString("message");
                    // True only when the front RequestActivity shows the booking named by bookId.
                    boolean isCurrentBooking = (DriverActivity.getInstance() instanceof RequestActivity && jsonObject.getString("bookId").equals(((RequestActivity) DriverActivity.getInstance()).getBookId()));
                    // Reduces to finish || payload finish || isCurrentBooking. With a
                    // RequestActivity in front finish starts false, so it becomes the payload flag
                    // or whether that request is the cancelled booking; elsewhere it stays true.
                    finish = (!finish && jsonObject.getBoolean("finish")) || isCurrentBooking || finish;
                    fragmentEvent.setAction(1);
                    // A missing key throws JSONException and leaves later fields unread; e.g. a
                    // payload without isStarted keeps action 1 and the message already read.
                    if (jsonObject.getBoolean("isStarted")) {
                        fragmentEvent.setAction(9);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case TripEvent.ACTION_INCIDENT:
                message = (String) event.getObject();
                fragmentEvent.setAction(9);
                break;
            case TripEvent.ACTION_UPDATE_BOOK:
                // Edits only inform: finish is forced false, so no screen change follows the
                // message.
                message = getString(R.string.edit_booking_by_cc, ((Book) event.getObject()).getBookId());
                finish = false;
                break;
            case TripEvent.ACTION_WRONG_PAX:
                message = (String) event.getObject();
                fragmentEvent.setAction(1);
                break;
        }
        if (!TextUtils.isEmpty(message)) {
            // Copied into an effectively final local because the lambda below captures it.
            boolean finalFinish = finish;
            Messages.showMessage(this, message, () -> {
                // Closes this screen if it is a MessagesActivity or RequestActivity, then opens
                // the main screen with fragmentEvent.
                if (finalFinish) {
                    List classes = new ArrayList<>();
                    classes.add(MessagesActivity.class);
                    classes.add(RequestActivity.class);
                    socketEventFinish(new FinishEvent(classes));
                    startActivityWithEvent(QUpMainActivity.class, fragmentEvent);
                }
            });
        }
    }

    /**
     * CLEAR_TOP closes the screens above an existing instance of the target in the task.
     */
    protected final void startActivityClass(Class<? extends DriverActivity> activityClass) {
        Intent intent = new Intent(this, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Three routes: with a RequestActivity in front the Intent is parked in this screen's
     * pendingEvents; when the front screen is exactly QUpMainActivity the event goes to
     * postOrQueue on this screen and activityClass is not used; otherwise the Intent is started
     * and this screen finishes unless it already is the target class. A parked Intent starts when
     * this screen resumes after onStop, finishing it.
     */
    protected final void startActivityWithEvent(Class<? extends DriverActivity> activityClass, Serializable event) {
        Intent intent = new Intent(this, activityClass);
        intent.putExtra("event", event);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!(DriverActivity.getInstance() instanceof RequestActivity)) {
            if (DriverActivity.getInstance().getClass().equals(QUpMainActivity.class)) {
                postOrQueue(event);
            } else {
                startActivity(intent);
                if (!activityClass.equals(this.getClass())) {
                    finish();
                }
            }
        } else {
            pendingEvents.add(intent);
        }
    }

    /**
     * Reuses the banner when it exists, changing only its colour resource and text; the first call
     * adds a full-width, wrap-height TextView over the window content.
     */
    private void showConnectionMessage(int message, int color) {
        if (connectionView == null) {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            connectionView = new TextView(this);
            connectionView.setLayoutParams(layoutParams);
            connectionView.setPadding(0, 1, 0, 1);
            connectionView.setGravity(Gravity.CENTER);
            connectionView.setTextColor(Color.WHITE);
            connectionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            getWindow().addContentView(connectionView, layoutParams);
        }
        connectionView.setBackgroundResource(color);
        connectionView.setText(message);
        connectionView.setVisibility(View.VISIBLE);

    }

    /**
     * Appends the message on a new line after the current text and caps the banner at 400 px.
     * Example: text "A" and message "B" give "A\nB"; a new banner starts empty, so its first
     * message follows a blank line.
     */
    public void addConnectionView(String message, int color) {
        if (connectionView == null) {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            connectionView = new TextView(this);
            connectionView.setLayoutParams(layoutParams);
            connectionView.setPadding(0, 1, 0, 1);
            connectionView.setMaxHeight(400);
            connectionView.setGravity(Gravity.CENTER);
            connectionView.setTextColor(Color.WHITE);
            connectionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            getWindow().addContentView(connectionView, layoutParams);
        }
        connectionView.setBackgroundResource(color);
        connectionView.setText(String.format("%s\n%s", connectionView.getText(), message));
        connectionView.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing unless the banner is visible; the hidden view stays in the window but is
     * forgotten, and the next message adds a new one.
     */
    private void removeConnectionView() {
        Log.d(tag, "removeConnectionView");
        if (connectionView != null && connectionView.getVisibility() == View.VISIBLE) {
            connectionView.setVisibility(View.GONE);
            connectionView = null;
        }
    }

    protected boolean isGpsEnabled() {
        return SystemRequirements.isProviderEnabled(this);
    }

    /**
     * The service is stored before flushPendingRequests so callSocket sends the queued requests
     * instead of queueing them again; onServiceReady runs last. The cast expects QUPService's
     * LocalService binder.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        isServiceBound = true;
        this.service = ((QUPService.LocalService) service).getService();
        flushPendingRequests();
        onServiceReady();
    }

    /**
     * Called when the service connection is lost; only the bound flag changes here.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        isServiceBound = false;
    }

    /**
     * Iterates a copy so entries can be removed from the live set inside the loop; this method and
     * callSocket both lock the activity, and the lock is re-entrant.
     */
    private synchronized void flushPendingRequests() {
        if (!pendingRequests.isEmpty()) {
            Set<RequestEvent> requests = new HashSet<>(pendingRequests);
            for (RequestEvent event : requests) {
                pendingRequests.remove(event);
                callSocket(event);
                Log.d(tag, "Call Queue Request: " + event.getAction());
            }
        }
    }

    /**
     * Returns 0 while no service is held.
     */
    public int getHardwareConnectionState() {
        if (service != null) {
            return service.getHardwareConnectionState();
        } else {
            return 0;
        }
    }

    /**
     * Returns null while no service is held.
     */
    String getHardwareName() {
        if (service != null) {
            return service.getHardwareName();
        } else {
            return null;
        }
    }

    /**
     * Asks for the map provider token with mode 1, so it goes out through callSocketWithoutOn.
     */
    public void getMapToken() {
        JSONObject object = ServiceUtils.getTokenMap(UserInfoDB.getInstance(this).getDeviceToken());
        RequestEvent event = new RequestEvent(object, "getTokenMapProvider", null);
        event.setMode(1);
        callSocket(event);
    }

    /**
     * Routes a request by mode to the matching QUPService call; unlisted modes go to
     * service.callSocket. Mode 11 needs no server: it only calls the listener back with
     * "location", which tells getLocationWithListener's caller that the service is ready. Without
     * a service the request is queued, any existing binding dropped and a bind started;
     * onServiceConnected drains the queue.
     */
    public synchronized void callSocket(RequestEvent event) {
        if (service != null) {
            switch (event.getMode()) {
                case 2:
                    service.callSocketWithOutAuthenticate(event.getObject(), event.getAction(), event.getListener());
                    break;

                case 3:
                    service.callSocketWithoutError(event.getObject(), event.getAction(), event.getListener());
                    break;

                case 1:
                    // Chat messages record their id as waiting for an acknowledgement before
                    // sending; if the id cannot be read only the record is skipped and the message
                    // still goes out.
                    if (event.getAction().equals("chat")) {
                        try {
                            JSONObject jsonObject = (JSONObject) event.getObject();
                            service.saveWaitingAckForChat(jsonObject.getString("id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    service.callSocketWithoutOn(event.getObject(), event.getAction(), event.getListener());
                    break;

                case 6:
                    service.registration(event.getObject(), event.getAction(), event.getListener());
                    break;

                case 7:
                    service.logOut(event.getListener());
                    break;

                case 5:
                    service.disconnect();
                    break;

                case 4:
                    service.connect(event.getObject(), event.getListener(), true);
                    break;

                case 16:
                    service.onConnectLocation();
                    break;

                case 10:
                    service.acceptLicence(event.getListener());
                    break;

                case 11:
                    event.getListener().onSocketResponse("location", null);
                    break;

                case 12:
                    // Mode 12 is ignored unless the payload is a Book.
                    if (event.getObject() instanceof Book) {
                        service.callRemoveQueue((Book) event.getObject());
                    }
                    break;
                case 13:
                    service.connectHardware(event.getAction());
                    break;
                case 14:
                    service.disconnectHardware();
                    break;
                case 15:
                    service.requestHardware((String) event.getObject(), event.getAction());
                    break;
                case 17:
                    service.cancelTimer();
                    break;
                default:
                    service.callSocket(event.getObject(), event.getAction(), event.getListener());
                    break;
            }

        } else {
            if (isServiceBound)
                unbindService(this);
            pendingRequests.add(event);
            Log.d(tag, "Add Queue Request: " + event.getAction());
            bindService(new Intent(this, QUPService.class), this, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Needs a connected service; unlike callSocket it does not queue.
     */
    void pickUp() {
        service.onPickUp();
    }

    /**
     * Posts only while resumed; in any other state, including before the first resume, the event
     * is kept in pendingEvents.
     */
    final synchronized void postOrQueue(Object event) {
        if (activityState == STATE_RESUMED_ALIAS) {
            bus.post(event);
        } else {
            pendingEvents.add(event);
        }
    }

    /**
     * Intents start their screen and finish this one; other items are posted to the bus. HashSet
     * order means replay does not follow queue order, and iterating a copy lets each item be
     * removed as it is handled.
     */
    private synchronized void flushPendingEvents() {
        if (!pendingEvents.isEmpty()) {
            Set<Object> events = new HashSet<>(pendingEvents);
            for (Object event : events) {
                if (event instanceof Intent) {
                    startActivity((Intent) event);
                    finish();
                } else {
                    bus.post(event);
                }
                pendingEvents.remove(event);
            }
        }
    }

    /**
     * With a service, returns its current location or the last one stored in DeviceDB. Without one
     * it queues a mode 11 request and binds, returning null; the listener gets a "location"
     * callback once the service connects and can ask again.
     */
    protected Location getLocationWithListener(QUpListener listener) {
        if (service != null) {
            Location location = service.getCurrentLocation();
            if (location != null) {
                return location;
            } else {
                return DeviceDB.getInstance(this).getLastKnowLocation();
            }
        } else {
            if (isServiceBound)
                unbindService(this);
            pendingRequests.add(new RequestEvent("location", 11, listener));
            bindService(new Intent(this, QUPService.class), this, Context.BIND_AUTO_CREATE);
            return null;
        }
    }

    /**
     * Same lookup as getLocationWithListener without binding: with no service it goes straight to
     * the stored last location.
     */
    protected Location getLastLocation() {
        if (service != null) {
            Location location = service.getCurrentLocation();
            if (location != null) {
                return location;
            } else {
                return DeviceDB.getInstance(this).getLastKnowLocation();
            }
        } else {
            return DeviceDB.getInstance(this).getLastKnowLocation();
        }
    }

    /**
     * Continues when either of the first two permissions was granted, calling
     * service.onConnectLocation through mode 16; e.g. results [denied, granted] proceed. Otherwise
     * this screen finishes, QUPService is stopped and the process exits.
     */
    @Override
    public void onResult(@NonNull String[] permissions, @NonNull int[] grantResult) {
        if ((permissions.length > 0) && (grantResult[0] == PackageManager.PERMISSION_GRANTED || grantResult[1] == PackageManager.PERMISSION_GRANTED)) {
            callSocket(new RequestEvent("location", 16, null));
        } else {
            finish();
            stopService(new Intent(this, QUPService.class));
            System.runFinalization();
            System.exit(0);
        }
    }

    /**
     * Handles the meter's clock-on by booking state: BOOKED runs the meter pick-up, STOPPED
     * returns to ENGAGED and shows the drop-off screen, no booking starts hailing; ENGAGED or any
     * other status does nothing. The BOOKED and hailing paths use the same offline and repeat
     * guards as handleCarInfo.
     */
    private void handleClockOn() {
        BookDB bookDB = BookDB.getInstance(this);
        Book book = bookDB.getBooking();
        if ((book != null) && (book.getStatus() == Book.BOOKED)) {
            if (!service.isConnectToServer()) {
                isDropOffPending = true;
                isProcessingDropOff = true;
            } else {
                if (!isProcessingDropOff || (isDropOffPending && service.isConnectToServer())) {
                    isDropOffPending = false;
                    isProcessingDropOff = true;
                    if (DriverActivity.getInstance() instanceof QUpMainActivity) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
                        if (!(fragment instanceof PickUpFragment)) {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            PickUpFragment pickUpFragment = new PickUpFragment();
                            fragmentTransaction.replace(R.id.content_frame, pickUpFragment).commitAllowingStateLoss();
                            fragmentManager.executePendingTransactions();
                            ((QUpMainActivity) DriverActivity.getInstance()).mDrawerList.setSelection(menuRow(1));
                            ((QUpMainActivity) DriverActivity.getInstance()).mDrawerList.setItemChecked(menuRow(1), true);
                            ((QUpMainActivity) DriverActivity.getInstance()).mDrawerToggle.setDrawerIndicatorEnabled(true);
                            ((QUpMainActivity) DriverActivity.getInstance()).setCurrentPosition(menuRow(1));
                            pickUpFragment.callSocketPickUpWithMeter();
                        } else {
                            ((PickUpFragment) fragment).callSocketPickUpWithMeter();
                        }
                    } else {
                        startActivityWithEvent(QUpMainActivity.class, new FragmentEvent(6));
                    }
                }
            }
        } else if ((book != null && (book.getStatus() == Book.STOPPED))) {
            bookDB.updateStatus(book.getBookId(), Book.ENGAGED);
            if (DriverActivity.getInstance() instanceof QUpMainActivity) {
                FragmentManager fragmentManager = DriverActivity.getInstance().getSupportFragmentManager();
                Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
                if (!(fragment instanceof DropOffFragment)) {
                    fragmentManager.beginTransaction().replace(R.id.content_frame, new DropOffFragment()).commitAllowingStateLoss();
                    fragmentManager.executePendingTransactions();
                    ((QUpMainActivity) DriverActivity.getInstance()).mDrawerList.setSelection(menuRow(1));
                    ((QUpMainActivity) DriverActivity.getInstance()).mDrawerList.setItemChecked(menuRow(1), true);
                    ((QUpMainActivity) DriverActivity.getInstance()).mDrawerToggle.setDrawerIndicatorEnabled(true);
                    ((QUpMainActivity) DriverActivity.getInstance()).setCurrentPosition(menuRow(1));
                }
            } else {
                startActivityWithEvent(QUpMainActivity.class, new FragmentEvent(1));
            }
        } else if (book == null) {
            if (!service.isConnectToServer()) {
                isHailingPending = true;
                isProcessingHailing = true;
            } else {
                if (!isProcessingHailing || (isHailingPending && service.isConnectToServer())) {
                    isHailingPending = false;
                    isProcessingHailing = true;
                    if (DriverActivity.getInstance() instanceof QUpMainActivity) {
                        FragmentManager fragmentManager = DriverActivity.getInstance().getSupportFragmentManager();
                        Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
                        if (!(fragment instanceof HomeFragment)) {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            HomeFragment homeFragment = new HomeFragment();
                            fragmentTransaction.replace(R.id.content_frame, homeFragment).commitAllowingStateLoss();
                            fragmentManager.executePendingTransactions();
                            ((QUpMainActivity) DriverActivity.getInstance()).mDrawerList.setSelection(menuRow(1));
                            ((QUpMainActivity) DriverActivity.getInstance()).mDrawerList.setItemChecked(menuRow(1), true);
                            ((QUpMainActivity) DriverActivity.getInstance()).mDrawerToggle.setDrawerIndicatorEnabled(true);
                            ((QUpMainActivity) DriverActivity.getInstance()).setCurrentPosition(menuRow(1));
                            homeFragment.processHailingCab(false);
                        } else {
                            ((HomeFragment) fragment).processHailingCab(false);
                        }
                    } else {
                        startActivityWithEvent(QUpMainActivity.class, new FragmentEvent(5));
                    }
                }
            }
        }
    }

    /**
     * Only an ENGAGED booking reacts, under the receipt guard; the meter event itself goes to
     * processDropOffHardwareMeter or travels in FragmentEvent(7, event).
     */
    private void handleClockStop(EventStateTrip7605 event) {
        BookDB bookDB = BookDB.getInstance(this);
        Book book = bookDB.getBooking();
        if (book != null && (book.getStatus() == Book.ENGAGED)) {
            if (!service.isConnectToServer()) {
                isReceiptPending = true;
                isProcessingReceipt = true;
            } else {
                if (!isProcessingReceipt || (isReceiptPending && service.isConnectToServer())) {
                    isReceiptPending = false;
                    isProcessingReceipt = true;
                    if (DriverActivity.getInstance() instanceof QUpMainActivity) {
                        FragmentManager fragmentManager = DriverActivity.getInstance().getSupportFragmentManager();
                        Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
                        if (!(fragment instanceof DropOffFragment)) {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            DropOffFragment dropOffFragment = new DropOffFragment();
                            fragmentTransaction.replace(R.id.content_frame, dropOffFragment).commitAllowingStateLoss();
                            fragmentManager.executePendingTransactions();
                            ((QUpMainActivity) DriverActivity.getInstance()).mDrawerList.setSelection(menuRow(1));
                            ((QUpMainActivity) DriverActivity.getInstance()).mDrawerList.setItemChecked(menuRow(1), true);
                            ((QUpMainActivity) DriverActivity.getInstance()).mDrawerToggle.setDrawerIndicatorEnabled(true);
                            ((QUpMainActivity) DriverActivity.getInstance()).setCurrentPosition(menuRow(1));
                            dropOffFragment.processDropOffHardwareMeter(event, true);
                        } else {
                            ((DropOffFragment) fragment).processDropOffHardwareMeter(event, true);
                        }
                    } else {
                        startActivityWithEvent(QUpMainActivity.class, new FragmentEvent(7, event));
                    }
                }
            }
        }
    }

    /**
     * With no booking this starts hailing under the hailing guard and returns. Any stored booking,
     * whatever its status, is set to ENGAGED and the drop-off screen shown without being handed
     * data.
     */
    private void handleClockStopAgain() {
        BookDB bookDB = BookDB.getInstance(this);
        Book book = bookDB.getBooking();
        if (book == null) {
            if (!service.isConnectToServer()) {
                isHailingPending = true;
                isProcessingHailing = true;
            } else {
                if (!isProcessingHailing || (isHailingPending && service.isConnectToServer())) {
                    isHailingPending = false;
                    isProcessingHailing = true;
                    if (DriverActivity.getInstance() instanceof QUpMainActivity) {
                        FragmentManager fragmentManager = DriverActivity.getInstance().getSupportFragmentManager();
                        Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
                        if (!(fragment instanceof HomeFragment)) {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            HomeFragment homeFragment = new HomeFragment();
                            fragmentTransaction.replace(R.id.content_frame, homeFragment).commitAllowingStateLoss();
                            fragmentManager.executePendingTransactions();
                            ((QUpMainActivity) DriverActivity.getInstance()).mDrawerList.setSelection(menuRow(1));
                            ((QUpMainActivity) DriverActivity.getInstance()).mDrawerList.setItemChecked(menuRow(1), true);
                            ((QUpMainActivity) DriverActivity.getInstance()).mDrawerToggle.setDrawerIndicatorEnabled(true);
                            ((QUpMainActivity) DriverActivity.getInstance()).setCurrentPosition(menuRow(1));
                            homeFragment.processHailingCab(false);
                        } else {
                            ((HomeFragment) fragment).processHailingCab(false);
                        }
                    } else {
                        startActivityWithEvent(QUpMainActivity.class, new FragmentEvent(5));
                    }
                }
            }
            // Returning here keeps the ENGAGED update below to the case where a booking exists.
            return;
        }

        bookDB.updateStatus(book.getBookId(), Book.ENGAGED);
        if (DriverActivity.getInstance() instanceof QUpMainActivity) {
            FragmentManager fragmentManager = DriverActivity.getInstance().getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
            if (!(fragment instanceof DropOffFragment)) {
                fragmentManager.beginTransaction().replace(R.id.content_frame, new DropOffFragment()).commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
                ((QUpMainActivity) DriverActivity.getInstance()).mDrawerList.setSelection(menuRow(1));
                ((QUpMainActivity) DriverActivity.getInstance()).mDrawerList.setItemChecked(menuRow(1), true);
                ((QUpMainActivity) DriverActivity.getInstance()).mDrawerToggle.setDrawerIndicatorEnabled(true);
                ((QUpMainActivity) DriverActivity.getInstance()).setCurrentPosition(menuRow(1));
            }
        } else {
            startActivityWithEvent(QUpMainActivity.class, new FragmentEvent(1));
        }
    }

}
