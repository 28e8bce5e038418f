/*
 * Runs the driver's pickup screen for a single booking. onViewCreated picks the booking from saved
 * state, then arguments, then the local BookDB, and sets arriveLimitDelay before refreshView fills
 * the views. Buttons send socket requests (arrive, startTrip, pickup, noShow, cancel,
 * getMaskedPhoneNumber) through callSocket with this fragment as the listener. Replies come back
 * through onSocketResponse, or through bus subscribers for cancel and booking updates, and on
 * success the handlers update BookDB and post FragmentEvent codes to leave the screen. The book
 * field, the static pressArriveTime map and arriveLimitDelay are shared by all these paths.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import ca.galsaren.meter.BtMeterApplication;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.app.event.ToolBarNavigationEvent;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.service.HandleServerAction;
import com.mivitra.taxidriver.client.core.utils.DateUtils;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.core.utils.NumberUtils;
import com.mivitra.taxidriver.client.feature.drop.NavigationActivity;
import com.mivitra.taxidriver.client.feature.hardwaremeter.BluetoothDeviceConnector;
import com.mivitra.taxidriver.client.feature.pickup.MeetGreatActivity;
import com.mivitra.taxidriver.client.feature.pickup.MessagesActivity;
import com.mivitra.taxidriver.client.feature.pickup.event.CancelResultEvent;
import com.mivitra.taxidriver.client.feature.pickup.event.TripEvent;
import com.mivitra.taxidriver.library.ui.PopupWindow;
import com.mivitra.taxidriver.library.util.Log;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickUpFragment extends DriverFragment {

    public static final String BOOK = "book";
    /**
     * Static, so the arrive press time outlives this fragment instance and survives recreation. It
     * holds "time" as a millisecond string and "bookId". refreshView creates it lazily, so
     * refreshView must run before onArrivedClick writes to it.
     */
    public static HashMap<String, String> pressArriveTime;
    /**
     * A final int initialised with a literal is a constant variable, which lets
     * onRequestPermissionsResult use it as a case label.
     */
    private final int callPermissionRequestCode = 105;

    @InjectView(R.id.btnArrived) Button mButtonArrived;
    @InjectView(R.id.tvCustomerName) TextView mCustomerNameView;
    @InjectView(R.id.tvTimePickUp) TextView mTimePickUpView;
    @InjectView(R.id.tvNote) TextView mNoteView;
    @InjectView(R.id.tvMeetGreet) TextView mMeetGreetView;
    @InjectView(R.id.tvHourly) TextView mHourlyView;
    @InjectView(R.id.tvAddressFrom) TextView mAddressFromView;
    @InjectView(R.id.tvFlightInfo) TextView mFlightView;
    @InjectView(R.id.containPickUp) LinearLayout mContainPickUpView;
    @InjectView(R.id.containMsg) View mButtonMessage;
    @InjectView(R.id.tvEstimatePickUp)
    TextView tvEstimatePickUp;
    @InjectView(R.id.startTrip) Button startTrip;
    /**
     * Looked up with findById rather than injected, so it may be null when the layout lacks the
     * id. Every use checks for null first.
     */
    private View meetGreetContainer;
    private Book book;
    private PopupWindow popupWindow;
    /**
     * Keeps the number while the permission dialog is open, so the call can be retried once
     * permission is granted.
     */
    private String pendingCallNumber;

    public PickUpFragment()
    {

    }

    /**
     * ************
     * Life Cycle *
     * *************
     */

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        // Ids that are absent from the view tree give null here, not an error.
        meetGreetContainer = ButterKnife.findById(view, R.id.containMeet);

        View btnMeetGreat = ButterKnife.findById(view, R.id.btnMeetGreat);
        if (btnMeetGreat != null)
            btnMeetGreat.setOnClickListener(view1 -> {
                openMeetGreet();
            });

        Activity context = getActivity();

        // Get book data and redraw views with actual content.
        if (savedInstanceState != null)
        {
            // Priority take the saved state instead the arguments.
            book = (Book) savedInstanceState.getSerializable(BOOK);
        }
        else if (getArguments() != null)
        {
            book = (Book) getArguments().getSerializable(BOOK);
        }
        else
        {
            // Used when the fragment has neither saved state nor arguments, for example when it is
            // opened without a booking attached.
            book = BookDB.getInstance(context).getBooking();
        }

        // Go to the home page.
        // When there is no booking for this page.
        if (book == null)
        {
            // The return also skips refreshView and the arrive-limit setup, so no other view code
            // runs with a null book.
            navigateToHome();
            return;
        }

        FleetInfoDB mFleetInfo = FleetInfoDB.getInstance(context);
        // postDelayed takes milliseconds, so the fleet value is scaled by 1000; a value of 30
        // gives 30000 ms. This must be set before refreshView, which uses it for the button delay.
        this.arriveLimitDelay = mFleetInfo.getArriveValue() * 1000;
        try {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears the notification whose tag is "direct_tag" and whose id is the numeric
            // booking id. parseInt throws on a non-numeric id, and the catch logs that, so screen
            // setup still goes on.
            mNotificationManager.cancel("direct_tag", Integer.parseInt(book.getBookId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.noshow_cancel, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.actionNoShow)
        {
            // Find the view of the no-show menu item
            View noShowMenuView = findActivityViewById(R.id.actionNoShow);
            // Create a quick actions popup window and attach to that view
            popupWindow = new PopupWindow(noShowMenuView);
            // The popupWindow field keeps the window so that each quick action and onDestroyView
            // can dismiss it.
            QuickActionView quickActionView  = new QuickActionView(getActivity(), book.isStartTrip());
            quickActionView.setListener(new QuickActionView.Listener() {

                @Override
                public void onNoShow()
                {
                    // The confirm dialog is shown first and the popup is dismissed right after.
                    // The actual request goes out only when the user confirms.
                    confirmNoShow();
                    popupWindow.dismiss();
                }

                @Override
                public void onCancel()
                {
                    confirmCancel();
                    popupWindow.dismiss();
                }
            });
            popupWindow.setContentView(quickActionView);
            popupWindow.showLikePopDownMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /** **************
     ** BUS LISTENER *
     ** ************* */

    @Subscribe
    public void updateBook(TripEvent event) {
        // Only ACTION_UPDATE_BOOK is handled. It replaces the whole booking and redraws every
        // view, and other actions are ignored.
        switch (event.getAction()) {
            case TripEvent.ACTION_UPDATE_BOOK:
                book = (Book) event.getObject();
                refreshView();
                break;
        }
    }

    @Subscribe
    public void updateActionBar(ToolBarNavigationEvent event) {
        switch (event.getAction()) {
            // Posts the same FragmentEvent code as navigateToHome, so toolbar action 1 leads to
            // the home screen.
            case 1:
                postEvent(new FragmentEvent(4));
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Storing the booking here is what gives saved state priority over the arguments when the
        // view is recreated.
        outState.putSerializable(BOOK, book);
        Log.i(TAG, "onSaveInstanceState :" + book.getBookId());
        super.onSaveInstanceState(outState);
    }

    /** ****************
     ** VIEW LISTENER *
     ** ************** */

    @OnClick(R.id.btnNavigation) void onNavigationClick() {
        Activity context = getActivity();
        // A setting of 0 skips the chooser and always opens the in-app NavigationActivity.
        if (FleetInfoDB.getInstance(context).checkMultiNavigation() == 0) {
            startActivity(NavigationActivity.getIntent(context, book, false));
        }
        else {
            AlertDialog.Builder actionSheet = Messages.getBuilder(context);
            actionSheet.setTitle(getString(R.string.select_navigation));
            // The index matches the order of the navigation_option array: 0 is the in-app screen,
            // 1 the maps app and 2 Waze.
            actionSheet.setItems(R.array.navigation_option, (dialog, type) -> {
                // Get the app from its position in resource array.
                switch (type) {
                    case 0:
                        startActivity(NavigationActivity.getIntent(context, book, false));
                        dialog.cancel();
                        break;
                    case 1: {
                        try {
                            // Create a Uri from an intent string. Use the result to create an Intent.
                            Uri gmmIntentUri;
                            // A booking not in CONFIRM status gets a route from the last known
                            // location to the pickup point. A CONFIRM booking only shows the
                            // pickup point as a query.
                            if (book.getStatus() != Book.CONFIRM)
                            {
                                Location location = getLastLocation();
                                gmmIntentUri = Uri.parse("https://maps.google.com/maps?saddr=" + location.getLatitude() + "," + location.getLongitude() + "&daddr=" + book.getPickup().getLatLngString() +"&output=classic&dg=brw");
                            }
                            else
                            {
                                gmmIntentUri = Uri.parse("http://maps.google.com/maps?q=" + book.getPickup().getLatLngString());
                            }
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            // Make the Intent explicit by setting the Google Maps package
                            mapIntent.setPackage("com.google.android.apps.maps");
                            // Try to start the activity with google navigation.
                            if (mapIntent.resolveActivity(context.getPackageManager()) != null)
                            {
                                startActivity(mapIntent);
                            }
                            else
                            {
                                // Otherwise open with a browser.
                                startActivity(new Intent(Intent.ACTION_VIEW, gmmIntentUri));
                            }
                            dialog.cancel();
                        }
                        catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        break;
                    }
                    // Start waze application if installed otherwise open Google Play to install it.
                    case 2: {
                        // Waze gets the pickup point with navigation for a booking not in CONFIRM
                        // status, and the driver's own position at zoom 10 for a CONFIRM booking.
                        // A CONFIRM booking with no location opens nothing.
                        if (isPackageInstalled("com.waze", context)) {
                            Location location = getLastLocation();
                            if (book.getStatus() == Book.CONFIRM && location == null)
                                break;
                            // Navigate to waze.
                            Uri wazeUri;
                            if (book.getStatus() != Book.CONFIRM)
                                wazeUri = Uri.parse("waze://?ll=" + book.getPickup().getLatLngString() + "&navigate=yes");
                            else
                                wazeUri = Uri.parse("waze://?ll=" + location.getLatitude() + "," + location.getLongitude() + "&z=10");
                            startActivity(new Intent(Intent.ACTION_VIEW, wazeUri));
                        }
                        else {
                            // Open waze in Google Play to install this application.
                            try {
                                // Open in Google Play.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                                // Without a store app the market: scheme cannot resolve, so the
                                // catch falls back to the web page.
                                startActivity(intent);
                            } catch (android.content.ActivityNotFoundException ex) {
                                // Open in browser.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.waze"));
                                startActivity(intent);
                            }
                        }
                        break;
                    }
                }
            }).setPositiveButton(R.string.cancel, (dialog, id) -> dialog.cancel());
            actionSheet.create().show();
        }

    }

    void openMeetGreet() {
        // Passes the passenger name and the localised text of the booking status.
        startActivity(MeetGreatActivity.getIntent(getActivity(), this.book.getPsgName(), getString(this.book.getStatusString())));
    }

    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // The flag value does not matter here. Only a NameNotFoundException decides that the
            // package is missing.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @OnClick(R.id.btnCall) void onCallClick() {
        try {
            String phone = book.getPsgPhone();
            // A null or empty phone shows a toast. Otherwise a dialog titled with the number asks
            // for confirmation before callPhone runs.
            if (TextUtils.isEmpty(phone)) {
                Messages.showToast(getActivity(), R.string.none_phone, false);
            }
            else {
                Messages.showMessageTitleConfirm(getActivity(), phone, R.string.cancel, R.string.call, () -> callPhone(phone));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callPhone(String phone) {
        // ACTION_CALL dials directly and needs CALL_PHONE. Without it, the number is parked and
        // permission is requested, and onRequestPermissionsResult calls this method again.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) ==
                PackageManager.PERMISSION_GRANTED) {
            String uri_tel = "tel: " + phone;
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri_tel));
            startActivity(intent);
        } else {
            pendingCallNumber = phone;
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, callPermissionRequestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the call request code is handled. grantResults[0] is read only after checking that
        // permissions is non-empty, which is the case for a cancelled request.
        switch (requestCode) {
            case callPermissionRequestCode:  {
                // If request is cancelled, the result arrays are empty.
                if (permissions.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    callPhone(pendingCallNumber);
                }
            }
        }
    }

    void confirmNoShow() {
        // After confirmation the payload is {"bookId": id, "geo": [longitude, latitude]}, and geo
        // is left out when there is no last location. The reply comes back as "noShow" in
        // onSocketResponse.
        Messages.showMessageConfirm(getActivity(), R.string.confirm_no_show, () -> {
            try {
                JSONObject jsonObject = new JSONObject()
                        .put("bookId", book.getBookId());
                JSONArray geo = new JSONArray();

                Location location = getLastLocation();
                if (location != null) {
                    geo.put(location.getLongitude());
                    geo.put(location.getLatitude());
                    jsonObject.put("geo", geo);
                }

                sendRequest(jsonObject, "noShow");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    @OnClick(R.id.startTrip) void onStartTripClick() {
        final Activity mContext = getActivity();
        // Shows progress only after the user confirms. The reply goes to handleStartTripResponse,
        // which leaves the progress closed. If building the JSON fails, the catch closes the
        // progress straight away.
        Messages.showMessageConfirm(mContext, R.string.confirm_start_trip, () -> {
            try {
                // Prepare data for calling socket service
                JSONObject data = new JSONObject()
                        .put("bookId", book.getBookId());

                // Show progress dialog
                Messages.showProgress(mContext);

                // Posting data to socket service
                callSocket(new RequestEvent(data, "startTrip", this));
            } catch (JSONException e) {
                Messages.closeMessage();
                e.printStackTrace();
            }
        });
    }
    void confirmCancel() {
        // Nothing is sent until the user confirms. sendCancel then shows its own pending progress.
        Messages.showMessageConfirm(getActivity(), R.string.comfirm_cancel, () -> sendCancel());
    }

    @OnClick(R.id.btnArrived) protected void onArrivedClick() {
        // Disables and dims the button at once so repeated presses send no further arrive
        // requests. Only enableArriveButton or a later refreshView turns it back on.
        mButtonArrived.setClickable(false);
        mButtonArrived.setAlpha(0.3f);

        try {
            JSONObject jsonObject = new JSONObject()
                    .put("bookId", book.getBookId());
            // This array orders latitude before longitude and appends the booking id, the opposite
            // of the geo array's order. With no location it stays empty.
            JSONArray firebaseData = new JSONArray();
            JSONArray geo = new JSONArray();

            Location location = getLastLocation();
            if (location != null) {
                geo.put(location.getLongitude());
                geo.put(location.getLatitude());
                firebaseData.put(location.getLatitude());
                firebaseData.put(location.getLongitude());
                jsonObject.put("geo", geo);
                firebaseData.put(book.getBookId());
            }
            sendRequest(jsonObject, "arrive");

            // Sent with a null listener, so this request is built without a callback to this
            // fragment.
            RequestEvent firebase = new RequestEvent(firebaseData, "f1", null);
            callSocket(firebase);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // calculate duration user press button arrive.
        pressArriveTime.put("time", String.valueOf(System.currentTimeMillis()));
        pressArriveTime.put("bookId", book.getBookId());

        // With the arrive limit off the button stays disabled, and refreshView keeps it that way
        // once the booking is marked arrived.
        if (FleetInfoDB.getInstance(getActivity()).isArriveLimit()) {
            mButtonArrived.postDelayed(enableArriveButton, arriveLimitDelay);
        }
    }

    @OnClick(R.id.btnMessage) protected void onMessagesClick() {
        Intent messagesIntent = new Intent(getActivity(), MessagesActivity.class);
        startActivityForResult(messagesIntent, 1001);
    }

    @OnClick(R.id.btnPickUp) protected void onPickUpClick() {
        FragmentActivity context = getActivity();

        // With both the hardware meter and force meter on, this press sends no pickup request. It
        // only tells the driver whether a meter connection (Bluetooth state or the meter
        // application) is up.
        if(FleetInfoDB.getInstance(context).getHardwareMeter()
                && UserInfoDB.getInstance(context).isForceMeter()){
            // ForceMeter
            if ((getHardwareConnectionState() != BluetoothDeviceConnector.STATE_CONNECTED)
                    && !(BtMeterApplication.getAppInstance()).isMeterConnected()) {

                Messages.showMessage(context, R.string.printer_not_connect_start_trip);
            } else {
                Messages.showMessage(context, R.string.printer_connect_start_trip);
            }
        } else {
            Messages.showMessageConfirm(
                    context,
                    R.string.confirm_pick_up,
                    () -> {
                        // Act after user responded on Yes.
                        try {
                            // The flag is raised before the request and cleared in
                            // handlePickUpResponse, or right here when building the JSON fails.
                            DriverActivity.isProcessingDropOff = true;
                            JSONObject jsonObject = new JSONObject()
                                    .put("bookId", book.getBookId());

                            Location location = getLastLocation();
                            if (location != null) {
                                JSONArray geo = new JSONArray();
                                geo.put(location.getLongitude());
                                geo.put(location.getLatitude());

                                jsonObject.put("geo", geo);
                            }

                            sendRequest(jsonObject, "pickup");
                        } catch (JSONException e) {
                            DriverActivity.isProcessingDropOff = false;
                            e.printStackTrace();
                        }
                    });
        }
    }

    /**
     * Sends pickup without confirmation or geo data, and reloads the booking from BookDB when the
     * field is null. The reply takes the same "pickup" path as the button.
     */
    public void callSocketPickUpWithMeter() {
        try {
            DriverActivity.isProcessingDropOff = true;
            final FragmentActivity mContext = getActivity();
            JSONObject jSon;
            Messages.showProgress(mContext);
            if(this.book == null)
                this.book = BookDB.getInstance(mContext).getBooking();
            jSon = new JSONObject().put("bookId", this.book.getBookId());
            this.callSocket(new RequestEvent(jSon, "pickup", this));
        } catch (JSONException e) {
            DriverActivity.isProcessingDropOff = false;
            e.printStackTrace();
        }
    }

    /**
     * Every action sent this way shows progress first, so each matching case in onSocketResponse
     * closes it.
     */
    private void sendRequest(Object message, String action) {
        Messages.showProgress(getActivity());
        callSocket(new RequestEvent(message, action, this));
    }

    @Override
    public void onSocketResponse(String action, Object response)
    {
        // The case strings must match the action names given to RequestEvent. Unknown actions are
        // ignored, and getMaskedPhoneNumber does not close progress because requestMaskedPhone
        // never opens any.
        switch (action) {
            case "noShow":
                Messages.closeMessage();
                handleNoShowResponse(response);
                break;
            case "pickup":
                Messages.closeMessage();
                handlePickUpResponse(response);
                break;
            case "arrive":
                Messages.closeMessage();
                // The reply content is not read: the booking is marked arrived both in memory and
                // in BookDB, and the new status title is set through runOnActivityThread.
                book.setIsArrived(true);
                BookDB.getInstance(getActivity()).updateStatus(book.getBookId(), true);

                runOnActivityThread(() -> {
                    // State is updated and will show on title.
                    setTitleText(WordUtils.capitalize(getString(book.getStatusString())));
                });
                break;
            case "startTrip":
                Messages.closeMessage();
                handleStartTripResponse(response);
                break;
            case "getMaskedPhoneNumber":
                handleMaskedPhoneResponse(response);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing the popup here keeps it from outliving the view it was anchored to.
        if (popupWindow != null) popupWindow.dismiss();
    }

    /**
     * ****************
     * Private Methods *
     * *****************
     */

    // Re-enables the arrive button once the arrive limit delay has passed.
    private Runnable enableArriveButton = new Runnable() {
        @Override
        public void run() {
            mButtonArrived.setAlpha(1f);
            mButtonArrived.setClickable(true);
        }
    };
    /**
     * In milliseconds. It stays 0 until onViewCreated sets it from the fleet settings.
     */
    private int arriveLimitDelay = 0;

    private void handleMaskedPhoneResponse(Object data) {
        try {
            JSONArray array =(JSONArray) data;
            // The reply is a JSONArray. When its first element is non-empty, a CONFIRM booking
            // takes the fleet phone and any other status takes the returned number.
            if(array.length() > 0 && !TextUtils.isEmpty(array.getString(0))) {
                if (book.getStatus() == Book.CONFIRM) {
                    book.setPsgPhone(FleetInfoDB.getInstance(getActivity()).getPhone());
                } else {
                    book.setPsgPhone(array.getString(0));
                }
            }
            else {
                // For an empty reply on a BOOKED or CONFIRM booking, the name line is redrawn as
                // "name/ phone", for example "Name/ 12345".
                runOnActivityThread(() -> {
                    if (book.getStatus() == Book.BOOKED
                            || book.getStatus() == Book.CONFIRM){
                        mCustomerNameView.setText(String.format("%s/ %s", book.getPsgName(), book.getPsgPhone()));
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleStartTripResponse(Object response){
        final JSONObject data = (JSONObject) response;
        int code = 0;
        try {
            // A missing or non-integer code leaves 0, which falls to the default error message.
            code = data.getInt("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        switch (code){
            // Code 1 moves the booking to BOOKED with the trip started, leaves the queue, removes
            // the reminder and asks for the masked phone. It then swaps Start trip for the pickup
            // controls. Codes 2 and 3 explain why the trip was refused.
            case 1:
                book.setStatus(Book.BOOKED);
                book.setIsStartTrip(true);
                final Activity context = getActivity();
                BookDB.getInstance(context).updateStatusAndStartTrip(book.getBookId(), Book.BOOKED);

                OperationDB operationDB = OperationDB.getInstance(context);
                operationDB.setJoinQueue(false);

                HandleServerAction.deleteRemind(context, book.getBookId());
                requestMaskedPhone();
                runOnActivityThread(() -> {
                    if(meetGreetContainer != null) {
                        meetGreetContainer.setVisibility(View.VISIBLE);
                    }
                    // State is updated and will show on title.
                    setTitleText(WordUtils.capitalize(getString(book.getStatusString())));
                    mContainPickUpView.setVisibility(View.VISIBLE);
                    mButtonMessage.setVisibility(View.VISIBLE);
                    startTrip.setVisibility(View.GONE);
                });
                break;
            case 2:
                Messages.showMessage(getActivity(), R.string.has_other_job);
                break;
            case 3:
                Messages.showMessage(getActivity(), R.string.driver_is_book_off);
                break;
            default:
                Messages.showMessage(getActivity(), R.string.error_cancel_job);
                break;
        }
    }

    @Subscribe
    public void onCancelResponse(CancelResultEvent event) {
        // The event carries a boxed Integer, which is unboxed here. CANCEL_SUCCESS leaves the
        // screen only when the trip has not started.
        int code = (Integer) event.getObject();
        switch (code)
        {
            case CancelResultEvent.CANCEL_SUCCESS:
                if (!book.isStartTrip()) {
                    Messages.closeMessage();
                    navigateToHome();
                }
                break;

            case CancelResultEvent.CANCELED: {
                final Activity ctx = getActivity();
                Messages.showMessage(ctx, R.string.inform_job_cancel_as_customer, () -> {
                    navigateToHome();
                });
                break;
            }
            // Offers to call the fleet phone from local settings or to continue. The continue
            // branch does nothing, so the ride stays on this screen.
            case CancelResultEvent.CANCEL_OVERTIME: {
                final Activity context = getActivity();
                Messages.showMessageConfirm(context,
                        R.string.inform_job_overtime_cancel,
                        R.string.call,
                        R.string.continue_ride,
                        () -> {
                            // Call.
                            try {
                                // Load phone number from local.
                                FleetInfoDB fleetInfo = FleetInfoDB.getInstance(context);
                                String phone = fleetInfo.getPhone();
                                callPhone(phone);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        },
                        () -> {
                            // Continue the ride.
                        });
                break;
            }
            default:
                Messages.showMessage(getActivity(), R.string.error_cancel_job);
                break;
        }
    }

    private void navigateToList()
    {
        // FragmentEvent code 1 leads to the booking list and code 4 to home; handlePickUpResponse
        // posts code 1 too.
        postEvent(new FragmentEvent(1));
    }
    private void navigateToHome()
    {
        postEvent(new FragmentEvent(4));
    }
    private void refreshView()
    {
        // Created lazily here, which is why refreshView has to run before onArrivedClick stores a
        // press.
        if(this.pressArriveTime == null) {
            this.pressArriveTime = new HashMap<>();
        }

        // Works out how long ago the arrive button was pressed. With no stored press time, sincePress
        // equals arriveLimitDelay and the delay check below never fires. For example, a delay of
        // 30000 ms with a press 10000 ms ago gives sincePress 10000; 29000 > 10000, so the button is
        // disabled and re-enabled after 20000 ms.
        long sincePress = this.arriveLimitDelay;
        if(!TextUtils.isEmpty(this.pressArriveTime.get("time"))){
            sincePress = (System.currentTimeMillis() - Long.valueOf(this.pressArriveTime.get("time")));
        }
        Log.e(TAG, "pp :" + sincePress);

        Activity mContext = getActivity();
        // With the limit off and the booking already arrived, the button stays disabled. Otherwise
        // it is locked only when more than one second of the delay remains, so 1 second or less
        // leaves it untouched.
        if(!FleetInfoDB.getInstance(mContext).isArriveLimit()
                && book.isArrived()) {
            mButtonArrived.setClickable(false);
            mButtonArrived.setAlpha(0.3f);
        }
        else if((this.arriveLimitDelay - 1000) > sincePress) {
            // Check delay.
            mButtonArrived.setClickable(false);
            mButtonArrived.setAlpha(0.3f);
            mButtonArrived.postDelayed(enableArriveButton, this.arriveLimitDelay - sincePress);
        }

        setTitleText(WordUtils.capitalize(getString(book.getStatusString())));

        // Rank 1 adds a star to the right of the name. Any other rank clears the compound
        // drawables, which resets a reused view.
        if (book.getRank() == 1)
        {
            mCustomerNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_star, 0);
        }
        else
        {
            mCustomerNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        mCustomerNameView.setText(book.getPsgName());

        //Pickup Time + Vehicle Type
        String typeCar = book.getVehicleType();
        final String titleText;

        boolean isHideDes;
        // Check as/dir , do not show des if fleet setting
        if (!TextUtils.isEmpty(book.getPickUpTime()))
        {
            // A booking with a pickup time uses the RV hide-destination setting and shows "type -
            // formatted time". One without a pickup time uses the OD setting and shows "type -
            // Now".
            isHideDes = OperationDB.getInstance(mContext).isHideDesRV(book.getVehicleType());

            // "Pickup Time" + " - " + "VEHICLE_TYPE"
            titleText = typeCar + " - " + DateUtils.formatDate(book.getPickUpTime(), book.getPickup().getTimezone(), mContext);
        }
        else
        {
            isHideDes = OperationDB.getInstance(mContext).isHideDesOD(book.getVehicleType());

            // "Pickup Time Title" + " - " + "VEHICLE_TYPE"
            titleText = typeCar + " - " + getString(R.string.now);
        }

        // Address from.
        mAddressFromView.setText(book.getPickup().getAddress());

        // Check hide destination in setting
        if (!isHideDes)
            if (book.getDestination() != null && !TextUtils.isEmpty(book.getDestination().getAddress()))
            {
                // With a destination, the address view shows the pickup address, blank lines, the
                // "To" label and the destination. Without one it shows the pickup address alone.
                String des = String.format("%s \n\n %s", getString(R.string.to), book.getDestination().getAddress());
                mAddressFromView.setText(String.format("%s \n\n %s ", book.getPickup().getAddress(), des));
            }

        // Check show estimate in setting
        boolean isEstimate = OperationDB.getInstance(mContext).isEa(book.getVehicleType());
        // The estimate shows only when the setting is on and the fare is above 0. The text is
        // still set either way, so it is ready if the view becomes visible.
        tvEstimatePickUp.setVisibility((isEstimate && book.getFare() > 0) ? View.VISIBLE : View.GONE);

        String isoCode = FleetInfoDB.getInstance(mContext).getCurrencyISO();
        String title = String.format(Locale.getDefault(), "%s %s"
                , getString(R.string.estimate)
                , NumberUtils.roundNumber(isoCode ,book.getFare()));
        tvEstimatePickUp.setText(title);

        mTimePickUpView.setText(titleText);

        String note = getString(R.string.notes) + ": ";
        if (!TextUtils.isEmpty(book.getNote()))
        {
            note += book.getNote();
        }
        mNoteView.setText(note);

        // Type 1 keeps the text the view already has, type 0 shows the on-curb text, and any other
        // type hides the view.
        if (book.getType() == 1)
        {
            mMeetGreetView.setVisibility(View.VISIBLE);
        }
        else if (book.getType() == 0)
        {
            mMeetGreetView.setVisibility(View.VISIBLE);
            mMeetGreetView.setText(R.string.on_curb);
        }
        else
        {
            mMeetGreetView.setVisibility(View.GONE);
        }

        // Hide the flight field when the book has no flight info.
        if (book.hasFlightInfo())
        {
            mFlightView.setText(book.getAirlineAndFlight());
        }
        else
        {
            mFlightView.setVisibility(View.GONE);
            // Also hides a second view that is looked up in the whole activity rather than in this
            // fragment's view.
            getActivity().findViewById(R.id.viGone).setVisibility(View.GONE);
        }

        // Hourly or ByMin
        if (!TextUtils.isEmpty(book.getPackageRateName()))
        {
            mHourlyView.setVisibility(View.VISIBLE);
            mHourlyView.setText(book.getPackageRateName());
        }
        else
        {
            mHourlyView.setVisibility(View.GONE);
        }

        // Round Trip
        if (book.getTypeMode() == 4)
        {
            mHourlyView.setVisibility(View.VISIBLE);
            mHourlyView.setText(R.string.round_trip);
        }

        // Show button based on trip start status
        if(!book.isStartTrip()){
            if(meetGreetContainer != null) {
                meetGreetContainer.setVisibility(View.GONE);
            }
            mContainPickUpView.setVisibility(View.GONE);
            mButtonMessage.setVisibility(View.GONE);
            startTrip.setVisibility(View.VISIBLE);
            bus.post(new ToolBarNavigationEvent(0));
        }
        else{
            Log.e(TAG, "status - "+book.getStatus());
            if(book.getCanceled() == 1){
                Messages.showProgress(mContext,R.string.pending);
            }
            if("mDispatcher".equals(book.getBookFrom()))
                mButtonMessage.setVisibility(View.GONE);
            mContainPickUpView.setVisibility(View.VISIBLE);
            startTrip.setVisibility(View.GONE);
        }

        // Runs on every redraw, so each booking update sends a new masked-phone request.
        requestMaskedPhone();
    }

    private void requestMaskedPhone() {
        // The payload is the fleet id, not the booking id.
        callSocket(new RequestEvent(book.getFleetId(), "getMaskedPhoneNumber", this));
    }

    private void handleNoShowResponse(Object data) {
        JSONObject response = (JSONObject) data;

        try {
            // Any code other than 1 shows an error. On success, a driver who is not on shift is
            // booked off locally and through the bus, and then the booking is deleted and the list
            // opened.
            if (response.getInt("code") != 1) {
                Messages.showMessage(getActivity(), R.string.error_cancel_job);
            } else {
                FragmentActivity context = getActivity();
                boolean onshift = response.getBoolean("onShift");
                if (!onshift){
                    // Update status driver for no shift.
                    OperationDB.getInstance(context).updateStatusDriver(Operation.BOOK_OFF);
                    bus.post(new Operation(Operation.BOOK_OFF));
                }

                // Remove the book that was no shown by user.
                String bookId = book.getBookId();
                BookDB.getInstance(context).deleteBook(bookId);

                // Navigate to the list.
                navigateToList();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handlePickUpResponse(Object data)
    {
        // The pickup reply is a plain Integer code, and code 1 means success. isProcessingDropOff
        // is cleared after either outcome.
        int code = (Integer) data;

        if (code != 1)
        {
            Messages.showMessage(getActivity(), R.string.error_cancel_job);
        }
        else
        {
            // Clean data by singleton.
            DriverActivity.carInfoTrip = null;

            FragmentActivity context = getActivity();
            // Clean tracking and message data.
            BookDB.getInstance(context).cleanTrackingAndMessage();

            // Update status for current book in bookingDB.
            BookDB.getInstance(context).updateStatus(Book.ENGAGED);

            // Redirect to the list of bookings.
            postEvent(new FragmentEvent(1));
            // Runs after the list navigation event has been posted.
            markPickUp();
        }
        DriverActivity.isProcessingDropOff = false;
    }

    private void sendCancel()
    {
        // A booking whose trip has not started sends isTimeout true. The result does not come
        // through onSocketResponse, which has no "cancel" case; it arrives as a CancelResultEvent
        // handled by onCancelResponse.
        Messages.showProgress(getActivity(), R.string.pending);
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("bookId", book.getBookId());
            if (!book.isStartTrip())
                jsonObject.put("isTimeout", true);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        RequestEvent requestEvent = new RequestEvent(jsonObject, "cancel", this);
        // Mode 1 is set on this request only. None of the other requests here set a mode.
        requestEvent.setMode(1);
        callSocket(requestEvent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.pickup_activity;
    }
}
