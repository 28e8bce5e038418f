/*
 * Runs as an Android Service that keeps the driver's socket.io connection to the dispatch server.
 * It turns server pushes into changes in the local databases, events on the Otto bus and opened
 * screens, and it sends GPS fixes and taximeter state back to the server. Activities bind through
 * LocalService or use the static instance, call connect() to log in, then send requests through
 * the callSocket family; these wait in listPreQueue until isAuthenticate is true and share one
 * timeout timer. Location comes from the fused provider when Play services is available and from
 * TencentLocationManager otherwise, and both paths end in onLocationChanged(Location). Meter
 * hardware is reached through one of several Bluetooth stacks, chosen by the hardware type stored
 * in DeviceDB.
 */
package com.mivitra.taxidriver.client.core.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import ca.galsaren.meter.BtMessageFactory;
import ca.galsaren.meter.BtMeterApplication;
import ca.galsaren.meter.enums.MeterState;

import com.peltafen.android.ble.BlackBoxSingleUpdate;
import com.peltafen.android.ble.ServiceBundle;
import com.peltafen.android.ble.SharedCacheService;
import com.peltafen.android.ble.constant.BluetoothConfig;
import com.peltafen.android.ble.constant.ConnectState;
import com.peltafen.android.ble.interf.OnSingleUpdateListener;
import com.peltafen.android.ble.message.recv.ACKPing7601;
import com.peltafen.android.ble.message.recv.ACKStart7600;
import com.peltafen.android.ble.message.recv.AckBackBoxTrip7607;
import com.peltafen.android.ble.message.recv.AckInfo7602;
import com.peltafen.android.ble.message.recv.BlackBoxReset7606;
import com.peltafen.android.ble.message.recv.EventInfo7603;
import com.peltafen.android.ble.message.recv.EventStateTrip7605;
import com.peltafen.android.ble.message.recv.StateClock;
import com.peltafen.android.ble.message.sent.AbstractSendMessage;
import com.peltafen.android.serializer.model.TimeBySix;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.maps.model.LatLng;
import com.mivitra.analytics.ReportManager;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.ActivityModule;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.DriverApplication;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.constants.Constants;
import com.mivitra.taxidriver.client.core.database.BannerDB;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.FleetFareDB;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.database.RVSSettingDB;
import com.mivitra.taxidriver.client.core.database.ReceiptDB;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.model.book.BookingLocation;
import com.mivitra.taxidriver.client.core.model.fleet.FleetFare;
import com.mivitra.taxidriver.client.core.model.fleet.FleetInfo;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.model.setting.RVSSetting;
import com.mivitra.taxidriver.client.core.model.setting.Vehicle;
import com.mivitra.taxidriver.client.core.model.setting.VehicleType;
import com.mivitra.taxidriver.client.core.model.user.UserInfo;
import com.mivitra.taxidriver.client.core.service.event.SocketEvent;
import com.mivitra.taxidriver.client.core.utils.DateUtils;
import com.mivitra.taxidriver.client.core.utils.Mail;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;
import com.mivitra.taxidriver.client.core.utils.ServiceUtils;
import com.mivitra.taxidriver.client.feature.hardwaremeter.BluetoothDeviceConnector;
import com.mivitra.taxidriver.client.feature.hardwaremeter.HardwareMeterFragment;
import com.mivitra.taxidriver.client.feature.hardwaremeter.MessageHandlerImpl;
import com.mivitra.taxidriver.client.feature.hardwaremeter.SharedCache;
import com.mivitra.taxidriver.client.feature.hardwaremeter.event.HardwareActionEvent;
import com.mivitra.taxidriver.client.feature.hardwaremeter.event.HardwareConnectionErrorEvent;
import com.mivitra.taxidriver.client.feature.hardwaremeter.event.HardwareStateEvent;
import com.mivitra.taxidriver.client.feature.home.event.ChangeConfigEvent;
import com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager;
import com.mivitra.taxidriver.client.feature.pickup.MessagesActivity;
import com.mivitra.taxidriver.client.feature.pickup.event.CancelResultEvent;
import com.mivitra.taxidriver.client.feature.pickup.event.TripEvent;
import com.mivitra.taxidriver.client.feature.pickup.event.UpdateBookEvent;
import com.mivitra.taxidriver.client.feature.receipt.InputCCActivity;
import com.mivitra.taxidriver.client.feature.receipt.event.PaymentCompleteEvent;
import com.mivitra.taxidriver.client.feature.request.RequestActivity;
import com.mivitra.taxidriver.client.feature.request.event.FinishEvent;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.client.feature.splash.SplashActivity;
import com.mivitra.taxidriver.library.map.MathUtils;
import com.mivitra.taxidriver.library.map.QUpMap;
import com.mivitra.taxidriver.library.util.DeviceUtils;
import com.mivitra.taxidriver.library.util.Log;
import com.mivitra.taximeter.Kingcom.CarInfo;
import com.mivitra.taximeter.Kingcom.IKingcomListener;
import com.mivitra.taximeter.Kingcom.KingcomDevice;
import com.mivitra.taximeter.Kingcom.RideInfo;
import com.squareup.otto.Bus;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object receives every callback this service registers for: the Google API client connection
 * callbacks, fused-provider fixes through LocationListener, fallback-provider fixes through
 * TencentLocationListener, and Kingcom meter updates through IKingcomListener.
 */
public class QUPService extends Service implements GoogleApiClient.ConnectionCallbacks, //
        GoogleApiClient.OnConnectionFailedListener, //
        LocationListener, IKingcomListener, TencentLocationListener {
    /**
     * Each ACTION_ string is a socket.io event name. The request methods emit under the name and,
     * where they listen, expect the reply under the same name, while connect() subscribes to the
     * names the server pushes. ACTION_COMPLETE_CC and ACTION_COMPLETE hold the same value, so the
     * push handler registered for ACTION_COMPLETE_CC listens on the name that a complete request
     * is emitted under.
     */
    public static final String ACTION_REQUEST_JOB = "rqJob";
    public static final String ACTION_REQUEST_JOB_PRE = "rqJobPre";
    public static final String ACTION_ASSIGNED_JOB = "assignedJob";
    public static final String ACTION_START_TRIP = "startTrip";
    public static final String ACTION_RECEIVED_JOB = "received";
    public static final String ACTION_ACCEPT_JOB = "accept";
    public static final String ACTION_CONTINUE = "continue";
    public static final String ACTION_BUSY = "busy";
    public static final String ACTION_UNAVAILABLE = "unavailable";
    public static final String ACTION_CAB_HAILING = "cabHailing";
    public static final String ACTION_INCIDENT = "incident";
    public static final String ACTION_PICK_UP_JOB = "pickup";
    public static final String ACTION_DROP_OFF_JOB = "drop";
    public static final String ACTION_ARRIVE_JOB = "arrive";
    public static final String ACTION_NO_SHOW = "noShow";
    public static final String ACTION_COMPLETE_CC = "complete";
    public static final String ACTION_CANCEL_JOB = "cancel";
    public static final String ACTION_DENY_JOB = "deny";
    public static final String ACTION_ACK = "ack";
    public static final String ACTION_UPDATE_LOCATION = "f1";
    public static final String ACTION_ACCEPTED = "accepted";
    public static final String ACTION_ACCEPT_PRE = "acceptPre";
    public static final String ACTION_UPDATE_TOKEN = "updateDeviceToken";
    public static final String ACTION_BOOK_IN = "bookIn";
    public static final String ACTION_BOOK_OFF = "bookOff";
    public static final String ACTION_DO_ANY_THING = "doAnything";
    public static final String ACTION_SEND_MESSAGE = "chat";
    public static final String ACTION_CANCEL_RESULT = "cancelResult";
    public static final String ACTION_REGISTER = "register";
    public static final String ACTION_GET_INBOX = "getListInbox";
    public static final String ACTION_SEND_EMAIL = "sendMailApp";
    public static final String ACTION_GET_LIST_RECEIPT = "listTicketsByUserAndStatus";
    public static final String ACTION_DRIVER_INFO = "getDriverInfo";
    public static final String ACTION_CHANGE_PASSWORD = "changePassword";
    public static final String ACTION_EDIT_PROFILE = "editProfile";
    public static final String ACTION_AGREEMENT = "agreement";
    public static final String ACTION_GET_REPORT = "reportReceiptPagination";
    public static final String ACTION_GET_NEW_REPORT = "reportSettlement";
    public static final String ACTION_UPDATE_DESTINATION = "updateBDestination";
    public static final String ACTION_UPDATE_DESTINATION_PSG = "updateDestinationPsg";
    public static final String ACTION_UPDATE_DESTINATION_MD = "updateDestinationMD";
    public static final String ACTION_GET_TICKET_DETAIL = "ticketDetail";
    public static final String ACTION_COMPLETE = "complete";
    public static final String ACTION_RATING = "rating";
    public static final String ACTION_GET_BRAINTREE_CLIENT_TOKEN = "getBraintreeClientToken";
    public static final String ACTION_EDIT_BOOK_CC = "editBooking";
    public static final String ACTION_COMPLETE_RESULT = "completeResult";
    public static final String ACTION_COMPLETED_PAY_INPUT3DS = "completedPayInput3DS";
    public static final String ACTION_DUPLICATED_ACCOUNT = "duplicatedAccount";
    public static final String ACTION_LOG_OUT = "logout";
    public static final String ACTION_NEW_INBOX = "newInbox";
    public static final String ACTION_END_SHIFT = "endShift";
    public static final String ACTION_GET_SETTLEMENT_HISTORY = "settlementHistory";
    public static final String ACTION_FORCE_UPDATE = "forceUpdate";
    public static final String ACTION_ADD_SIGNATURE = "addSignature";
    public static final String ACTION_CHANGE_CONFIG_DRV = "changeConfigDrv";
    public static final String ACTION_NEW_INBOX_DRIVER = "newInboxDrv";
    public static final String ACTION_SERVER_MSG = "serverMsg";
    public static final String ACTION_GET_BANNER_ADS = "getBannerAds";
    public static final String ACTION_READ_INBOX = "readInbox";
    public static final String ACTION_DELETE_INBOX = "deleteListInbox";
    public static final String ACTION_EDIT_NOTE = "editNoteBooking";
    public static final String ACTION_PAY_HARDWARE = "payForHardWare";
    public static final String ACTION_GET_FARE_INFO = "getFleetFareForHW";
    public static final String ACTION_CHANGE_SETTING_VT = "changeSettingVT";
    public static final String CHANGE_SETTING_PAYMENT = "changeSettingPayment";
    public static final String ACTION_HM_STATUS = "hwMeterStatus";
    public static final String ACTION_JOIN_QUEUE = "joinQueue";
    public static final String ACTION_KICK_OUT_QUEUE = "kickOutQueue";
    public static final String ACTION_LEAVE_QUEUE = "leaveQueue";
    public static final String ACTION_GET_TOKEN = "getTokenMapProvider";
    public static final String ACTION_GET_MY_TRIPS = "getMyTrips";
    public static final String ACTION_GET_ICON_MAP = "getIconMapAndFactor";
    public static final String ACTION_UPDATE_PLATE_BY_ID = "setVehicle";
    public static final String ACTION_GET_POSITION = "getPosition";
    public static final String ACTION_PLATE_BY_TYPE = "getCars";
    public static final String ACTION_DISABLE_METER = "disableMeter";
    public static final String ACTION_GET_PHONE = "getMaskedPhoneNumber";
    public static final String ACTION_NOT_ME = "wrongPax";
    public static final String ACTION_GET_FLEET_INFO = "getFleetInfo";
    public static final String ACTION_GET_ZIPCODE_VISIBILITY = "isShowZipCode";
    public static final String ACTION_GET_LIST_QUEUE = "getListQueue";

    /**
     * The same channel id is passed as a literal in onCreate and buildNotification, so a change to
     * it must be made in all three places.
     */
    public static final String CHANNEL_ID = "channel_01";

    /**
     * Set in onCreate, onBind and onRebind so that code without a binding can reach the running
     * service through getInstance(); it is null until the service is first created.
     */
    private static QUPService instance;

    private static final int NOTIFICATION_ID = 12345678;
    /**
     * A fix further than this from lastLocation counts as a jump in onLocationChanged and is
     * dropped until three accurate jumps have been seen since the last accepted fix.
     */
    private static final int FAR_DISTANCE_METERS = 700; // meters

    private final IBinder binder = new LocalService();
    /**
     * Fixes older than this, as measured by age_ms, are ignored unless no fix has been accepted
     * yet.
     */
    private static final int MAX_LOCATION_AGE_MS = 5000;
    /**
     * minDisplacement is used twice: as the fused request's smallest displacement and as the
     * distance filter in onLocationChanged. The two intervals are in milliseconds.
     */
    private final int minDisplacement = 3;
    private final long locationInterval = 700;
    private final long fastestLocationInterval = 500;

    /**
     * Asks the fused provider for high-accuracy fixes about every 700 ms, at most every 500 ms,
     * after at least 3 m of movement; onConnected and onConnectLocation register it.
     */
    private final LocationRequest locationRequest = LocationRequest.create() //
            .setFastestInterval(fastestLocationInterval) //
            .setInterval(locationInterval) //
            .setSmallestDisplacement(minDisplacement) //
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * The fallback provider gets the same 700 ms interval at the geo request level; onCreate and
     * onConnectLocation register it.
     */
    private final TencentLocationRequest tencentRequest = TencentLocationRequest.create()
            .setInterval(locationInterval)
            .setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_GEO);

    private final String logTag = QUPService.class.getSimpleName();

    @Inject
    protected Bus eventBus;
    @Inject
    protected QUpNotificationManager notificationManager;

    /**
     * Created in the constructor so that the field is set before connect() runs; connect()
     * replaces it with a socket to the server address stored in DeviceDB.
     */
    private Socket socket;

    /**
     * Guards the Dagger injection in onCreate so it runs once per instance.
     */
    private boolean injected;
    /**
     * Set before a logout, kick-out, duplicate-account or server-message disconnect so that the
     * EVENT_DISCONNECT handler treats the drop as expected. That handler clears it again, and
     * logOut resets it when the logout request fails.
     */
    private boolean logoutRequested;
    /**
     * True while a user-started connect() waits for its first EVENT_CONNECT. On that event the
     * caller's login object is registered; without it, the stored login is used through
     * reconnectRegister. If the connection drops or fails while the flag is still set, the
     * listener gets returnCode -1.
     */
    private boolean foreConnect;
    /**
     * Maps chat packet ids to their ack state: 0 waiting, 1 acknowledged, -1 timed out.
     * saveWaitingAckForChat adds 0, and whichever of checkExistedPacketForChat and
     * checkPacketTimeoutForChat sees the 0 first decides the outcome.
     */
    private final HashMap<String, Integer> listAckMessage = new HashMap<>();
    /**
     * lastLocation is the last fix that passed the filters in onLocationChanged (onPickUp also
     * sets it). lastSentLocation is the last fix uploaded, and the next upload needs 20 m from it.
     * lastTrackedLocation is the last fix stored as trip tracking, which also needs 20 m.
     */
    private Location lastLocation;
    private Location lastSentLocation;
    private Location lastTrackedLocation;
    /**
     * Latest fallback-provider fix converted to an android Location. getCurrentLocation returns it
     * when Play services is unavailable, and it stays null until the first callback.
     */
    private Location tencentLocation;
    private UserInfo userInfo;
    private RVSSetting rvsSetting;
    /**
     * Set once the server accepts a login or acceptLicence is called. callSocket,
     * callSocketWithoutError and callSocketWithoutOn queue requests in listPreQueue while it is
     * false. EVENT_DISCONNECT and the duplicate-account push set it back to false.
     */
    public boolean isAuthenticate;
    /**
     * The single pending request timeout shared by every request method. Scheduling a new one
     * cancels the previous one, so only the latest request that has a listener can time out; reply
     * handlers stop it through cancelTimer.
     */
    private Timer requestTimer;
    /**
     * Job requests with a pickup time that are shown or waiting. Each maps to the millisecond time
     * its RequestActivity was opened, or to 0 while it is still waiting. processJobRequest uses
     * these times to shorten or refuse later offers.
     */
    private final HashMap<Book, Long> listPreBookCheckOut = new HashMap<>();
    /**
     * Job requests without a pickup time that are shown or waiting; callRemoveQueue opens the next
     * one from here before any timed one.
     */
    private final Set<Book> listPreBookUndeterminedTime = new HashSet<>();
    /**
     * Requests made while the socket is down or not authenticated; flushRequestQueue sends them
     * again. Queuing a RequestEvent equal to one already present replaces the old entry.
     */
    private final Set<RequestEvent> listPreQueue = new HashSet<>();
    //GalsaRen meter
    private final BroadcastReceiver meterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleMeterStateChanged(intent);
        }
    };
    private final BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleConnectionStateChanged(intent);
        }
    };
    private BroadcastReceiver meterStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleMeterStatus(intent);
        }
    };
    /**
     * Every fix that passes the first filter in onLocationChanged while the current booking is
     * ENGAGED. onPickUp resets the list and onDropOff writes it into the report mail.
     */
    private ArrayList<Location> trackingLocations = new ArrayList<>();
    /**
     * Result of MathUtils.contains for the last fix checked, or null before the first one;
     * DeviceDB is written only when the result changes.
     */
    Boolean inChina;
    /**
     * Hardware status the server last confirmed through ACTION_HM_STATUS. Null forces
     * reportHwStatus to send, and connect() resets it so that each new connection reports once.
     */
    private Boolean lastHwMeterStatus;
    /**
     * Counts the "|CD" sends of a running disable timer. A non-zero value also tells hwHandler
     * that an "|AK" line answers a disable.
     */
    private int hwDisableAttempts = 0;
    private int hwEnableAttempts = 0;
    /**
     * First three characters of the last command sent by requestHardware; each line read is posted
     * with it so listeners can match replies to commands.
     */
    private String lastCommandPrefix;
    /**
     * Connector for the Pulsar meter type, created in connectHardware; requestHardware sends
     * commands only through it.
     */
    private BluetoothDeviceConnector bluetoothConnector;
    /**
     * Set when a Galsaren connection starts and cleared when it connects. It decides whether a
     * closed connection state is reported as a failed attempt or as an error on a working link.
     */
    boolean hardwareConnecting;
    private KingcomDevice kingcomDevice;
    /**
     * Accurate far jumps seen since the last accepted fix; the third one is accepted and resets
     * the count.
     */
    private int farJumpCount = 0;
    /**
     * Repeating timer of an active "|CD" disable sequence; hwHandler cancels it when the meter
     * answers.
     */
    private Timer hardwareDisableTimer;
    /**
     * Replaced on each black-box connect; getHardwareConnectionState reads it when no Pulsar
     * connector exists.
     */
    private BlackBoxSingleUpdate blackBoxUpdate;
    /**
     * While true, onCarChanged ignores Kingcom updates so that they do not overwrite black-box
     * data.
     */
    private boolean blackBoxConnected;
    private boolean stopped;
    /**
     * Server revision passed back to login listeners; each successful registration replaces it
     * with the server's value.
     */
    private String currentRev = "4.6.1007";
    /**
     * Created in onCreate only when Play services is available. A null value means the fallback
     * provider was chosen, and onDestroy uses that to decide which updates to remove.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Creates a default, unconnected socket so that socket is set before connect() builds the real
     * one.
     */
    public QUPService() {
        try {
            socket = IO.socket("https://dispatch.taxi-service.example:443");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public static QUPService getInstance() {
        return instance;
    }

    /**
     * Wipes every per-user table; it runs on logout, kick-out, duplicate account and
     * server-message rejection, after which onStartCommand finds no stored login. DeviceDB, which
     * holds the server and hardware addresses, is kept.
     */
    public static void clearAllUserInfo(Context context) {
        UserInfoDB.getInstance(context).clear();
        OperationDB.getInstance(context).clear();
        ReceiptDB.getInstance(context).clear();
        BookDB.getInstance(context).clear();
        FleetFareDB.getInstance(context).clear();
        FleetInfoDB.getInstance(context).clear();
        RVSSettingDB.getInstance(context).clear();
        BannerDB.getInstance(context).clear();
    }

    /**
     * While a client is bound, the service leaves the foreground state; onUnbind brings it back
     * with the ongoing notification so that it keeps running when no screen is attached.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(logTag, "onBind");
        instance = this;
        stopForeground(true);
        return binder;
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when a client binds again;
     * onRebind repeats the same steps as onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(logTag, "onUnbind");
        startForeground(NOTIFICATION_ID, buildNotification());
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(logTag, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        Log.d(logTag, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(logTag, "onRebind");
        instance = this;
        stopForeground(true);
        super.onRebind(intent);
    }

    /**
     * Registers the driver over the socket
     *
     * @param object   registration parameters
     * @param listener service listener
     */

    public void registration(final Object object, final String eventName, final QUpListener listener) {
        // A one-shot handler for eventName is registered before emitting, so the reply is handled
        // once and the handler is then removed. With returnCode 1, the user info, settings and
        // current operation in the reply are stored. Then the cached data is reused (when the
        // stored RVSSetting is unchanged and payment methods exist) or fetchDriverInfo loads
        // everything and answers the listener later.
        if (socket.connected()) {
            // login
            socket.on(eventName, args -> {
                socket.off(eventName);
                JSONObject rc = (JSONObject) args[0];
                Log.i(logTag, "RECEIVE: registration " + rc.toString());
                try {
                    int code = rc.getInt("returnCode");
                    if (code == 1) {
                        Gson gson = new Gson();
                        userInfo = gson.fromJson(rc.getJSONObject("info").toString(), //
                                UserInfo.class);

                        // #w save password for login get info
                        JSONObject objectLogin = (JSONObject) object;
                        // The device token and, when sent, the password come from the login object
                        // and are kept on userInfo; reconnectRegister and fetchDriverInfo log in
                        // again with them later.
                        userInfo.setDeviceToken(objectLogin.getString("deviceToken"));
                        if (objectLogin.has("password")) {
                            userInfo.setPassword(objectLogin.getString("password"));
                        }

                        rvsSetting = gson.fromJson(rc.getJSONObject("rvsSetting").toString(), //
                                RVSSetting.class);
                        currentRev = rc.getString("currentRev");
                        String imagesUrl = null;
                        String tokenMapProvider = null;
                        if (rc.has("imagesUrl")) {
                            imagesUrl = rc.getString("imagesUrl");
                        }
                        if (rc.has("tokenMapProvider")) {
                            tokenMapProvider = rc.getString("tokenMapProvider");
                        }
                        // loginPw.driver is optional; when it is absent or malformed, the
                        // exception is logged and lockPassword stays false.
                        boolean lockPassword = false;
                        try {
                            JSONObject pw = rc.getJSONObject("loginPw");
                            lockPassword = pw.getBoolean("driver");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        DeviceDB.getInstance(QUPService.this).addPasswordSettingAndImageUrl(imagesUrl, lockPassword, tokenMapProvider);

                        // #operation
                        if (rc.has("operation")) {
                            JSONObject operation = rc.getJSONObject("operation");
                            // #book_current
                            if (operation.has("currentBook")) {
                                JSONObject bookInfo = operation.getJSONObject("currentBook");
                                // A non-empty currentBook replaces whatever booking is stored. A
                                // booking with status OFFERED is dropped instead of stored.
                                if (bookInfo.length() > 0) {
                                    Gson bookGson = new GsonBuilder().registerTypeAdapter(Book.class, new Book.BookTypeAdapter()).create();
                                    Type bookType = new TypeToken<Book>() {
                                    }.getType();
                                    Book book = bookGson.fromJson(bookInfo.toString(), bookType);
                                    if (book != null) {
                                        book.setStatus(operation.getString("status"));
                                        BookDB.getInstance(QUPService.this).clearBook();
                                        if (book.getStatus() != Book.OFFERED) {
                                            BookDB.getInstance(QUPService.this).addBook(book);
                                        }
                                    }
                                } else {
                                    if (operation.getString("status").equals(ACTION_BOOK_IN)) {
                                        // Clear stored bookings and receipts
                                        BookDB.getInstance(QUPService.this).clear();
                                        ReceiptDB.getInstance(QUPService.this).clear();
                                    }
                                }
                                Operation op = new Operation();
                                op.setStatus(operation.getString("status"));
                                // #w dung chung status cho ca offline va online
                                OperationDB.getInstance(QUPService.this).updateStatusDriver(op.getStatus());
                            }
                            // #vehicle
                            if (operation.has("vehicle")) {
                                Vehicle vehicle = new Gson().fromJson(operation.getJSONObject("vehicle").toString(),
                                        Vehicle.class);
                                OperationDB.getInstance(QUPService.this).addVehicle(vehicle);
                            }
                            // #queueId
                            if (operation.has("queueId")) {
                                String queueId = operation.getString("queueId");
                                OperationDB.getInstance(QUPService.this).addQueueId(queueId);
                                if (!TextUtils.isEmpty(queueId)) {
                                    OperationDB.getInstance(QUPService.this).setJoinQueue(true);
                                } else {
                                    OperationDB.getInstance(QUPService.this).setJoinQueue(false);
                                }
                            }
                            // #time
                            if (operation.has("time")) {
                                int time = operation.getInt("time");
                                OperationDB.getInstance(QUPService.this).addTime(time);
                            }
                            // #position
                            if (operation.has("position")) {
                                String position = operation.getString("position");
                                OperationDB.getInstance(QUPService.this).addPosition(position);
                            }
                        }
                        // A stored RVSSetting means an earlier login on this device completed
                        // fetchDriverInfo. isAuthenticate is set and the queue flushed before the
                        // listener hears back, so requests made during login go out now.
                        RVSSetting storedRVSSetting = RVSSettingDB.getInstance(QUPService.this).getRVSSetting();
                        if (storedRVSSetting != null) {
                            isAuthenticate = true;
                            flushRequestQueue();
                            // Cached path: settings are unchanged and payment methods are present,
                            // so the new setting is saved and the listener gets returnCode 1 with
                            // currentRev without a driver-info round trip. In every other case
                            // fetchDriverInfo answers the listener.
                            if (!(rvsSetting.isChanged(storedRVSSetting))
                                    && FleetInfoDB.getInstance(QUPService.this).getListPaymentMethod() != null) {
                                // #check clearance
                                RVSSettingDB.getInstance(QUPService.this).addRVSSetting(rvsSetting);
                                if (listener != null) {
                                    JSONObject response = new JSONObject();
                                    response.put("returnCode", 1);
                                    response.put("currentRev", currentRev);
                                    listener.onSocketResponse(eventName, response);
                                }
                                syncAfterLogin();
                                // Connect to hardware meter if it's available.
                                if (FleetInfoDB.getInstance(QUPService.this).getHardwareMeter()
                                        || Constants.TAXI_GROUP) {
                                    // Same hardware choice as in fetchDriverInfo: a stored
                                    // Bluetooth address goes to connectHardware, and without one
                                    // the Kingcom device is tried.
                                    String address = DeviceDB.getInstance(QUPService.this).getHWAddress();
                                    if (!TextUtils.isEmpty(address)) {
                                        connectHardware(address);
                                    } else {
                                        startKingcom();
                                    }
                                }
                            } else {
                                fetchDriverInfo(userInfo, rvsSetting, listener);
                            }
                        } else {
                            if (!userInfo.isAgreement() && "fleetonedrivermobile".equalsIgnoreCase("fleettwo")) {
                                if (listener != null) {
                                    listener.onSocketResponse(eventName, new JSONObject().put("returnCode", 19));
                                }
                            } else {
                                // Without stored settings the full driver info is fetched, and its
                                // reply stores the RVSSetting that later logins compare against.
                                isAuthenticate = true;
                                flushRequestQueue();
                                fetchDriverInfo(userInfo, rvsSetting, listener);
                            }
                        }
                        // fetchTrips goes through callSocket, which sends at once here because
                        // every path above sets isAuthenticate except the one answering returnCode
                        // 19; in that case the trip request waits in the queue.
                        if ((listener instanceof SignInActivity) || BookDB.getInstance(QUPService.this).isNotEmpty()) {
                            fetchTrips();
                        }
                    } else {
                        // Any returnCode other than 1 is passed to the listener untouched, and
                        // nothing is stored.
                        if (listener != null) {
                            listener.onSocketResponse(eventName, rc);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
            // The payload may hold the password, so it is not logged
            Log.i(logTag, "SEND: registration");
            Log.i(logTag, "SEND: callBack" + listener.toString());
            // The payload is sent as an array of the object and the event name, the shape every
            // emit in this class uses, with an ack callback that only logs.
            Object[] objectArr = {object, eventName};
            socket.emit(eventName, objectArr, (Ack) args -> {
                JSONObject obj = (JSONObject) args[0];
                Log.e(logTag, "Ack :" + obj);
            });
        } else {
            // While the socket is down nothing is registered or emitted; the listener hears a
            // network error at once.
            if (listener != null) {
                listener.onRequestNetworkError();
            }
        }
    }

    /**
     * Passes 20 and 0 to ServiceUtils.getJSONGetListTrip, parses the reply as a list of Book with
     * Book.BookTypeAdapter and adds the list to BookDB. A network error is ignored.
     */
    private void fetchTrips() {
        JSONObject param = ServiceUtils.getJSONGetListTrip(20, 0);
        callSocket(param, ACTION_GET_MY_TRIPS, new QUpListener() {
            @Override
            public void onSocketResponse(String event, Object args) {
                Gson gson = new GsonBuilder().registerTypeAdapter(Book.class, new Book.BookTypeAdapter()).create();
                Type listType = new com.google.common.reflect.TypeToken<List<Book>>() {}.getType();
                List<Book> list = gson.fromJson(args.toString(), listType);
                BookDB.getInstance(QUPService.this).addListBooking(list);
            }

            @Override
            public void onRequestNetworkError() {

            }
        });
    }

    /**
     * force offline
     *
     * @param intent Intent param
     */

    @Override
    public void onTaskRemoved(Intent intent) {
        // Runs when the user removes the app's task. socket.off() removes every handler before the
        // disconnect, so EVENT_DISCONNECT does not run; that is why the disconnection is reported
        // here directly before the service stops itself.
        Log.d(logTag, "onTaskRemoved");
        if (socket != null) {
            socket.off();
            socket.disconnect();
        }
        reportDisconnected();
        stopForeground(true);
        stopSelf();
        super.onTaskRemoved(intent);
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(logTag, "onTrimMemory :" + level);
        super.onTrimMemory(level);
    }

    /**
     * registerLocalReceiver
     */
    public void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Receivers registered here get local broadcasts from inside this process only; the
        // Galsaren meter receivers use it.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, filter);
    }

    public void unregisterLocalReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
    }

    /**
     * Turns a Galsaren meter-state broadcast into a CarInfo on the event bus, the same type the
     * Kingcom path posts, so screens handle both meters alike. Amounts arrive in hundredths. Rate
     * and fare are only logged.
     */
    private void handleMeterStateChanged(Intent intent) {
        int meterState = intent.getIntExtra("ACTIVE_STATE", 0);
        int money = intent.getIntExtra("TOTAL_FARE", 0);
        int rate = intent.getIntExtra("RATE", 0);
        int fare = intent.getIntExtra("FARE", 0);
        int surcharge = intent.getIntExtra("EXTRAS", 0);
        android.util.Log.i(logTag, "onConnectionStateChanged " +
                "onMeterStateChanged " + meterState + " - " + money + " - " + rate + " - " + fare + " - " + surcharge);
        // Convert to dec
        final CarInfo carInfo = new CarInfo();

        carInfo.setMoney(converDataFromGalsarenMeter(money));
        carInfo.setExtra(converDataFromGalsarenMeter(surcharge));

        // HIRED, TIME_OFF and VACANT set car status 3, 4 and 5; any other meter state leaves the
        // status unset.
        if (meterState == MeterState.HIRED.getValue()) {
            carInfo.setCarStatus(3);
        } else if (meterState == MeterState.TIME_OFF.getValue()) {
            carInfo.setCarStatus(4);
        } else if (meterState == MeterState.VACANT.getValue()) {
            carInfo.setCarStatus(5);
        }
        // Publish the meter data to the UI
        eventBus.post(carInfo);
    }

    /**
     * Splits an amount in hundredths into whole and fractional parts: 1234 gives 12 and 34,
     * returned as 12.34 up to double rounding. Integer division truncates toward zero, so -1234
     * gives -12 and -34, that is -12.34.
     */
    public static double converDataFromGalsarenMeter(int n) {
        int ints = n / 100;
        int decs = n % 100;

        return ints + (0.01 * decs);
    }

    /**
     * States 0 and 3 end a connection. During an attempt they post HardwareStateEvent 13;
     * otherwise the meter is marked off and a HardwareConnectionErrorEvent is posted. State 1
     * posts 11 with the meter name, state 2 marks the meter connected and posts 12, and other
     * values are ignored.
     */
    protected void handleConnectionStateChanged(Intent intent) {
        int connectionState = intent.getIntExtra("CONNECTION_STATE", -1);
        android.util.Log.i(logTag, "onConnectionStateChanged " + connectionState);
        switch (connectionState) {
            case 0:
            case 3:
                if (hardwareConnecting) {
                    eventBus.post(new HardwareStateEvent(13));
                } else {
                    DriverActivity.currentHWStatus = false;
                    eventBus.post(new HardwareConnectionErrorEvent(false));
                }
                break;
            case 1:
                eventBus.post(new HardwareStateEvent(11, getString(R.string.hw_galsaren)));
                break;
            case 2:
                DriverActivity.currentHWStatus = true;
                hardwareConnecting = false;
                eventBus.post(new HardwareStateEvent(12, getString(R.string.hw_galsaren)));
                // The enable and status commands go out 500 ms after the connected state. The
                // Handler binds to the looper of the thread delivering the broadcast, and
                // LocalBroadcastManager delivers on the main thread.
                new Handler().postDelayed(() -> {
                    BtMessageFactory.enableMeter();
                    BtMessageFactory.getMeterStatus();
                }, 500);
                break;
            default:
                break;
        }
    }

    /**
     * eventBus must be injected before register is called. Play services availability fixes the
     * location source for the service's lifetime: the fused provider starts updates once
     * onConnected runs, while the fallback provider is asked right away.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (!injected) {
            ((DriverApplication) getApplicationContext()).getAppGraph().plus(createModule()).inject(this);
            injected = true;
        }
        eventBus.register(this);
        if(QUpMap.checkPlayServices(this)){
            // Register google location
            googleApiClient = new GoogleApiClient.Builder(this) //
                    .addConnectionCallbacks(this) //
                    .addOnConnectionFailedListener(this) //
                    .addApi(LocationServices.API) //
                    .build();
            googleApiClient.connect();
        } else {
            TencentLocationManager locationManager = TencentLocationManager.getInstance(this);
            locationManager.requestLocationUpdates(tencentRequest, this);
        }
        // Create the Notification Channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Notification";
            String description = "Driver notification";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // On Android O and later the channel must exist before buildNotification's
            // notification can be shown; high importance lets it appear prominently.
            NotificationChannel mChannel = new NotificationChannel("channel_01", name, importance);
            mChannel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
        instance = this;
        Log.d(logTag, "onCreate");
    }

    /**
     * Ongoing, maximum-priority notification that onUnbind passes to startForeground so the
     * service stays in the foreground while no client is bound.
     */
    private Notification buildNotification() {
        final String text = getString(R.string.app_using_location, getString(R.string.app_name));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_01")
                .setContentText(text) //
                .setOngoing(true) //
                .setPriority(NotificationCompat.PRIORITY_MAX) //
                .setSmallIcon(R.drawable.ic_notification) //
                .setTicker(text) //
                .setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("channel_01");
        }
        return builder.build();
    }

    /**
     * Module added to the application graph in onCreate. Being protected and non-static, it can be
     * overridden to supply another module.
     */
    @NonNull
    protected Object createModule() {
        return new QUpServiceModule();
    }

    /**
     * Each start tries to log in again with the stored UserInfo: the authorise payload gets
     * verifyCode "1", and the startByUser extra tells connect() whether the user started it.
     * START_STICKY lets the system recreate the service after it is killed, with a null intent,
     * which is why the intent is checked. With no stored login, only a SplashActivity in front is
     * told, with returnCode 2.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(logTag, "onStartCommand: " + flags + " - " + startId);
        UserInfo lastLogin = UserInfoDB.getInstance(QUPService.this).getUserInfo();
        // Check null for safe
        if (lastLogin != null) {
            JSONObject jsonObject = ServiceUtils.getJSONAuthorise(lastLogin, QUPService.this);
            try {
                jsonObject.put("verifyCode", "1");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            boolean startedByUser = false;
            if (intent != null) {
                startedByUser = intent.getBooleanExtra("startByUser", false);
            }
            // When the socket is already connected, connect() builds nothing new and only answers
            // a SplashActivity.
            connect(jsonObject, DriverActivity.getInstance(), startedByUser);
        } else {
            try {
                DriverActivity current = DriverActivity.getInstance();
                if (current instanceof SplashActivity) {
                    DriverActivity.getInstance().onSocketResponse(ACTION_REGISTER, new JSONObject().put("returnCode", 2));
                }
            } catch (Exception ex) {
                Log.e(logTag, "Login loi ");
            }
        }
        animation();
        return Service.START_STICKY;
    }

    public void animation() {
    }

    /**
     * Destroy service
     */

    @Override
    public void onDestroy() {
        // Saves the last known location for the next start, then releases hardware, location
        // updates and finally the socket. disconnect() removes every socket handler first, so no
        // disconnection report is written here.
        Log.d(logTag, "onDestroy");
        eventBus.unregister(this);
        Location currentLocation = getCurrentLocation();
        if (currentLocation != null) {
            DeviceDB.getInstance(QUPService.this).addLastKnowLocation(currentLocation);
        }
        disconnectHardware();
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }
            googleApiClient.disconnect();
        } else {
            TencentLocationManager.getInstance(this).removeUpdates(this);
        }
        disconnect();
        super.onDestroy();
    }

    public boolean isConnectToServer() {
        return socket != null && socket.connected();
    }

    /**
     * Builds a new socket only when the current one is not connected. forceNew gives the socket
     * its own manager instead of a shared one, and reconnection lets the library retry by itself;
     * each successful retry fires EVENT_RECONNECT, which logs in again through reconnectRegister.
     * All handlers are attached before socket.connect() starts the new socket.
     */
    public void connect(final Object object, final QUpListener listener, final boolean isForeConnect) {
        if (!socket.connected()) {
            try {
                foreConnect = isForeConnect;
                IO.Options opts = new IO.Options();
                opts.forceNew = true;
                opts.reconnection = true;
                // The previous socket is closed so it stops reconnecting and firing its handlers.
                disconnect();
                socket = IO.socket(DeviceDB.getInstance(QUPService.this).getServer(), opts);
                socket.off();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            // Forces the next reportHwStatus to send, even when the status matches the one
            // reported on the previous connection.
            lastHwMeterStatus = null;

            // The connect handler removes itself, so it runs once per socket. Later connections of
            // the same socket arrive as EVENT_RECONNECT, so the handler for that is added inside.
            socket.on(Socket.EVENT_CONNECT, args ->
                    {
                        Log.e(logTag, "connected !!!");
                        // Turn-off event
                        socket.off(Socket.EVENT_CONNECT);
                        if (foreConnect) {
                            foreConnect = false;
                            // A user-started connect registers the caller's login object, and
                            // registration answers the listener. Otherwise reconnectRegister logs
                            // in with the stored UserInfo and reports through the event bus.
                            registration(object, ACTION_REGISTER, listener);
                        } else {
                            Log.e(logTag, "EVENT_CONNECT EVENT_RECONNECT !!!");
                            reconnectRegister();
                        }
                        // Update reconnect event
                        socket.on(Socket.EVENT_RECONNECT, args1 -> {
                            Log.e(logTag, "EVENT_RECONNECT !!!");
                            reconnectRegister();
                            // Write report
                            reportConnected();
                        });
                        // Write report once connection established
                        reportConnected();

                    })
                    .on("event", args -> Log.e(logTag, "server received data !!!"))
                    .on(Socket.EVENT_DISCONNECT, args -> {
                        // Write report of the lost connection
                        reportDisconnected();
                        Log.e(logTag, "EVENT_DISCONNECT !!!");
                        // After any drop a new login must finish before callSocket sends again, so
                        // requests made in between are queued.
                        isAuthenticate = false;
                        if (logoutRequested == false) {
                            Log.e(logTag, "EVENT_DISCONNECT !isLogout !!!");
                            // Unexpected disconnection
                            eventBus.post(new SocketEvent("disconnect"));
                            // A pending request timeout means a request is in flight, so the
                            // connect listener hears a network error at once instead of waiting
                            // for the timer.
                            if (requestTimer != null && listener != null) {
                                listener.onRequestNetworkError();
                            }
                        } else {
                            Log.e(logTag, "EVENT_DISCONNECT isLogout !!!");
                            // Expected socket disconnection, clear the flag to receive the next connect or disconnect event
                            logoutRequested = false;
                        }
                        // foreConnect is still set only when the first EVENT_CONNECT has not
                        // arrived. The socket is closed, which stops the library's retries, and
                        // the listener gets returnCode -1.
                        if (foreConnect) {
                            try {
                                disconnect();
                                if (listener != null) {
                                    listener.onSocketResponse(ACTION_REGISTER, new JSONObject().put("returnCode", -1));
                                }
                                Log.e(logTag, "EVENT_DISCONNECT isForeConnect !!!");
                            } catch (JSONException e) {
                                Log.e(logTag, "EVENT_DISCONNECT isForeConnect JSONException !!!");
                                e.printStackTrace();
                            }
                        }
                        Log.e(logTag, "EVENT_DISCONNECT: " + socket.io().reconnection() + " - " + socket.io().reconnectionAttempts());
                    })
                    .on(Socket.EVENT_ERROR, args -> Log.e(logTag, "EVENT_ERROR !!!"))
                    .on(Socket.EVENT_MESSAGE, args -> Log.e(logTag, "EVENT_MESSAGE !!!"))
                    .on(Socket.EVENT_CONNECT_ERROR, args -> {
                        Log.e(logTag, "EVENT_CONNECT_ERROR !!!");
                        // A connection error before the first connect gets the same answer as a
                        // drop: the socket is closed and returnCode -1 is sent.
                        if (foreConnect) {
                            try {
                                disconnect();
                                listener.onSocketResponse(ACTION_REGISTER, new JSONObject().put("returnCode", -1));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .on(Socket.EVENT_CONNECT_TIMEOUT, args -> Log.e(logTag, "EVENT_CONNECT_TIMEOUT !!!"))
                    .on(Socket.EVENT_RECONNECT_ERROR, args -> {
                        eventBus.post(new SocketEvent("disconnect"));
                        Log.e(logTag, "EVENT_RECONNECT_ERROR !!!");
                    })
                    .on(Socket.EVENT_RECONNECT_FAILED, args -> Log.e(logTag, "EVENT_RECONNECT_FAILED !!!"))
                    .on(Socket.EVENT_RECONNECT_ATTEMPT, args -> Log.e(logTag, "EVENT_RECONNECT_ATTEMPT !!!"))
                    .on(Socket.EVENT_RECONNECTING, args -> {
                        Log.e(logTag, "EVENT_RECONNECTING !!!");
                        eventBus.post(new SocketEvent("reconnecting"));
                    })
                    // Request Job Action
                    .on(ACTION_REQUEST_JOB, args -> {
                        // Immediate and pre job requests both go through processJobRequest with
                        // preBook false; only ACTION_ASSIGNED_JOB passes true.
                        Log.e(logTag, "ACTION_REQUEST_JOB: " + args[0]);
                        processJobRequest(args[0], false);
                    })
                    .on(ACTION_REQUEST_JOB_PRE, args -> {
                        Log.e(logTag, "ACTION_REQUEST_JOB_PRE: " + args[0]);
                        processJobRequest(args[0], false);
                    })
                    .on(ACTION_ASSIGNED_JOB, args -> {
                        // Pushes with an id are acknowledged through sendAck. Here the ack goes
                        // out before info is parsed, so it is sent even when info is malformed.
                        Log.e(logTag, "ACTION_ASSIGNED_JOB: " + args[0]);
                        JSONObject obj = (JSONObject) args[0];
                        try {
                            String id = obj.getString("id");
                            sendAck(id);
                            processJobRequest(obj.getJSONObject("info"), true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    })
                    .on(ACTION_CANCEL_JOB, args -> {
                        Log.e(logTag, "ACTION_CANCEL_JOB: " + args[0]);
                        try {
                            JSONObject obj = (JSONObject) args[0];
                            String id = obj.getString("id");
                            sendAck(id);
                            JSONObject dataCancel = obj.getJSONObject("info");
                            // After the ack, HandleServerAction handles the cancel, and the
                            // booking is dropped from listPreBookCheckOut so that a waiting offer
                            // for it is not opened later.
                            HandleServerAction.onCancelJob(dataCancel, QUPService.this, notificationManager);
                            removeQueuedBook(dataCancel);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    })
                    .on(ACTION_CANCEL_RESULT, args -> {
                        Log.e(logTag, "ACTION_CANCEL_RESULT: " + args[0]);
                        handleCancelResult(args[0]);
                    })
                    .on(ACTION_SEND_MESSAGE, args -> {
                        Log.e(logTag, "ACTION_SEND_MESSAGE: " + args[0]);
                        handleChatMessage(args[0]);
                    })
                    .on(ACTION_UPDATE_DESTINATION_PSG, args -> {
                        Log.e(logTag, "ACTION_UPDATE_DESTINATION_PSG: " + args[0]);
                        handleUpdateDestination(args[0], true);

                    })
                    .on(ACTION_UPDATE_DESTINATION_MD, args -> {
                        Log.e(logTag, "ACTION_UPDATE_DESTINATION_MD: " + args[0]);
                        handleUpdateDestination(args[0], false);
                    })
                    .on(ACTION_RATING, args -> {
                        Log.e(logTag, "ACTION_RATING: " + args[0]);
                        handleRating(args[0]);
                    })
                    .on(ACTION_COMPLETE_CC, args -> {
                        // For this push and ACTION_INCIDENT, the ack is sent after handling, so a
                        // missing info object stops the ack from being sent.
                        Log.e(logTag, "ACTION_COMPLETE_CC" + args[0]);
                        JSONObject obj = (JSONObject) args[0];
                        try {
                            JSONObject info = obj.getJSONObject("info");
                            HandleServerAction.onCompleteCC(info, QUPService.this, notificationManager);
                            String id = obj.getString("id");
                            sendAck(id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    })
                    .on(ACTION_INCIDENT, args -> {
                        Log.e(logTag, "ACTION_INCIDENT" + args[0]);
                        JSONObject obj = (JSONObject) args[0];
                        try {
                            JSONObject info = obj.getJSONObject("info");
                            HandleServerAction.onIncident(info, QUPService.this, notificationManager);
                            String id = obj.getString("id");
                            sendAck(id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    })
                    .on(ACTION_EDIT_BOOK_CC, args -> {
                        Log.e(logTag, "ACTION_EDIT_BOOK_CC" + args[0]);
                        handleEditBooking(args[0]);
                    })
                    .on(ACTION_COMPLETE_RESULT, args -> {
                        // Reply to a complete sent through callSocketWithoutOn, which registers no
                        // reply handler; this cancels the timeout that call scheduled. An
                        // InputCCActivity in front gets the result directly, and any other screen
                        // gets it through the bus.
                        cancelTimer();
                        Log.e(logTag, "ACTION_COMPLETE_RESULT" + args[0]);
                        DriverActivity current = DriverActivity.getInstance();
                        if (current instanceof InputCCActivity) {
                            ((InputCCActivity) current).onPaymentComplete(new PaymentCompleteEvent(args[0], PaymentCompleteEvent.FROM_RESULT));
                        } else {
                            eventBus.post(new PaymentCompleteEvent(args[0], PaymentCompleteEvent.FROM_RESULT));
                        }
                    })
                    .on(ACTION_COMPLETED_PAY_INPUT3DS, args -> {
                        // A 3DS result reaches only an InputCCActivity in front; with any other
                        // screen in front it is dropped after the timeout is cancelled.
                        cancelTimer();
                        Log.e(logTag, "ACTION_COMPLETED_PAY_INPUT3DS" + args[0]);
                        DriverActivity current = DriverActivity.getInstance();
                        if (current instanceof InputCCActivity) {
                            ((InputCCActivity) current).onPaymentComplete(new PaymentCompleteEvent(args[0], PaymentCompleteEvent.FROM_RESULT));
                        }
                    })
                    .on(ACTION_DUPLICATED_ACCOUNT, args -> {
                        Log.e(logTag, "ACTION_DUPLICATED_ACCOUNT");
                        // isAuthenticate goes false so that requests made before the next login
                        // are queued. logoutRequested marks the drop as expected; the stored user
                        // data is then wiped and the socket closed.
                        isAuthenticate = false;
                        logoutRequested = true;
                        eventBus.post(new SocketEvent("duplicatedAccount"));
                        clearAllUserInfo(QUPService.this);
                        disconnect();
                    })
                    .on(ACTION_ACK, args -> {
                        Log.e(logTag, "ACTION_ACK");
                        handleChatAck(args[0]);
                    })
                    .on(ACTION_NEW_INBOX, args -> {
                        Log.e("ACTION_NEW_INBOX", args[0].toString());
                        try {
                            JSONObject obj = (JSONObject) args[0];
                            String id = obj.getString("id");
                            sendAck(id);
                            HandleServerAction.handelPushNewInbox(args[0], QUPService.this, notificationManager);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    })
                    .on(ACTION_END_SHIFT, args -> {
                        Log.e(logTag, "ACTION_END_SHIFT");
                        endShift();
                    })
                    .on(ACTION_FORCE_UPDATE, args -> {
                        Log.e(logTag, "ACTION_FORCE_UPDATE");
                        handleForceUpdate(args[0]);

                    })
                    .on(ACTION_CONTINUE, args -> {
                        Log.e("ACTION_CONTINUE", args[0].toString());
                        JSONObject obj = (JSONObject) args[0];
                        try {
                            String id = obj.getString("id");
                            sendAck(id);
                            HandleServerAction.onContinueBook(obj, QUPService.this, notificationManager);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    })
                    .on(ACTION_ACCEPTED, args -> {
                        Log.e("ACTION_ACCEPTED", args[0].toString());
                        JSONObject obj = (JSONObject) args[0];
                        try {
                            String id = obj.getString("id");
                            sendAck(id);
                            handleAccepted(obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    })
                    .on(ACTION_DO_ANY_THING, args -> {
                        Log.e("ACTION_DO_ANY_THING", args[0].toString());
                        JSONObject obj = (JSONObject) args[0];
                        try {
                            // Only the kickOut action is handled. Code inActive first tries to
                            // switch the hardware meter off, which ends in kickOut("inActive")
                            // either way. Other codes kick out at once, and a missing code becomes
                            // null, which also stores the password toggle setting.
                            String action = obj.getString("action");
                            if (action.equals("kickOut")) {
                                logoutRequested = true;
                                if (obj.has("code")) {
                                    String code = obj.getString("code");
                                    if (code.equals("inActive")) {
                                        disableHardwareMeter();
                                    } else {
                                        kickOut(code);
                                    }
                                } else {
                                    kickOut(null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    })
                    .on(ACTION_CHANGE_CONFIG_DRV, args -> {
                        Log.e("ACTION_CHANGE_CONFIG_DRV", args[0].toString());
                        updateConfig(args[0]);
                    })
                    .on(ACTION_KICK_OUT_QUEUE, args -> {
                        Log.e("ACTION_KICK_OUT_QUEUE", args[0].toString());
                        handleKickOutQueue(args[0]);
                    })
                    .on(ACTION_EDIT_NOTE, args -> {
                        Log.e("ACTION_EDIT_NOTE", args[0].toString());
                        handleEditNote(args[0]);
                    })
                    .on(ACTION_CHANGE_SETTING_VT, args -> {
                        Log.e("ACTION_CHANGE_SETTING_VT", args[0].toString());
                        updateVehicleTypes(args[0].toString());
                    })
                    .on(ACTION_UNAVAILABLE, args -> {
                        // Books the driver off with the ignore-job flag set and posts the
                        // Operation so screens update.
                        Log.e("ACTION_UNAVAILABLE", "----");
                        updateOperationStatus(ACTION_BOOK_OFF, true);
                    })
                    .on(ACTION_GET_TOKEN, args -> {
                        try {
                            JSONObject obj = (JSONObject) args[0];
                            // Only code 1 stores the new map token; any other code is only logged.
                            int code = obj.getInt("code");
                            if (code == 1) {
                                DeviceDB.getInstance(QUPService.this).addMapToken(obj.getString("tokenMapProvider"));
                            }
                            Log.e(logTag, "ACTION_GET_TOKEN" + args[0].toString());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    })
                    .on(CHANGE_SETTING_PAYMENT, args -> {
                        Log.e(logTag, "CHANGE_SETTING_PAYMENT" + args[0].toString());
                        // Only the payment clearance houses of the pushed FleetInfo are stored;
                        // the rest of the object is discarded.
                        Gson gson = new Gson();
                        FleetInfo fleetInfo = gson.fromJson(args[0].toString(), FleetInfo.class);
                        FleetInfoDB.getInstance(QUPService.this).addPaymentMethods(fleetInfo.getPaymentClearanceHouses());
                    })
                    .on(ACTION_NOT_ME, args -> {
                        Log.e(logTag, "ACTION_NOT_ME" + args[0].toString());
                        try {
                            JSONObject obj = (JSONObject) args[0];
                            String id = obj.getString("id");
                            sendAck(id);
                            HandleServerAction.onWrongPax(obj.getJSONObject("info"), QUPService.this, notificationManager);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
            socket.connect();
        } else {
            // Already connected: a SplashActivity in front gets returnCode 1 at once and the
            // post-login sync runs. Calls from other screens, or with a null object, get no
            // answer.
            if (object != null) {
                Log.e(logTag, "ACTION_REGISTER: inconnect");
                try {
                    DriverActivity current = DriverActivity.getInstance();
                    if (current instanceof SplashActivity) {
                        listener.onSocketResponse(ACTION_REGISTER, new JSONObject().put("returnCode", 1).put("currentRev", currentRev));
                        syncAfterLogin();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts the kick-out to the UI, wipes per-user data and closes the socket. An empty or null
     * code also stores the password toggle setting in DeviceDB.
     */
    private void kickOut(String code) {
        eventBus.post(new SocketEvent(ACTION_DO_ANY_THING, code));

        clearAllUserInfo(QUPService.this);
        if (TextUtils.isEmpty(code)) {
            DeviceDB.getInstance(QUPService.this).addPasswordToggleSetting();
        }
        disconnect();
    }

    /**
     * Every key is required, so a missing one throws before anything is stored and a partial
     * config changes nothing. The values are saved in one FleetInfoDB call, and screens are told
     * through ChangeConfigEvent.
     */
    private void updateConfig(Object obj) {
        JSONObject object = (JSONObject) obj;
        try {
            boolean carHailing = object.getBoolean("carHailing");
            boolean licensePlate = object.getBoolean("licensePlate");
            boolean standInQueue = object.getBoolean("standInQueue");
            boolean hardwareMeter = object.getBoolean("hardwareMeter");
            boolean format24Hour = object.getBoolean("format24Hour");
            int multipleOption = object.getInt("multipleOptions");
            int googleAddress = object.getInt("googleAddress");
            JSONObject arrive = object.getJSONObject("arrive");
            int value = arrive.getInt("value");
            boolean isLimited = arrive.getBoolean("isLimited");
            boolean showEnterCard = object.getBoolean("showEnterCard");
            // With queuing switched off for the fleet, the local join-queue flag is cleared as
            // well.
            if (!standInQueue) {
                OperationDB.getInstance(QUPService.this).setJoinQueue(false);
            }
            FleetInfoDB.getInstance(QUPService.this).updateConfigDrv(carHailing, licensePlate, standInQueue, hardwareMeter, multipleOption, value, isLimited, googleAddress, format24Hour, showEnterCard);
            eventBus.post(new ChangeConfigEvent());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the server's minRevSupport with this build's revision string through
     * NumberUtils.isOlderVersion. When that returns true, a reconnect event with code 7 is posted
     * for the UI. Missing or malformed data is only logged.
     */
    private void handleForceUpdate(Object object) {
        try {
            Log.d(logTag, "onForceUpdate: " + object.toString());
            JSONObject args = (JSONObject) object;
            String minRevSupport = args.getString("minRevSupport");
            if (NumberUtils.isOlderVersion(
                    minRevSupport,
                    "4.6.1007"
            )) {
                eventBus.post(new SocketEvent("reconnect", 7));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logout curent user login
     */

    public void logOut(final QUpListener listener) {
        // logoutRequested is set before the request so that the drop afterwards counts as
        // expected. On the reply, the listener is told with null args and then all user data is
        // wiped. On a network error the flag is reset so that later drops count as unexpected
        // again. The socket is left open here.
        logoutRequested = true;
        JSONObject object = new JSONObject();
        callSocket(object, ACTION_LOG_OUT, new QUpListener() {
            @Override
            public void onSocketResponse(String event, Object args) {
                listener.onSocketResponse(event, null);
                clearAllUserInfo(QUPService.this);
            }

            @Override
            public void onRequestNetworkError() {
                logoutRequested = false;
                listener.onRequestNetworkError();
            }
        });
    }

    /**
     * reconnectRegister login
     */

    private void reconnectRegister() {
        // Logs in again with the stored UserInfo after a reconnect or a connect not started by the
        // user, and reports only through the event bus. isAuthenticate is set and queued requests
        // flushed as soon as any reply arrives, before its returnCode is checked.
        try {
            UserInfo lastLogin = UserInfoDB.getInstance(QUPService.this).getUserInfo();
            if (lastLogin != null) {
                JSONObject jsonObject = ServiceUtils.getJSONAuthorise(lastLogin, QUPService.this);
                jsonObject.put("verifyCode", "1");
                socket.on(ACTION_REGISTER, args -> {
                    socket.off(ACTION_REGISTER);
                    isAuthenticate = true;
                    flushRequestQueue();
                    Log.i(logTag, "EVENT_RECONNECT RECEIVE: " + args[0].toString());
                    try {
                        JSONObject rc = (JSONObject) args[0];
                        int code = rc.getInt("returnCode");
                        // returnCode 10 rejects the session with a message: the message is posted
                        // as ACTION_SERVER_MSG, user data is wiped and the socket closed.
                        if (code == 10) {
                            Log.e(logTag, "ACTION_SERVER_MSG");
                            logoutRequested = true;
                            eventBus.post(new SocketEvent(ACTION_SERVER_MSG, rc.getString("msg")));
                            clearAllUserInfo(QUPService.this);
                            disconnect();
                        } else if (code == 1) {
                            // Update operation status from server
                            if (rc.has("operation")) {
                                JSONObject operation = rc.getJSONObject("operation");
                                // The server's operation status is stored and posted with the
                                // ignore-job flag set.
                                updateOperationStatus(operation.getString("status"), true);
                            }

                            Gson gson = new Gson();
                            rvsSetting = gson.fromJson(rc.getJSONObject("rvsSetting").toString(), RVSSetting.class);
                            RVSSetting oldRVSSetting = RVSSettingDB.getInstance(QUPService.this).getRVSSetting();
                            // Driver info is fetched again only when no settings are stored, the
                            // settings changed, or no payment methods are cached. This is the
                            // reverse of the cached-login check in registration. It uses the
                            // userInfo field, or the stored login when registration has not set it.
                            if (oldRVSSetting == null || rvsSetting.isChanged(oldRVSSetting)
                                    || FleetInfoDB.getInstance(QUPService.this).getListPaymentMethod() == null) {
                                fetchDriverInfo(userInfo != null ? userInfo : lastLogin, rvsSetting, new QUpListener() {
                                    @Override
                                    public void onSocketResponse(String event, Object object) {
                                        Log.i(logTag, "EVENT_RECONNECT RECEIVE: getAllUserInfo");
                                    }

                                    @Override
                                    public void onRequestNetworkError() {
                                        Log.i(logTag, "EVENT_RECONNECT RECEIVE: getAllUserInfo onRequestNetworkError");
                                    }
                                });
                            }
                            eventBus.post(new SocketEvent("reconnect"));
                            // Check if current user has trips, need to fetch it again (trips may be changed, need to refresh it)
                            if (BookDB.getInstance(QUPService.this).isNotEmpty()) {
                                fetchTrips();
                            }
                        } else {
                            // #fd auth fail
                            eventBus.post(new SocketEvent("reconnect", code));
                        }
                    } catch (Exception e) {
                        eventBus.post(new SocketEvent("reconnect"));
                        e.printStackTrace();
                    }
                });
                // The payload may hold the password, so it is not logged
                Log.i(logTag, "EVENT_RECONNECT SEND");
                Object[] objectArr = {jsonObject, ACTION_REGISTER};
                socket.emit(ACTION_REGISTER, objectArr, (Ack) args -> {
                    JSONObject obj = (JSONObject) args[0];
                    Log.e(logTag, "EVENT_RECONNECT Ack :" + obj);
                });
            } else {
                // Without a stored login nothing is sent, but the UI still gets a reconnect event.
                eventBus.post(new SocketEvent("reconnect"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the driver status in OperationDB and posts an Operation carrying the ignore flag for
     * the screens.
     */
    private void updateOperationStatus(String status, boolean ignore) {
        Operation operation = new Operation();
        operation.setStatus(status);
        operation.setIsIgnoeJob(ignore);
        OperationDB.getInstance(QUPService.this).updateStatusDriver(operation.getStatus());
        eventBus.post(operation);
    }

    /**
     * Schedule timeout for a request to server
     *
     * @param listener callback listener
     * @param action   socket action
     * @param interval time to wait
     */

    private synchronized void scheduleTimeout(final QUpListener listener,
                                              final String action, final long interval) {
        // Does nothing without a listener, so requests sent with a null listener do not time out.
        // The method is synchronized with cancelTimer, so a reply cannot cancel a timer while it
        // is being replaced.
        if (listener != null) {
            if (requestTimer != null) {
                requestTimer.cancel();
                requestTimer = null;
            }
            final Timer timer = new Timer();
            requestTimer = timer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // On expiry, a queued RequestEvent equal to one built from action and listener
                    // is dropped, and the reply handler for action is removed so that a late reply
                    // is not delivered after the error. A null action, as passed by
                    // callSocketWithoutOn, skips this step.
                    if (socket != null && action != null) {
                        RequestEvent event = new RequestEvent(action, listener);
                        if (listPreQueue.contains(event)) {
                            listPreQueue.remove(event);
                        }
                        socket.off(action);
                    }
                    listener.onRequestNetworkError();
                    timer.cancel();
                    // requestTimer is cleared only if no newer timer has replaced this one in the
                    // meantime.
                    synchronized (QUPService.this) {
                        if (requestTimer == timer) {
                            requestTimer = null;
                        }
                    }
                }
            }, interval);
        }
    }

    /**
     * Cancel timeout timer
     */

    public synchronized void cancelTimer() {
        // Called by reply handlers and result pushes. It cancels whichever timeout is pending,
        // which may belong to a later request than the one being answered.
        if (requestTimer != null) {
            requestTimer.cancel();
            requestTimer = null;
        }
    }

    /**
     * Books the driver off locally and posts the new Operation; the server is not told here.
     */
    private void endShift() {
        OperationDB.getInstance(QUPService.this).updateStatusDriver(Operation.BOOK_OFF);
        eventBus.post(new Operation(Operation.BOOK_OFF));
    }

    /**
     * callSocketWithOutAuthenticate server without verify
     *
     * @param object   object parram to call socket
     * @param event    socket event
     * @param listener callback listener
     */

    public void callSocketWithOutAuthenticate(final Object object, final String event, final QUpListener listener) {
        // Sends even before isAuthenticate is set and never queues; while the socket is down, the
        // listener hears a network error at once. The reply or the 20 s timeout, whichever comes
        // first, ends the request.
        if (socket.connected()) {
            socket.on(event, args -> {
                // Turn-off event
                socket.off(event);

                cancelTimer();

                if (listener != null) {
                    if (args.length > 0) {
                        Log.i(logTag, "RECEIVE: " + event + " - " + args[0].toString());
                        listener.onSocketResponse(event, args[0]);
                    } else {
                        listener.onSocketResponse(event, null);
                    }
                }
            });

            Log.i(logTag, "SEND: " + event + ": " + object.toString());

            // Time out
            scheduleTimeout(listener, event, 20000);

            Object[] objectArr = {object, event};
            socket.emit(event, objectArr, (Ack) args -> {
                JSONObject obj = (JSONObject) args[0];
                Log.e(logTag, "Ack :" + obj);
            });
        } else {
            if (listener != null) {
                listener.onRequestNetworkError();
            }
        }
    }

    /**
     * flush request queue when authenticate is changed
     */

    private synchronized void flushRequestQueue() {
        // Iterates over a copy because callSocket may put the same request back into listPreQueue
        // when it still cannot send. It runs after isAuthenticate turns true, so with a connected
        // socket every queued request goes out.
        if (!listPreQueue.isEmpty()) {
            Set<RequestEvent> queued = new HashSet<>(listPreQueue);
            for (RequestEvent rs : queued) {
                listPreQueue.remove(rs);
                callSocket(rs.getObject(), rs.getAction(), rs.getListener());
                Log.d(logTag, "Call Queue Request: " + rs.getAction());
            }
        }
    }

    /**
     * call server authenticate
     *
     * @param object   object parram to call socket
     * @param event    socket event
     * @param listener callback listener
     */

    public void callSocket(final Object object, final String event, final QUpListener listener) {
        // Connected and authenticated: a one-shot reply handler is registered under the event
        // name, the shared timeout is set to 20 s and the request is emitted. The handler's
        // socket.off(event) removes every handler for that name, including ones another caller
        // registered.
        if (socket.connected() && isAuthenticate) {
            // Turn-on event
            if (listener != null) {
                socket.on(event, args -> {
                    // Turn-off event
                    socket.off(event);
                    cancelTimer();
                    if (args.length > 0) {
                        Log.i(logTag, "RECEIVE: " + event + " - " + args[0].toString());
                        listener.onSocketResponse(event, args[0]);
                    } else {
                        listener.onSocketResponse(event, null);
                    }
                });
            }
            Log.i(logTag, "SEND: " + event + ": " + object.toString());

            scheduleTimeout(listener, event, 20000);

            Object[] objectArr = {object, event};
            socket.emit(event, objectArr, (Ack) args -> {
                JSONObject obj = (JSONObject) args[0];
                Log.e(logTag, "Ack :" + obj);
            });
        } else {
            // Otherwise the request waits in listPreQueue with a 5 s timeout. Example: a call at
            // t=0 while reconnecting, with login at t=3 s, is sent by flushRequestQueue and gets a
            // fresh 20 s timeout; with login at t=6 s, the listener has already heard a network
            // error.
            scheduleTimeout(listener, event, 5000);
            RequestEvent rs = new RequestEvent(object, event, listener);
            if (listPreQueue.contains(rs)) {
                listPreQueue.remove(rs);
            }
            listPreQueue.add(rs);
        }
    }

    /**
     * Call socket without error
     *
     * @param object   object parram to call socket
     * @param event    socket event
     * @param listener callback listener
     */

    public void callSocketWithoutError(final Object object, final String event, final QUpListener listener) {
        // Same as callSocket but with no timeout, so a missing reply is silent, and a queued
        // request waits without limit. Location uploads and meter-disable results use it.
        if (socket.connected() && isAuthenticate) {
            // Turn-on event
            socket.on(event, args -> {
                // Turn-off event
                socket.off(event);
                if (listener != null) {
                    if (args.length > 0) {
                        Log.i(logTag, "RECEIVE: action : " + event + " - " + args[0].toString());
                        listener.onSocketResponse(event, args[0]);
                    } else {
                        listener.onSocketResponse(event, null);
                    }
                }
            });
            Log.i(logTag, "SEND callSocketWithoutError: action : " + event + " - " + object.toString());
            Object[] objectArr = {object, event};
            socket.emit(event, objectArr, (Ack) args -> {
                JSONObject obj = (JSONObject) args[0];
                Log.e(logTag, "Ack :" + obj);
            });
        } else {
            RequestEvent rs = new RequestEvent(object, event, listener);
            if (listPreQueue.contains(rs)) {
                listPreQueue.remove(rs);
            }
            listPreQueue.add(rs);
        }
    }

    /**
     * Sends without a reply handler; the replies come through push handlers in connect(), such as
     * ACTION_CANCEL_RESULT and ACTION_COMPLETE_RESULT, which call cancelTimer. A timeout is set
     * only for cancel requests flagged isTimeout, hardware payments and completes, and none is set
     * when the listener is null.
     */
    public void callSocketWithoutOn(final Object object, final String event, final QUpListener listener) {
        if (socket.connected() && isAuthenticate) {
            Log.i(logTag, "SEND: action : " + event + " - " + object.toString());
            switch (event) {
                case ACTION_CANCEL_JOB:
                    JSONObject obj = (JSONObject) object;
                    try {
                        if (obj.has("isTimeout") && obj.getBoolean("isTimeout"))
                            scheduleTimeout(listener, null, 20000);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case ACTION_PAY_HARDWARE:
                    scheduleTimeout(listener, null, 20000);
                    break;
                case ACTION_COMPLETE:
                    JSONObject obj2 = (JSONObject) object;
                    try {
                        // The timeout depends on paymentType: 2 waits 120 s, 7 and 11 wait 600 s,
                        // and any other value 20 s. A missing paymentType throws, so no timeout is
                        // set, but the request is still sent.
                        switch (obj2.getInt("paymentType")) {
                            case 2:
                                scheduleTimeout(listener, null, 120000);
                                break;
                            case 7:
                            case 11:
                                scheduleTimeout(listener, null, 600000);
                                break;
                            default:
                                scheduleTimeout(listener, null, 20000);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            Object[] objectArr = {object, event};
            socket.emit(event, objectArr, (Ack) args -> {
                JSONObject obj1 = (JSONObject) args[0];
                Log.e(logTag, "Ack :" + obj1);
            });
        } else {
            // When the socket is not ready, the request is queued with a 5 s timeout, as in
            // callSocket.
            scheduleTimeout(listener, null, 5000);
            RequestEvent rs = new RequestEvent(object, event, listener);
            if (listPreQueue.contains(rs)) {
                listPreQueue.remove(rs);
            }
            listPreQueue.add(rs);
        }
    }

    /**
     * Marks the session authenticated without a new login, flushes the queue and sends the
     * agreement, then loads driver info for the listener. A failed agreement request also reports
     * a network error to the listener.
     */
    public void acceptLicence(final QUpListener listener) {
        isAuthenticate = true;
        flushRequestQueue();

        // Turn-on event
        callSocket(new Object(), ACTION_AGREEMENT, new QUpListener() {
            @Override
            public void onSocketResponse(String s, Object args) {
                Log.e(logTag, "" + args);
            }

            @Override
            public void onRequestNetworkError() {
                listener.onRequestNetworkError();
            }
        });
        try {
            fetchDriverInfo(userInfo, rvsSetting, listener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after each completed login: it uploads the current position and reports the hardware
     * status if it changed.
     */
    private void syncAfterLogin() {
        sendInitialLocation();
        reportHwStatus();
    }

    /**
     * Sends the latitude and longitude of the current fix. With no fix, getCurrentLocation returns
     * null; the resulting exception is caught and logged, and nothing is sent.
     */
    private void sendInitialLocation() {
        try {
            // Monitor and sent location to server
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(getCurrentLocation().getLatitude()).put(getCurrentLocation().getLongitude());

            callSocketWithoutError(jsonArray, ACTION_UPDATE_LOCATION, null);
        } catch (Exception e) {
            Log.e(logTag, "send location loi :" + e.getMessage());
        }
    }

    /**
     * Requests driver info for the given user and fleet, stores the reply across OperationDB,
     * FleetInfoDB, FleetFareDB, UserInfoDB and RVSSettingDB, then answers the listener with
     * returnCode 1 and currentRev. callSocket cancels the timeout before this handler runs, so
     * when a required key is missing the error is only logged and the listener hears nothing.
     */
    private void fetchDriverInfo(UserInfo userInfo, RVSSetting rvsSetting, QUpListener listener) throws JSONException {
        JSONObject dataLoginInfo = new JSONObject();
        dataLoginInfo.put("userId", userInfo.getUserId());
        dataLoginInfo.put("fleetId", userInfo.getFleetId());

        callSocket(dataLoginInfo, ACTION_DRIVER_INFO, new QUpListener() {
            @Override
            public void onSocketResponse(String event, Object args) {
                socket.off(event);
                try {
                    JSONObject data = (JSONObject) args;
                    Gson gson1 = new GsonBuilder().registerTypeAdapter(Operation.class, new Operation.OperationTypeAdapter()).create();
                    JSONObject fleetInfoObj = data.getJSONObject("fleetInfo");
                    Type type = new TypeToken<Operation>() {
                    }.getType();
                    // operation arrives as a JSON string and is parsed with
                    // Operation.OperationTypeAdapter; the other objects use the same Gson.
                    Operation operation = gson1.fromJson(data.getString("operation"), type);
                    FleetInfo fleetInfo = gson1.fromJson(fleetInfoObj.toString(), FleetInfo.class);
                    if (fleetInfoObj.has("fleetDeduction")) {
                        JSONObject feeInfo = fleetInfoObj.getJSONObject("fleetDeduction");
                        fleetInfo.setTransactionFee(feeInfo);
                    }
                    // Update data map
                    if (fleetInfoObj.has("generalSetting")) {
                        JSONObject setting = fleetInfoObj.getJSONObject("generalSetting");
                        boolean switchMap = setting.getBoolean("switchMapProvider");
                        fleetInfo.setSwitchMap(switchMap);
                    }
                    if (fleetInfoObj.has("stripe")) {
                        JSONObject stripe = fleetInfoObj.getJSONObject("stripe");
                        String publishKey = null, publicKeyQUP = null;
                        if (stripe.has("publicKey")) {
                            publishKey = stripe.getString("publicKey");
                        }
                        if (stripe.has("publicKeyQUp")) {
                            publicKeyQUP = stripe.getString("publicKeyQUp");
                        }
                        fleetInfo.setPublicKey(publishKey);
                        fleetInfo.setPublicKeyQUp(publicKeyQUP);
                    }
                    // A fleet with hardware metering, or any build with Constants.TAXI_GROUP,
                    // connects the stored Bluetooth meter or else tries the Kingcom device.
                    if (fleetInfo.isHardwareMeter() || Constants.TAXI_GROUP) {
                        String address = DeviceDB.getInstance(QUPService.this).getHWAddress();
                        if (!TextUtils.isEmpty(address)) {
                            connectHardware(address);
                        } else {
                            startKingcom();
                        }
                    }
                    if (data.has("maskedPhoneNumber")) {
                        fleetInfo.setMaskedPhoneNumber((data.getString("maskedPhoneNumber")));
                    }
                    List<VehicleType> listVehicleType = null;
                    if (data.has("listVTConfig")) {
                        listVehicleType = gson1.fromJson(data.getString("listVTConfig"),
                                new TypeToken<List<VehicleType>>() {
                                }.getType());
                    }
                    FleetFare fleetFare = gson1.fromJson(data.getString("fleetFare"), FleetFare.class);
                    // #save_deviceToken_password
                    UserInfo newUserInfo = gson1.fromJson(data.getString("userInfo"), UserInfo.class);
                    newUserInfo.setUserId(userInfo.getUserId());
                    newUserInfo.setDeviceToken(userInfo.getDeviceToken());
                    newUserInfo.setPassword(userInfo.getPassword());
                    newUserInfo.setFleetId(userInfo.getFleetId());
                    newUserInfo.setPhoneFormat(userInfo.getPhoneFormat());
                    // When the reply has no operation, nothing is stored and the listener is not
                    // called; syncAfterLogin runs either way.
                    if (operation != null) {
                        OperationDB.getInstance(QUPService.this).addOperation(operation);
                        if (listVehicleType != null && !listVehicleType.isEmpty()) {
                            OperationDB.getInstance(QUPService.this).addVehicleType(listVehicleType);
                        }
                        FleetInfoDB.getInstance(QUPService.this).addFleetInfo(fleetInfo);
                        FleetFareDB.getInstance(QUPService.this).addFleetFare(fleetFare);
                        UserInfoDB.getInstance(QUPService.this).addDriverInfo(newUserInfo);
                        RVSSettingDB.getInstance(QUPService.this).addRVSSetting(rvsSetting);
                        try {
                            if (listener != null) {
                                JSONObject response = new JSONObject();
                                response.put("returnCode", 1);
                                response.put("currentRev", currentRev);
                                listener.onSocketResponse(event, response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    syncAfterLogin();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestNetworkError() {
                listener.onRequestNetworkError();
            }
        });
    }

    public void onDropOff(String pickupLatLng, String destinationLatLng, List<LatLng> routes, String name) {
        // Mails a GPS report for the current booking, but only when the stored server is the
        // built-in default one. The body holds the current fix, user and booking ids, the pickup
        // address, and either every tracked fix with its time and accuracy or, when nothing was
        // tracked, the route points. Any failure, such as no fix or no booking, is logged and no
        // mail is sent.
        if ("https://dispatch.taxi-service.example:443".equals(DeviceDB.getInstance(QUPService.this).getServer())) {
            try {
                Book book = BookDB.getInstance(QUPService.this).getBooking();

                StringBuilder stringBuilder = new StringBuilder();
                String sentence = "GPS Tracking : " + new Date().toGMTString();
                Location location = getCurrentLocation();
                sentence += " , CurrentLocation: " + location.getLatitude() + "," + location.getLongitude();
                String tId = "User: " + UserInfoDB.getInstance(QUPService.this).getUserInfo().getUserId() + ", Book Id: " + book.getBookId();
                tId += "\nFrom :" + book.getPickup().getAddress() + ", Start: " + pickupLatLng + ", End: " + destinationLatLng;
                if (trackingLocations != null && !trackingLocations.isEmpty()) {
                    for (Location value : trackingLocations) {
                        stringBuilder.append(value.getLatitude());
                        stringBuilder.append(",");
                        stringBuilder.append(value.getLongitude());
                        stringBuilder.append(" | Age :");
                        stringBuilder.append(fixTimeMs(value));
                        stringBuilder.append(" | Accuracy:");
                        stringBuilder.append(value.getAccuracy());
                        stringBuilder.append(" \n");
                    }
                } else if (routes != null && routes.size() > 0) {
                    for (LatLng value : routes) {
                        stringBuilder.append(value.toString());
                        stringBuilder.append("\n");
                    }
                }
                // send email
                Mail mail = new Mail("[Driver 2.0] GPS Tracking BookId #" + book.getBookId() + " -" + name);
                mail.sendEmail("Revision : 91309;\n" + tId + ";\n" + sentence + ";\n" + stringBuilder,
                        "gps-report@taxi-service.example", this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Parses the pushed booking, reports it, and opens RequestActivity at once or queues the
     * request. Bookings already in BookDB are ignored. A new request is shown at once when nothing
     * is pending, or when RequestActivity is not in front, in which case the stale queues are
     * cleared first.
     */
    private void processJobRequest(Object object, boolean preBook) {
        JSONObject jsonObject = (JSONObject) object;
        Gson bookGson = new GsonBuilder().registerTypeAdapter(Book.class, new Book.BookTypeAdapter()).create();
        Type bookType = new TypeToken<Book>() {
        }.getType();
        Book book = bookGson.fromJson(jsonObject.toString(), bookType);
        if (book != null) {
            reportJobRequest(book.getBookId());
            // Assigned jobs get a reminder and an ADD update event before the queue logic runs.
            if (preBook) {
                book.setAssignedJob(true);
                // set notification
                HandleServerAction.addRemind(QUPService.this, book);
                book.setUpdateStatus(Book.ADD);
                eventBus.post(new UpdateBookEvent(book));
            } else {
                book.setAssignedJob(false);
            }
            if (!BookDB.getInstance(QUPService.this).hasBook(book.getBookId())) {
                if (TextUtils.isEmpty(book.getPickUpTime())) {
                    if (listPreBookCheckOut.isEmpty()) {
                        //Check is queue empty
                        if (listPreBookUndeterminedTime.isEmpty()) {
                            showRequest(book, true);
                        } else {
                            DriverActivity current = DriverActivity.getInstance();
                            if (!(current instanceof RequestActivity)) {
                                listPreBookUndeterminedTime.clear();
                                showRequest(book, true);
                            } else {
                                listPreBookUndeterminedTime.add(book);
                            }
                        }
                    } else {
                        DriverActivity current = DriverActivity.getInstance();
                        if (!(current instanceof RequestActivity)) {
                            listPreBookCheckOut.clear();
                            showRequest(book, true);
                        } else {
                            // For each shown timed offer: remaining = its interval minus the time
                            // it has been open, and the new offer keeps its interval minus that
                            // remaining time. Example: a 30000 ms offer opened 12000 ms ago leaves
                            // 18000; a new 25000 ms offer keeps 7000, at most 10000, so the server
                            // is told busy, while a 40000 ms offer keeps 22000 and is queued with
                            // that interval.
                            long now = System.currentTimeMillis();
                            for (Map.Entry<Book, Long> shownEntry : listPreBookCheckOut.entrySet()) {
                                long timeStart = shownEntry.getValue();
                                // Entries with time 0 are still waiting and were never shown, so
                                // they are skipped.
                                if (timeStart != 0) {
                                    long timeOffer = Long.parseLong(shownEntry.getKey().getOfferInterval());
                                    long timeLeft = (now - timeStart);
                                    timeOffer -= timeLeft;
                                    long newOfferInterval = Long.parseLong(book.getOfferInterval());
                                    timeOffer = (newOfferInterval - timeOffer);
                                    if (timeOffer <= 10000) {
                                        this.callSocketWithoutOn(book.getBookId(), ACTION_BUSY, null);
                                    } else {
                                        book.setOfferInterval(String.valueOf(timeOffer));
                                        listPreBookUndeterminedTime.add(book);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    //#Call to received job
                    JSONObject jsonObject2 = null;
                    try {
                        // Timed requests are reported to the server under ACTION_REQUEST_JOB with
                        // their bookId before being shown or queued.
                        jsonObject2 = new JSONObject().put("bookId", book.getBookId());
                        this.callSocketWithoutOn(jsonObject2, ACTION_REQUEST_JOB, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (listPreBookCheckOut.isEmpty() && listPreBookUndeterminedTime.isEmpty()) {
                        showRequest(book, false);
                    } else {
                        DriverActivity current = DriverActivity.getInstance();
                        if (!(current instanceof RequestActivity)) {
                            listPreBookCheckOut.clear();
                            listPreBookUndeterminedTime.clear();
                            showRequest(book, false);
                        } else {
                            // Queued with start time 0; showRequest records the real time when the
                            // request is opened.
                            listPreBookCheckOut.put(book, 0L);
                        }
                    }
                }
            }
        }
    }


    /**
     * Removes a finished request from the collection chosen by whether it has a pickup time, then
     * opens the next one: untimed requests first, then timed ones, each in the collection's
     * iteration order. If the book was in neither collection, both are cleared and nothing more is
     * shown.
     */
    public void callRemoveQueue(Book book) {
        boolean deleted;
        if (!TextUtils.isEmpty(book.getPickUpTime())) {
            deleted = listPreBookCheckOut.remove(book) != null;
        } else {
            deleted = listPreBookUndeterminedTime.remove(book);
        }
        if (!deleted) {
            listPreBookCheckOut.clear();
            listPreBookUndeterminedTime.clear();
        }

        if (!listPreBookUndeterminedTime.isEmpty()) {
            for (Book queuedBook : listPreBookUndeterminedTime) {
                showRequest(queuedBook, true);
                break;
            }
        } else if (!listPreBookCheckOut.isEmpty()) {
            for (Map.Entry<Book, Long> entry : listPreBookCheckOut.entrySet()) {
                // The timed entry is removed here, and showRequest adds it back with the time it
                // is opened; the loop ends right after, so the map is not iterated again.
                listPreBookCheckOut.remove(entry.getKey());
                showRequest(entry.getKey(), false);
                break;
            }
        }
    }

    /**
     * Stores the booking, records it in the matching queue (a timed one with the current time as
     * its offer start) and opens RequestActivity from the service. FLAG_ACTIVITY_NEW_TASK is
     * required to start an activity from a service context; the posted FinishEvent lists
     * MessagesActivity as exempt.
     */
    private void showRequest(Book book, boolean undeterminedTime) {
        java.util.List<Class<?>> listIgnoreFinish = new ArrayList<>();
        listIgnoreFinish.add(MessagesActivity.class);
        BookDB.getInstance(QUPService.this).addBook(book);
        if (undeterminedTime) {
            listPreBookUndeterminedTime.add(book);
        } else {
            listPreBookCheckOut.put(book, System.currentTimeMillis());
        }
        Intent intent1 = new Intent(QUPService.this, RequestActivity.class);
        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Clears the activities above it in the task
        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent1.putExtra("rq", book);
        startActivity(intent1);
        this.eventBus.post(new FinishEvent(listIgnoreFinish));
    }

    private void handleCancelResult(Object object) {
        // Ends the timeout set when the cancel was sent. onShift false books the driver off first.
        // Code 1 marks the booking cancelled in BookDB, code 2 deletes it with its reminder, and
        // code 3 or any other code only posts the matching CancelResultEvent.
        cancelTimer();
        JSONObject obj = (JSONObject) object;
        try {
            int code = obj.getInt("code");
            if (obj.has("onShift")) {
                boolean onShift = obj.getBoolean("onShift");
                if (!onShift) {
                    //Update current status is inactive
                    OperationDB.getInstance(QUPService.this).updateStatusDriver(Operation.BOOK_OFF);
                    eventBus.post(new Operation(Operation.BOOK_OFF));
                }
            }
            String bookId;
            switch (code) {
                case 1:
                    bookId = obj.getString("bookId");
                    BookDB.getInstance(QUPService.this).updateStatusAndCancel(bookId, 0, 1);
                    this.eventBus.post(new CancelResultEvent(CancelResultEvent.CANCEL_SUCCESS));
                    break;
                case 2:
                    bookId = obj.getString("bookId");
                    BookDB.getInstance(QUPService.this).deleteBook(bookId);
                    HandleServerAction.deleteRemind(QUPService.this, bookId);
                    this.eventBus.post(new CancelResultEvent(CancelResultEvent.CANCELED));
                    break;
                case 3:
                    this.eventBus.post(new CancelResultEvent(CancelResultEvent.CANCEL_OVERTIME));
                    break;
                default:
                    this.eventBus.post(new CancelResultEvent(CancelResultEvent.CANCEL_ERROR));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleRating(Object object) {
        // Stores the passenger's like flag; a missing like key is only logged.
        JSONObject obj = (JSONObject) object;
        try {
            boolean like = obj.getBoolean("like");
            OperationDB.getInstance(QUPService.this).updateLike(like);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records where the trip started and starts a new tracking list. Without a fix, the exception
     * is logged and the old list is kept; lastLocation is then null, so the next fix passes the
     * first filter in onLocationChanged.
     */
    public void onPickUp() {
        try {
            lastLocation = getCurrentLocation();
            BookDB.getInstance(QUPService.this).updatePickUpLocation(lastLocation.getLatitude(), lastLocation.getLongitude());
            trackingLocations = new ArrayList<>();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acknowledges, then applies only the fields present in info.dt.request to the stored booking;
     * a booking not on the device is ignored after the ack. The update is saved, posted as
     * TripEvent.ACTION_UPDATE_BOOK and shown as a notification.
     */
    private void handleEditBooking(Object object) {
        JSONObject obj = (JSONObject) object;
        JSONObject data;
        try {
            String id = obj.getString("id");
            sendAck(id);
            data = obj.getJSONObject("info");
            String bookId = data.getString("bookId");
            Book book = BookDB.getInstance(QUPService.this).getBooking(bookId);
            if (book != null) {
                JSONObject dt = data.getJSONObject("dt");
                if (dt.has("request")) {
                    JSONObject request = dt.getJSONObject("request");
                    if (request.has("destination")) {
                        BookingLocation destination = new Gson().fromJson(request.getJSONObject("destination").toString(), BookingLocation.class);
                        book.setDestination(destination);
                    }
                    if (request.has("pickup")) {
                        BookingLocation pickup = new Gson().fromJson(request.getJSONObject("pickup").toString(), BookingLocation.class);
                        book.setPickup(pickup);
                    }
                    if (request.has("pickUpTime")) {
                        book.setPickUpTime(request.getString("pickUpTime"));
                    }
                    if (request.has("vehicleTypeRequest")) {
                        book.setVehicleType(request.getString("vehicleTypeRequest"));
                    }
                    if (request.has("note")) {
                        book.setNote(request.getString("note"));
                    }
                }
                String msg = getString(R.string.edit_booking_by_cc, bookId);
                BookDB.getInstance(QUPService.this).updateBook(book);
                eventBus.post(new TripEvent(book, TripEvent.ACTION_UPDATE_BOOK));
                notificationManager.pushNotificationBook(msg, book);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the note in memory and in BookDB and posts an UpdateBookEvent with continue flag 4;
     * unknown bookings are ignored.
     */
    private void handleEditNote(Object object) {
        JSONObject obj = (JSONObject) object;
        try {
            String bookId = obj.getString("bookId");
            Book book = BookDB.getInstance(QUPService.this).getBooking(bookId);
            if (book != null) {
                book.setNote(obj.getString("note"));
                BookDB.getInstance(QUPService.this).updateNote(bookId, obj.getString("note"));
                UpdateBookEvent event = new UpdateBookEvent(book);
                event.setIsContinue(4);
                eventBus.post(event);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets HandleServerAction handle the acceptance, then drops the booking from the timed queue
     * so it is not offered again.
     */
    private void handleAccepted(final JSONObject obj) throws JSONException {
        HandleServerAction.onAccepted(obj, QUPService.this, notificationManager);
        removeQueuedBook(obj);
    }

    /**
     * The map is copied so entries can be removed while scanning, and every timed request with the
     * matching bookId is removed. Untimed requests are not touched.
     */
    private void removeQueuedBook(final JSONObject obj) throws JSONException {
        //Check queue, remove book if existed
        if (!listPreBookCheckOut.isEmpty()) {
            Map<Book, Long> listMapTemp = new HashMap<>(listPreBookCheckOut);
            for (Map.Entry<Book, Long> entry : listMapTemp.entrySet()) {
                if (entry.getKey().getBookId().equals(obj.getString("bookId"))) {
                    listPreBookCheckOut.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * The part of the ack id before the first dash picks the packet type; for example, "chat-42"
     * gives chat. A chat ack marks the message delivered only while it is still waiting, so an ack
     * that arrives after the 8 s timeout leaves the failed status in place.
     */
    private void handleChatAck(Object object) {
        JSONObject obj = (JSONObject) object;
        try {
            String id = obj.getString("id");
            String typeString = id.split("-")[0];
            int type = -1;
            switch (typeString) {
                case "chat":
                    type = 0;
                    break;
            }
            switch (type) {
                case 0:
                    if (checkExistedPacketForChat(id) == 1) {
                        // Update chat status
                        BookDB.getInstance(QUPService.this).updateMessageStatus(id, 1);
                        com.mivitra.taxidriver.client.core.model.book.Message message = new com.mivitra.taxidriver.client.core.model.book.Message(id, true, null, null, 1);
                        eventBus.post(message);
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the last known fix or null. Without Play services it returns the fallback provider's
     * last fix. Without location permission, or while the client is connecting, it returns null;
     * when the client is disconnected it starts a reconnect and returns null. Otherwise it returns
     * the fused last location, which may itself be null, so callers must handle null.
     */
    public Location getCurrentLocation() {
        if(!QUpMap.checkPlayServices(this)){
            return tencentLocation;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        } else {
            if (googleApiClient != null) {
                if (googleApiClient.isConnecting()) {
                    return null;
                } else if (!googleApiClient.isConnected()) {
                    googleApiClient.connect();
                    return null;
                } else {
                    return LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Saves the new destination of a stored booking, posts it as
     * TripEvent.ACTION_UPDATE_DESTINATION, and shows a notification saying whether the passenger
     * or the dispatcher made the change. Unknown bookings are ignored.
     */
    private void handleUpdateDestination(Object object, boolean fromPsg) {
        JSONObject obj = (JSONObject) object;
        try {
            String bookId = obj.getString("bookId");
            Book book = BookDB.getInstance(QUPService.this).getBooking(bookId);
            if (book != null) {
                Gson gson = new Gson();
                BookingLocation destination = gson.fromJson(obj.getJSONObject("destination").toString(), BookingLocation.class);
                BookDB.getInstance(QUPService.this).updateDestination(bookId, destination);
                TripEvent event = new TripEvent(destination, TripEvent.ACTION_UPDATE_DESTINATION);
                this.eventBus.post(event);
                String msg;
                if (fromPsg) {
                    msg = this.getString(R.string.destination_changed_by_customer);
                } else {
                    msg = this.getString(R.string.destination_changed_by_dispatcher);
                }
                this.notificationManager.pushNotificationBook(msg, book);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores and posts an incoming chat message stamped with the current minute. The chat screen
     * is opened when DeviceUtils reports the app visible and the device locked and that screen is
     * not already in front; otherwise a notification is shown. The message is then acknowledged
     * through ACTION_ACK with the booking's passenger details. Messages for unknown bookings are
     * neither stored nor acknowledged.
     */
    private void handleChatMessage(final Object object) {
        JSONObject data = (JSONObject) object;
        try {
            String bookId = data.getString("bookId");
            Book book = BookDB.getInstance(QUPService.this).getBooking(bookId);
            if (book != null) {
                String message = data.getString("body");
                String id = data.getString("id");
                Date time = DateUtils.truncateToMinute(new Date());
                String content = DateUtils.formatDate(time, QUPService.this);
                com.mivitra.taxidriver.client.core.model.book.Message chatMessage = new com.mivitra.taxidriver.client.core.model.book.Message(id, false, message, content, 1);
                BookDB.getInstance(QUPService.this).addMessageReceiver(chatMessage, bookId);
                eventBus.post(chatMessage);
                if (DeviceUtils.isAppVisible(QUPService.this) && DeviceUtils.isDeviceLocked(QUPService.this)) {
                    DriverActivity current = DriverActivity.getInstance();
                    if (!(current instanceof MessagesActivity)) {
                        Intent intent1 = new Intent(QUPService.this, MessagesActivity.class);
                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent1);
                    }
                } else {
                    notificationManager.pushNotificationMessage(message);
                }

                JSONObject jsonSendMessage = ServiceUtils.getJSONSendMessage(book.getPsgUserId(), book.getPsgFleetId(), book.getBookId(), book.getPsgPhone(), null, id, book.getBookFrom());
                callSocketWithoutOn(jsonSendMessage, ACTION_ACK, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleKickOutQueue(Object data) {
        OperationDB.getInstance(QUPService.this).setJoinQueue(false);
        eventBus.post(new ChangeConfigEvent());
    }

    /**
     * Replaces the stored vehicle types with the pushed list and tells screens through
     * ChangeConfigEvent.
     */
    private void updateVehicleTypes(String data) {
        Gson gson = new Gson();
        List<VehicleType> list = gson.fromJson(data, new TypeToken<List<VehicleType>>() {
        }.getType());
        OperationDB.getInstance(QUPService.this).addVehicleType(list);
        eventBus.post(new ChangeConfigEvent());
    }

    /**
     * Response ack to server
     *
     * @param id
     */

    private void sendAck(String id) {
        // Sent with no listener, so no timeout is scheduled; while the socket is not ready, the
        // ack waits in listPreQueue.
        callSocketWithoutOn(id, ACTION_ACK, null);
    }

    /**
     * Called when the Google API client connects, including after the reconnect in
     * onConnectionSuspended. Updates start only when fine or coarse permission is granted;
     * otherwise onConnectLocation has to be called later.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(logTag, "onConnected");
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
    }

    /**
     * Starts location updates once either location permission is granted. With Play services it
     * connects the client if needed, and onConnected then registers the request.
     */
    public void onConnectLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if(QUpMap.checkPlayServices(this)){
                if (googleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
                } else {
                    googleApiClient.connect();
                }
            } else {
                TencentLocationManager locationManager = TencentLocationManager.getInstance(this);
                locationManager.requestLocationUpdates(tencentRequest, this);
            }
        }
    }

    /**
     * Reconnects at once; onConnected registers the location request again when the client is
     * back.
     */
    @Override
    public void onConnectionSuspended(int num) {
        Log.d(logTag, "onConnectionSuspended");
        googleApiClient.connect();
    }

    /**
     * Every fix from either provider ends here. A fix passes when no fix has been accepted yet, or
     * when it moved more than minDisplacement and is less than MAX_LOCATION_AGE_MS old. Passed
     * fixes are then jump-filtered, uploaded when 20 m from the last upload, stored as trip
     * tracking while engaged, and used to update inChina.
     */
    @Override
    public void onLocationChanged(final Location location) {
        Log.d(logTag, "location 1: " + location.getLatitude() + "," + location.getLongitude());
        Book book = BookDB.getInstance(QUPService.this).getBooking();
        if (lastLocation == null || (lastLocation.distanceTo(location) > minDisplacement && age_ms(location) < MAX_LOCATION_AGE_MS)) {
            // Fixes are added to trackingLocations before the jump filter, so the report mail also
            // lists jumps that are dropped below.
            if (book != null && book.getStatus() == Book.ENGAGED)
                trackingLocations.add(location);
            // Example: with lastLocation at A, three fixes 800 m away with 10 m accuracy arrive.
            // The first two raise farJumpCount to 1 and 2 and return; the third raises it to 3,
            // passes and becomes lastLocation. A far fix with accuracy worse than 20 m adds
            // nothing to the count and is dropped.
            if (lastLocation != null && lastLocation.distanceTo(location) > FAR_DISTANCE_METERS) {
                if (location.getAccuracy() <= 20) {
                    farJumpCount++;
                }
                if (farJumpCount < 3) {
                    return;
                }
            }
            farJumpCount = 0;
            lastLocation = location;
            try {
                // #w check distance
                if (lastSentLocation == null || lastSentLocation.distanceTo(location) > 20) {
                    try {
                        //#monitor_sent_location_server
                        JSONArray jsonArr = new JSONArray();
                        jsonArr.put(location.getLatitude()).put(location.getLongitude());

                        // The upload carries the bookId as a third element while the booking is
                        // ENGAGED or BOOKED.
                        if (book != null && (book.getStatus() == Book.ENGAGED || book.getStatus() == Book.BOOKED)) {
                            jsonArr.put(book.getBookId());
                        }
                        callSocketWithoutError(jsonArr, ACTION_UPDATE_LOCATION, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Bus listeners get the fix only when it is uploaded, that is after at least
                    // 20 m of movement.
                    lastSentLocation = location;
                    eventBus.post(location);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                // Trip tracking stores fixes with accuracy better than 50 m that are more than 20
                // m from the last stored one, only while the booking is ENGAGED.
                if ((lastTrackedLocation == null || lastTrackedLocation.distanceTo(location) > 20) && book != null) {
                    if (book.getStatus() == Book.ENGAGED) {
                        if (location.getAccuracy() < 50) {
                            lastTrackedLocation = location;
                            BookDB.getInstance(QUPService.this).addTrackingLocation(location.getLatitude(), location.getLongitude(), book.getBookId());
                        } // #GPS_tracking
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // MathUtils.contains is called for every passed fix, but DeviceDB is written only on
            // the first result and on each change.
            boolean nowInChina = MathUtils.contains(this, new com.google.android.gms.maps.model.LatLng(location.getLatitude(), location.getLongitude()));

            if(inChina == null || inChina.booleanValue() != nowInChina){
                inChina = nowInChina;
                DeviceDB.getInstance(this).setIsInChina(inChina);
            }
        }
    }

    /**
     * The failure is only logged, and no retry is started here.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Log.d(logTag, "onConnectionFailed");
    }

    /**
     * Returns a millisecond time for the report mail: time since boot on API 17 and later,
     * wall-clock time before that.
     */
    public long fixTimeMs(Location loc) {
        if (Build.VERSION.SDK_INT >= 17) {
            return loc.getElapsedRealtimeNanos() / 1000000;
        } else {
            return loc.getTime();
        }
    }

    /**
     * Return the age of a GPS fix in milliseconds.
     * The age is the time elapsed between now and the time that the fix was read from the GPS device.
     */
    public long age_ms(Location loc) {
        // Example on API 17 and later: with the boot clock at 10,000,000,000 ns and the fix
        // stamped 9,997,000,000 ns, the age is 3000 ms, under the 5000 ms limit, so the fix is
        // fresh.
        if (Build.VERSION.SDK_INT >= 17) {
            return elapsedAgeMs(loc);
        } else {
            return legacyAgeMs(loc);
        }
    }

    /**
     * Calculates GPS age for API level 17+ values by diffing the current elapsed realtime against the event realtime.
     */
    @TargetApi(17)
    private long elapsedAgeMs(Location loc) {
        // Both values come from the boot clock, so changes to the wall clock do not affect the
        // age.
        Log.e(logTag, loc.getElapsedRealtimeNanos() + " getElapsedRealtimeNanos");
        return (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1000000;
    }

    /**
     * Simple age calculation using timestamps from the Location object using legacy time.
     */
    private long legacyAgeMs(Location loc) {
        // Depends on the wall clock: a fix stamped after the device's current time gives a
        // negative age, which passes the age check.
        return System.currentTimeMillis() - loc.getTime();
    }

    /**
     * Disconnect current socket client
     */
    public void disconnect() {
        // Removes every handler before disconnecting, so the EVENT_DISCONNECT handler does not run
        // for an intended disconnect.
        socket.off();
        socket.disconnect();
    }

    // Returns 1 when the chat packet was waiting for its ack and is now marked as acknowledged, else 0
    public int checkExistedPacketForChat(String packetId) {
        // Example: after saveWaitingAckForChat("chat-1") stores 0, the first ack returns 1 and
        // stores 1, and a second ack returns 0.
        try {
            Log.e(logTag, "checkExistedPacket start" + packetId);
            for (Map.Entry<String, Integer> entry : listAckMessage.entrySet()) {
                if (entry.getKey().equals(packetId)) {
                    if (entry.getValue() == 0) {
                        entry.setValue(1);
                        return 1;
                    }
                    return 0;
                }
            }
            Log.e(logTag, "checkExistedPacket end");
        } catch (Exception ex) {
            Log.e(logTag, "checkExistedPacket error");
        }
        return 0;
    }

    public void saveWaitingAckForChat(String packetId) {
        // Marks the packet as waiting and starts a one-shot timer. Both time reads happen back to
        // back, so timeLast works out to about 8000 ms, clamped to zero or more. Each call creates
        // its own Timer.
        listAckMessage.put(packetId, 0);

        long timeStart = System.currentTimeMillis();
        long TIMEOUT = 8000;
        long timeLast = (TIMEOUT - (System.currentTimeMillis() - timeStart));
        timeLast = (timeLast >= 0) ? timeLast : 0;
        Log.e(logTag, packetId + "--luuSaveAck");
        new Timer().schedule(new RequestTimerTaskForChat(packetId), timeLast);
    }

    // Timed out: true; otherwise false
    public boolean checkPacketTimeoutForChat(String packetId) {
        // Only a packet still at 0 times out. One that was already acknowledged keeps its 1, and
        // the method returns false.
        try {
            Log.e(logTag, "checkPacketTimeout start" + packetId);
            for (Map.Entry<String, Integer> entry : listAckMessage.entrySet()) {
                if (entry.getKey().equals(packetId) && entry.getValue() == 0) {
                    entry.setValue(-1);
                    return true;
                }
            }
            Log.e(logTag, "checkPacketTimeout end");
        } catch (Exception ex) {
            Log.e(logTag, "checkPacketTimeout error");
        }
        return false;
    }

    // Response timeout
    public class RequestTimerTaskForChat extends TimerTask {
        String packetId;

        public RequestTimerTaskForChat(String packetId) {
            this.packetId = packetId;
        }

        @Override
        public void run() {
            // Runs once, about 8 s after saveWaitingAckForChat. A packet still waiting is marked
            // failed (status 0) in BookDB and posted so the chat screen updates.
            Log.e(logTag, packetId + "--check");
            if (checkPacketTimeoutForChat(packetId)) {
                // Update chat status
                BookDB.getInstance(QUPService.this).updateMessageStatus(packetId, 0);
                com.mivitra.taxidriver.client.core.model.book.Message message = new com.mivitra.taxidriver.client.core.model.book.Message(packetId, true, null, null, 0);
                eventBus.post(message);
            }
        }
    }

    /**
     * Copies the fallback provider's fix into an android Location, keeps it for getCurrentLocation
     * and passes it through the same filter as fused fixes. Its elapsed-realtime value goes into
     * the nanosecond field on API 17 and later and into the time field before that, matching the
     * field age_ms reads on each level.
     */
    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int i, String s) {
        this.tencentLocation = new Location(tencentLocation.getProvider());
        this.tencentLocation.setAccuracy(tencentLocation.getAccuracy());
        this.tencentLocation.setLatitude(tencentLocation.getLatitude());
        this.tencentLocation.setLongitude(tencentLocation.getLongitude());
        this.tencentLocation.setBearing(tencentLocation.getBearing());
        this.tencentLocation.setAltitude(tencentLocation.getAltitude());
        if (Build.VERSION.SDK_INT >= 17) {
            this.tencentLocation.setElapsedRealtimeNanos(tencentLocation.getElapsedRealtime());
        } else {
            this.tencentLocation.setTime(tencentLocation.getElapsedRealtime());
        }
        onLocationChanged(this.tencentLocation);
        Log.e(logTag, "onLocationChanged " + tencentLocation.getLatitude() + " , " + tencentLocation.getLongitude());
    }

    // Hardware meter
    private void disableHardwareMeter() {
        // Tries to switch the meter off before kicking the driver out as inactive. With the
        // connector in state 3, it sends "|CD" at 0.5, 2.5 and 4.5 s and reports failure at 6.5 s
        // unless hwHandler reads "|AK" first. With a connected Galsaren meter, disableMeter is
        // called once. Without a hardware meter, or when neither is connected, the driver is
        // kicked out at once.
        if (FleetInfoDB.getInstance(QUPService.this).getHardwareMeter()
                && (getHardwareConnectionState() == 3
                || BtMeterApplication.getAppInstance().isMeterConnected())) {
            if (getHardwareConnectionState() == 3) {
                hwDisableAttempts = 1;
                hardwareDisableTimer = new Timer();
                hardwareDisableTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public synchronized void run() {
                        try {
                            Log.e(logTag, "disableHardwareMeter " + hwDisableAttempts);
                            if (hwDisableAttempts == 4) {
                                //Call socket and disconnect
                                sendDisableMeterResult(false);
                                cancel();
                            } else {
                                requestHardware("|CD", null);
                                hwDisableAttempts++;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, 500, 2000);
            } else {
                try {
                    //Call disable command
                    BtMessageFactory.disableMeter();
                    //Exit - success
                    sendDisableMeterResult(true);
                } catch (Exception ex) {
                    //Exit - fail
                    sendDisableMeterResult(false);
                }
            }
        } else {
            kickOut("inActive");
        }
    }

    /**
     * Reports the outcome with callSocketWithoutError, which waits for no reply, then kicks the
     * driver out as inactive.
     */
    private void sendDisableMeterResult(boolean isSuccess) {
        try {
            JSONObject object = new JSONObject();
            object.put("status", isSuccess);
            //#w call socket withOut error
            callSocketWithoutError(object, ACTION_DISABLE_METER, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        kickOut("inActive");
    }

    /**
     * Sends "|CE" three times, at 0.5, 1.5 and 2.5 s, then cancels at 3.5 s; no reply is awaited.
     * Each call starts a new Timer with its own counter reset to 0.
     */
    private void enableHardwareMeter() {
        hwEnableAttempts = 0;
        Log.e(logTag, "enableHardwareMeter");
        new Timer().scheduleAtFixedRate(new TimerTask() {
            @Override
            public synchronized void run() {
                Log.e(logTag, "enableHardwareMeter " + hwEnableAttempts);
                if (hwEnableAttempts == 3) {
                    Log.e(logTag, "enableHardwareMeter cancel");
                    cancel();
                } else {
                    Log.e(logTag, "enableHardwareMeter rq");
                    requestHardware("|CE", null);
                    hwEnableAttempts++;
                }
            }
        }, 500, 1000);

    }

    /**
     * Records the command's first three characters so that hwHandler can tag replies with them, so
     * a command needs at least three characters. Nothing is sent when no Pulsar connector exists.
     */
    public void requestHardware(String command, String mode) {
        if (bluetoothConnector != null) {
            lastCommandPrefix = command.substring(0, 3);
            Log.e("mHandler", "HWSendData : " + command);
            bluetoothConnector.sendAsciiMessage(command);
        }
    }

    protected void handleMeterStatus(Intent intent) {
    }

    /**
     * Returns the Pulsar connector's state when one exists, else the black box ConnectState
     * ordinal, else 0 when neither has been set up.
     */
    public int getHardwareConnectionState() {
        if (bluetoothConnector != null) {
            return bluetoothConnector.getState();
        }
        if (blackBoxUpdate != null) {
            return blackBoxUpdate.getConnectState().ordinal();
        }
        return 0;
    }

    public String getHardwareName() {
        if (bluetoothConnector != null) {
            return bluetoothConnector.getName();
        }
        return null;
    }

    /**
     * Connects the hardware meter of the stored type
     *
     * @param address device address
     */

    public void connectHardware(String address) {
        // Connects the meter type stored in DeviceDB. Galsaren types go through the meter service
        // and local broadcasts, the Pulsar type through a BluetoothDeviceConnector reporting to
        // hwHandler, and the TXG type through BlackBoxSingleUpdate. Any other stored type connects
        // nothing.
        int type = DeviceDB.getInstance(QUPService.this).getHwType();
        switch (type) {
            case HardwareMeterFragment.HW_GALSAREN_700:
            case HardwareMeterFragment.HW_GALSAREN_620:
                BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice device = bt.getRemoteDevice(address);
                if (address != null) {
                    hardwareConnecting = true;
                    BtMeterApplication.getAppInstance().setStoredMeterAddress(address);
                    BtMeterApplication.getAppInstance().setStoredDeviceName(device.getName());

                    // The meter service is started and all three receivers registered before the
                    // connect broadcast is sent, so the first state changes are received.
                    BtMeterApplication.getAppInstance().startMeterService();
                    BtMessageFactory.init(QUPService.this);
                    IntentFilter filter = new IntentFilter("galsaren.receivedMeterStatus");
                    registerLocalReceiver(meterStatusReceiver, filter);
                    // Connection state changes
                    IntentFilter filter2 = new IntentFilter("galsaren.connectionChanged");
                    registerLocalReceiver(connectionStateReceiver, filter2);
                    // Meter state changes
                    IntentFilter filter3 = new IntentFilter("galsaren.receivedMeterState");
                    registerLocalReceiver(meterStateReceiver, filter3);
                    // Send a broadcast to connect to the ac Device.
                    Intent broadcastIntent = new Intent("galsaren.connect");
                    broadcastIntent.putExtra("android.bluetooth.kingcomDevice.extra.DEVICE", device);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                }
                break;
            case HardwareMeterFragment.HW_PULSAR:
                // An already connected Pulsar meter only gets the enable commands again. Otherwise
                // a new connector reports through hwHandler, whose MSG_CONNECTED case sends the
                // enable commands.
                if (bluetoothConnector != null && bluetoothConnector.getState() == BluetoothDeviceConnector.STATE_CONNECTED) {
                    enableHardwareMeter();
                } else {
                    MessageHandlerImpl messageHandler = new MessageHandlerImpl(hwHandler);
                    bluetoothConnector = new BluetoothDeviceConnector(messageHandler, address);
                    bluetoothConnector.connect();
                }
                break;
            case HardwareMeterFragment.HW_TXG_BLUETOOTH:
                // BlackBoxService connects to the stored box: the address chosen here, and its
                // Bluetooth type (2 LE or 3 dual), the only types the service accepts.
                BluetoothConfig config = new BluetoothConfig();
                config.addressMAC = address;
                config.type = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).getType();
                SharedCacheService.setBluetoothConfig(this, config);
                // The black-box updater is built on the UI thread with the current activity, and
                // any previous updater is disconnected first. With no activity, only the Bluetooth
                // config is stored.
                if (DriverActivity.getInstance() != null) {
                    DriverActivity.getInstance().runOnUiThread(() -> {
                        if (blackBoxUpdate != null) {
                            blackBoxUpdate.disconnect();
                        }
                        blackBoxUpdate = new BlackBoxSingleUpdate(DriverActivity.getInstance(), new OnSingleUpdateListenerImp());
                        ConnectState connectState = blackBoxUpdate.getConnectState();
                        if (SharedCacheService.getBluetoothConfig(this).isEnable()
                                && connectState != ConnectState.BLACKBOX_CONNECTING) {
                            blackBoxUpdate.reconnect();
                        }
                    });
                }
                //New blackbox
                break;
        }
    }

    /**
     * Destroys any existing Kingcom connection, then starts and resumes a new one with this
     * service as listener; any failure is swallowed.
     */
    private void startKingcom() {
        try {
            stopKingcom();
            // Start KingCom.
            kingcomDevice = new KingcomDevice(this, this);
            kingcomDevice.startConnection();
            kingcomDevice.resumeConnection();
        } catch (Throwable ex) {
        }
    }

    /**
     * Stops every meter stack this service may have started; errors while unregistering the
     * Galsaren receivers are ignored.
     */
    public void disconnectHardware() {
        stopKingcom();
        if (bluetoothConnector != null) {
            bluetoothConnector.disconnect();
        }
        if (blackBoxUpdate != null) {
            blackBoxUpdate.disconnect();
        }
        try {
            unregisterLocalReceiver(meterStatusReceiver);
            unregisterLocalReceiver(connectionStateReceiver);
            unregisterLocalReceiver(meterStateReceiver);
        } catch (Throwable ex) {
        }
    }

    private void stopKingcom() {
        // Destroy the connection of the ac Device if one is active.
        if (kingcomDevice != null) {
            kingcomDevice.destroyConnection();
        }
    }

    @Override
    public void onStatusUpdate(final String handshake, final int minor, final String info) {
    }

    @Override
    public void onRideChanged(final RideInfo rideInfo) {
        // ride info was changed.
        eventBus.post(rideInfo);
    }

    /**
     * Kingcom meter updates: status "txghw_not_c" marks the hardware off, and any other status
     * marks it on and posts the CarInfo. reportHwStatus then tells the server if the status
     * changed. Updates are ignored while a black box is connected.
     */
    @Override
    public void onCarChanged(final CarInfo carInfo, String status) {
        // When connect ex-hardware plus black box at the same time
        if (blackBoxConnected) {
            return;
        }
        if (status.equals("txghw_not_c")) {
            //A message is communicated when it is known if the taximeter is connected.
            //hardware ON is false
            DriverActivity.currentHWStatus = false;
            eventBus.post(new SocketEvent("txghw_not_c"));
        } else {
            DriverActivity.currentHWStatus = true;
            eventBus.post(carInfo);
        }
        reportHwStatus();
    }

    /**
     * Receives Pulsar connector events on the looper of the thread that creates the service.
     * MSG_CONNECTED enables the meter, an "|AK" line during a disable confirms it, and every line
     * read is posted with the last command prefix. Case 23 forwards msg.obj to the bus as it is.
     */
    private final Handler hwHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            switch (msg.what) {
                case MessageHandlerImpl.MSG_NOT_CONNECTED: // not connected
                    Log.e("mHandler", "MSG_NOT_CONNECTED");
                    break;
                case MessageHandlerImpl.MSG_CONNECTION_FAILED: // connection failed
                    eventBus.post(new HardwareStateEvent(msg.what));
                    Log.e("mHandler", "MSG_CONNECTION_FAILED");
                    break;
                case MessageHandlerImpl.MSG_CONNECTING: // connecting
                    bluetoothConnector.setName((String) msg.obj);
                    eventBus.post(new HardwareStateEvent(msg.what, (String) msg.obj));
                    Log.e("mHandler", "MSG_CONNECTING");
                    break;
                case MessageHandlerImpl.MSG_CONNECTED: // connected
                    DriverActivity.currentHWStatus = true;
                    //Change status for hw to home screen.
                    bluetoothConnector.setName((String) msg.obj);
                    eventBus.post(new HardwareStateEvent(msg.what, (String) msg.obj));
                    Log.e("mHandler", "MSG_CONNECTED");
                    enableHardwareMeter();
                    break;
                case MessageHandlerImpl.MSG_CONNECTION_LOST: // connection lost
                    DriverActivity.currentHWStatus = false;
                    eventBus.post(new HardwareConnectionErrorEvent(true));
                    Log.e("mHandler", "MSG_CONNECTION_LOST");
                    break;
                case MessageHandlerImpl.MSG_BYTES_WRITTEN: // bytes written
                    String data = new String((byte[]) msg.obj);
                    // The first three characters of the written bytes are posted with "|WR", so
                    // listeners can see which command went out.
                    String sentPrefix = data.substring(0, 3);
                    eventBus.post(new HardwareActionEvent("|WR", sentPrefix));
                    Log.e("mHandler", "MSG_BYTES_WRITTEN : " + data);
                    break;
                case MessageHandlerImpl.MSG_LINE_READ: // line read
                    String line = (String) msg.obj;
                    Log.e("mHandler", "MSG_LINE_READ :" + line);
                    if (line.equals("|AK") && hwDisableAttempts > 0) {
                        Log.e(logTag, "disableHardwareMeter rc:" + line + " - " + hwDisableAttempts);
                        hwDisableAttempts = 0;
                        sendDisableMeterResult(true);
                        //Stop hardwareDisableTimer
                        hardwareDisableTimer.cancel();
                        kickOut("inActive");
                    }
                    eventBus.post(new HardwareActionEvent(line, lastCommandPrefix));
                    break;
                case 23: // car info
                    Log.e("mHandler", "MSG_CAR_INFO");
                    eventBus.post(msg.obj);
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    /**
     * Binder returned by onBind; a client in the same process calls getService to reach this
     * instance directly.
     */
    public final class LocalService extends Binder {
        public QUPService getService() {
            return QUPService.this;
        }
    }

    /**
     * Sends DriverActivity.currentHWStatus when it differs from the last server-confirmed value or
     * none is known. The stored value changes only when the server replies with code 1, and it
     * takes the status from that reply; failures leave it unchanged, so the next call tries again.
     */
    private void reportHwStatus() {
        if (lastHwMeterStatus == null || lastHwMeterStatus != DriverActivity.currentHWStatus) {
            try {
                JSONObject dataObject = new JSONObject();
                dataObject.put("status", DriverActivity.currentHWStatus);
                callSocket(dataObject, ACTION_HM_STATUS, new QUpListener() {
                    @Override
                    public void onSocketResponse(String event, Object args) {
                        JSONObject rc = (JSONObject) args;
                        try {
                            if (rc.getInt("code") == 1) {
                                lastHwMeterStatus = rc.getBoolean("status");
                                Log.d(logTag, "hwMeterStatus update hw status success : " + lastHwMeterStatus);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestNetworkError() {

                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Report connected socket state
     */

    private void reportConnected() {
        // Writes a connected event through ReportManager with the driver's phone, user id, fleet
        // id and device id; the disconnected and job-request reports use the same fields.
        String fleetId = DeviceDB.getInstance(this).getFleetId();
        ReportManager.writeEventReport("connected",
                UserInfoDB.getInstance(this).getFullPhone(),
                UserInfoDB.getInstance(this).getUserId(),
                fleetId,
                DeviceUtils.getDeviceId(this),
                null);
    }

    /**
     * Report dis-connected socket state
     */

    private void reportDisconnected() {
        String fleetId = DeviceDB.getInstance(this).getFleetId();
        ReportManager.writeEventReport("disconnected",
                UserInfoDB.getInstance(this).getFullPhone(),
                UserInfoDB.getInstance(this).getUserId(),
                fleetId,
                DeviceUtils.getDeviceId(this),
                null);
    }

    /**
     * Report receive job (auto/prebook/pickup) to server
     */

    private void reportJobRequest(String bookId) {
        // The job-request report also carries the bookId and uses ACTION_REQUEST_JOB as its event
        // name, whichever push delivered the job.
        String fleetId = DeviceDB.getInstance(this).getFleetId();
        ReportManager.writeEventReport(QUPService.ACTION_REQUEST_JOB,
                UserInfoDB.getInstance(this).getFullPhone(),
                UserInfoDB.getInstance(this).getUserId(),
                fleetId,
                DeviceUtils.getDeviceId(this),
                bookId);
    }

    /**
     * Callbacks from BlackBoxSingleUpdate. Ping acknowledgements, trip-state events and connection
     * changes are acted on; the other callbacks do nothing.
     */
    private class OnSingleUpdateListenerImp implements OnSingleUpdateListener {
        @Override
        public String getXnCode() {
            return SharedCache.getXnCodeForBlackBox();
        }

        @Override
        public ServiceBundle getServiceBundle() {
            ServiceBundle bundle = new ServiceBundle();
            // farVehicle comes from the FAR_VEHICLE_FROM_BLACKBOX boolean resource.
            boolean farVehicle = getResources().getBoolean(R.bool.FAR_VEHICLE_FROM_BLACKBOX);
            bundle.setFarVehicle(farVehicle);
            return bundle;
        }

        /**
         * With a user on the clock and a valid booking, a stop ping becomes a STOP trip state
         * carrying end position, price, distance and the ping time as both start and end time; any
         * other such ping posts ON. Every ping also stores price and distance in
         * DriverActivity.carInfoTrip.
         */
        @Override
        public void doAckPing(long time, @NonNull ACKPing7601 messageAckPing) {
            if (messageAckPing.hasUserOnClockAndValidBook()) {
                if (messageAckPing.isStopTrip()) {
                    // Trip completed on the clock
                    EventStateTrip7605 stateTrip = new EventStateTrip7605();
                    stateTrip.setState((byte) StateClock.STOP.getState());
                    stateTrip.setEndLatLng(messageAckPing.getLatLng());
                    stateTrip.setCost(messageAckPing.getClockPrice());
                    stateTrip.setDistance(messageAckPing.getClockDistance());
                    stateTrip.setEndTime(new TimeBySix(messageAckPing.getTime()));
                    stateTrip.setStartTime(new TimeBySix(messageAckPing.getTime()));
                    stateTrip.setStateConnectedClock(messageAckPing.isConnectedClock());
                    eventBus.post(stateTrip);
                } else {
                    // Post clock is on
                    EventStateTrip7605 stateTrip = new EventStateTrip7605();
                    stateTrip.setState((byte) StateClock.ON.getState());
                    eventBus.post(stateTrip);
                }
            }
            try {
                CarInfo carInfo = new CarInfo();
                carInfo.setMoney(messageAckPing.getClockPrice());
                carInfo.setDistance(messageAckPing.getClockDistance());
                DriverActivity.carInfoTrip = carInfo;
            } catch (Throwable ex) {
            }
        }

        @Override
        public void doAckStart(long time, @NonNull ACKStart7600 messageAckStart) {
        }

        @Override
        public void doAckInfo(long time, AckInfo7602 messageAckInfo) {

        }

        @Override
        public void doAckBlackBoxTrip(long time, AckBackBoxTrip7607 messageAckBlackBoxTrip) {

        }

        @Override
        public void doBlackBoxReset(long time, @Nullable BlackBoxReset7606 messageBlackBoxReset) {

        }

        @Override
        public void doEventInfo(long time, @NonNull EventInfo7603 messageEventInfo) {

        }

        @Override
        public void doEventStateTrip(long time, @NonNull EventStateTrip7605 status) {
            eventBus.post(status);
        }

        @Override
        public void handleSentMessage(AbstractSendMessage message) {

        }

        /**
         * A connected black box stops the Kingcom meter and marks the hardware on. Disconnect and
         * turn-off clear the trip info and restart Kingcom, then fall through to default, so any
         * status other than BLACKBOX_CONNECTED marks the hardware off. The status is posted and
         * reported either way.
         */
        @Override
        public void onChangeConnectionStatus(ConnectState status) {
            boolean connected = false;
            switch (status) {
                case BLACKBOX_CONNECTED:
                    blackBoxConnected = true;
                    stopKingcom();
                    connected = true;
                    break;
                case BLACKBOX_DISCONNECT:
                case HW_TURN_OFF:
                    //After get from black box, need to get hw meter again.
                    DriverActivity.carInfoTrip = null;
                    blackBoxConnected = false;
                    startKingcom();
                default:
                    connected = false;
            }
            DriverActivity.currentHWStatus = connected;
            eventBus.post(status);
            reportHwStatus();
        }

        @Override
        public void onChangeBluetoothStatus(int status) {

        }
    }

    /**
     * Dagger module that extends ActivityModule's graph so that it can inject this service;
     * createModule supplies it in onCreate.
     */
    @dagger.Module(addsTo = ActivityModule.class, injects = QUPService.class)
    public static class QUpServiceModule {
    }
}
