/*
 * Feeds Firebase messages and system broadcasts to the app under Robolectric and checks what the
 * driver sees of each. push wraps an action and its JSON data in the map a Firebase message
 * carries and hands it to a freshly created NotificationService. assign pulls a booking out of the
 * server's state and pushes it as an assigned job. Tests then read the posted notifications, the
 * screen texts and the stores. They also send a notification's content intent and wait for the
 * fragment in the main content frame. setUp gives each test a reset server and a new AppHost.
 */
package com.mivitra.taxidriver.client.feature.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverApplication;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.app.event.FragmentEvent;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.OperationDB;
import com.mivitra.taxidriver.client.core.database.UserInfoDB;
import com.mivitra.taxidriver.client.feature.inbox.InboxFragment;
import com.mivitra.taxidriver.client.feature.pickup.PickUpFragment;
import com.mivitra.taxidriver.client.feature.receipt.PaymentCompletedActivity;
import com.mivitra.taxidriver.client.feature.report.ReportFragment;
import com.mivitra.taxidriver.host.AppHost;
import com.mivitra.taxidriver.host.DispatchServer;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

/** Firebase push messages and the system's broadcasts: what the driver sees of each. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The pickup address of booking 1002 in the server's data, which the cancel and taken-job
     * messages quote.
     */
    private static final String SMITH_BLVD = "2401 Smith Blvd, Arlington";
    private DispatchServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = DispatchServer.start();
        server.reset();
        host = new AppHost();
    }

    @Test
    public void newInboxPushOpensTheMessage() throws Exception {
        QUpMainActivity main = (QUpMainActivity) host.signIn(server, "2025550101", "secret1");
        push(host, "newInboxDrv", new JSONObject().put("_id", "i9").put("subject", "Road works").put("content", "<p>Avoid Main St</p>"));
        tap(lastNotification());
        host.waitFor("inbox", () -> fragment(main) instanceof InboxFragment);
        // The inbox shows the pushed HTML content in a WebView exactly as it was sent.
        assertEquals("<p>Avoid Main St</p>", shadowOf((WebView) main.findViewById(R.id.tvContent)).getLastLoadData().data);
    }

    @Test
    public void pushWithoutASignedInDriverIsDropped() throws Exception {
        // No one has signed in here, so the app has no driver to show the message to.
        push(host, "newInboxDrv", new JSONObject().put("_id", "i9").put("subject", "Road works"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void assignedJobIsListedInMyTripsAndItsCancelLeadsToTheReport() throws Exception {
        QUpMainActivity main = (QUpMainActivity) host.signIn(server, "2025550101", "secret1");
        assign(host, server, "1002");
        tap(lastNotification());
        // Tapping the assigned-job notification lists the booking by its pickup address.
        host.waitFor("my trips", () -> host.visibleTexts().contains("[" + SMITH_BLVD + "]"));

        push(host, "cancel", new JSONObject().put("bookId", "1002").put("canceller", "CC"));
        String message = main.getString(R.string.operator_cancel_request, "1002", SMITH_BLVD);
        assertTrue(host.visibleTexts(), host.visibleTexts().contains("[" + message + "]"));
        // The same text appears in the dialog on screen and in the notification.
        assertEquals(message, text(lastNotification()));
        assertNull(BookDB.getInstance(main).getBooking("1002"));
        tap(lastNotification());
        // The cancel notification's intent leads to the report fragment.
        host.waitFor("report", () -> fragment(main) instanceof ReportFragment);
    }

    @Test
    public void incidentTakenJobAndWrongPassengerEachTellTheDriverAndLeadToMyJob() throws Exception {
        QUpMainActivity main = (QUpMainActivity) host.signIn(server, "2025550101", "secret1");
        // Each action is paired with the message the driver should read.
        String[][] pushes = {
            {"incident", main.getString(R.string.receipt_complete_without_payment)},
            {"accepted", main.getString(R.string.inform_cc_assign_other_driver, "1002", SMITH_BLVD)},
            {"wrongPax", main.getString(R.string.inform_wrong_psg)},
        };
        for (String[] action : pushes) {
            // Each action removes the booking, so it is assigned again at the start of every
            // round.
            assign(host, server, "1002");
            push(host, action[0], new JSONObject().put("bookId", "1002"));
            assertTrue(action[0] + ": " + host.visibleTexts(), host.visibleTexts().contains("[" + action[1] + "]"));
            assertEquals(action[1], text(lastNotification()));
            // All three notifications carry an event with action 1.
            assertEquals(1, event(lastNotification()).getAction());
            assertNull(BookDB.getInstance(main).getBooking("1002"));
            // Dismissing the dialog frees the app's single dialog slot, which would otherwise
            // block the next round's dialog.
            host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Test
    public void paymentCompletedByTheDispatchCentreShowsThePaidReceipt() throws Exception {
        host.signIn(server, "2025550101", "secret1");
        assign(host, server, "1002");
        // The completion push carries a ticket for the booking and has onShift set to false.
        push(host, "complete", new JSONObject().put("onShift", false)
                .put("ticket", new JSONObject().put("bookId", "1002").put("paidBy", "Cash").put("total", 18.4).put("currencyISO", "USD")));
        PaymentCompletedActivity completed = host.waitForScreen(PaymentCompletedActivity.class);
        // The paid receipt screen shows the booking id after a label ending in a colon.
        assertTrue(host.visibleTexts(), host.visibleTexts().contains(": 1002]"));
        assertNull(BookDB.getInstance(completed).getBooking("1002"));
        // Completion also removes the booking and sets the stored driver status to 2.
        assertEquals(2, OperationDB.getInstance(completed).getStatusDriver());
    }

    @Test
    public void continuedJobAsksInFrontAndNotifiesInTheBackground() throws Exception {
        QUpMainActivity main = (QUpMainActivity) host.signIn(server, "2025550101", "secret1");
        assign(host, server, "1002");
        JSONObject continued = new JSONObject().put("bookId", "1002").put("status", "booked");
        push(host, "continue", continued);
        assertTrue(host.visibleTexts().contains("[" + main.getString(R.string.inform_job_cannot_cancel) + "]"));
        // Closing the foreground dialog lets the background push be checked on its own.
        host.clickDialog(DialogInterface.BUTTON_NEGATIVE);

        host.toBackground();
        push(host, "continue", continued);
        Notification notification = lastNotification();
        assertEquals(main.getString(R.string.inform_job_cannot_cancel), text(notification));
        // The notification goes to channel_01 and needs at least two actions; the second is titled
        // continue_ride.
        assertEquals("channel_01", notification.getChannelId());
        assertEquals(main.getString(R.string.continue_ride), notification.actions[1].title.toString());
        tap(notification);
        host.waitFor("the booking", () -> fragment(main) instanceof PickUpFragment);
    }

    @Test
    public void legacyWakeUpIsHandedToTheService() throws Exception {
        host.signIn(server, "2025550101", "secret1");
        // The legacy receive broadcast carries the action and data as plain string extras instead
        // of a RemoteMessage.
        host.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(host.app.getPackageName())
                .putExtra("action", "newInboxDrv").putExtra("data", new JSONObject().put("_id", "i9").put("subject", "Road works").toString()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Every started service is drained from the queue; only NotificationService is built and
        // given the intent, as the system would do.
        while ((started = shadowOf(host.app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(NotificationService.class.getName())) {
                Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
            }
        }
        assertEquals(host.app.getString(R.string.new_inbox, host.app.getString(R.string.app_name)), text(lastNotification()));
    }

    @Test
    public void refreshedTokenIsStoredAndSentToTheServer() throws Exception {
        host.signIn(server, "2025550101", "secret1");
        // A token refresh is triggered on a service built by hand; the token it should use is read
        // back from FirebaseInstanceId.
        Robolectric.buildService(QUpFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, UserInfoDB.getInstance(host.app).getDeviceToken());
        // String.valueOf lets the check run before the event arrives, while lastReceived still
        // returns null.
        host.waitFor("updateDeviceToken", () -> String.valueOf(received("updateDeviceToken")).contains(token));
    }

    @Test
    public void mobileSignalIsShownInTheStatusBar() throws Exception {
        QUpMainActivity main = (QUpMainActivity) host.signIn(server, "2025550101", "secret1");
        TelephonyManager telephony = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // Each RSSI value is paired with the strength label the status bar should show for it.
        int[][] signals = {{-51, R.string.three_g_strong}, {-73, R.string.three_g_weak}, {-93, R.string.three_g_poor}};
        for (int[] signal : signals) {
            shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
                    CellSignalStrengthGsmBuilder.newBuilder().setRssi(signal[0]).build())).build());
            // The labels are HTML string resources, so plain strips their markup before the
            // visible text is matched.
            host.waitFor("3G " + signal[0], () -> host.visibleTexts().contains("[3G: " + plain(main, signal[1]) + "]"));
        }
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only a connected Wi-Fi network remains, and the connectivity broadcast tells the app to
        // check again.
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.waitFor("3G off", () -> host.visibleTexts().contains("[3G: " + plain(main, R.string.three_g_disconnect) + "]"));
    }

    @Test
    public void receivedSmsIsPostedOnTheBus() throws Exception {
        host.signIn(server, "2025550101", "secret1");
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        ((DriverApplication) host.app).getAppGraph().plus(service.createModule()).inject(service);
        List<String> bodies = new ArrayList<>();
        // This subscriber on the service's bus collects the bodies of the SMS events that are
        // posted.
        service.notificationManager.getBus().register(new Object() {
            @Subscribe
            public void onSms(SmsEvent event) {
                bodies.add(event.getBody());
            }
        });
        // A GSM SMS-DELIVER PDU with the text "How are you?".
        String pdu = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";
        // Each pair of hex digits becomes one byte, so the array holds half as many bytes as the
        // string has characters.
        byte[] bytes = new byte[pdu.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(pdu.substring(2 * i, 2 * i + 2), 16);
        }
        // The pdus extra is an array of byte arrays, as the platform's SMS broadcast carries it.
        host.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {bytes}));
        host.pump();
        assertEquals(Collections.singletonList("How are you?"), bodies);
    }

    @Test
    public void bluetoothStateChangeIsLogged() {
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        host.pump();
        // No sign-in is needed: the receiver logs the state change under the GCM tag.
        assertTrue(ShadowLog.getLogsForTag("GCM").stream().anyMatch(line -> line.msg.equals("BluetoothStateReceiver Bluetooth off")));
    }

    /** The dispatch centre assigns a seed booking (set for a pick-up in 2030) by a push. */
    private static void assign(AppHost host, DispatchServer server, String bookId) throws Exception {
        JSONArray bookings = server.state().getJSONObject("state").getJSONArray("bookings");
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject book = bookings.getJSONObject(i);
            // Every booking whose id matches is pushed; an id that matches nothing pushes nothing
            // and fails no check here.
            if (book.getString("bookId").equals(bookId)) {
                // The server key is dropped and the status set to booked before the booking is
                // pushed as an assigned job.
                book.remove("server");
                book.put("status", "booked").getJSONObject("request").put("pickUpTime", "2030-01-01T10:00:00.000Z");
                push(host, "assignedJob", book);
            }
        }
    }

    /** A Firebase message reaches the app: the system creates the service and hands it on. */
    private static void push(AppHost host, String action, JSONObject data) {
        Map<String, String> message = new HashMap<>();
        message.put("action", action);
        message.put("data", data.toString());
        // A new service instance is made for each message, the way the system creates one for each
        // delivery.
        Robolectric.buildService(NotificationService.class).create().get().onMessageReceived(new RemoteMessage(message));
        // The pump runs the UI work the service posted to the main looper.
        host.pump();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Notification lastNotification() {
        List<Notification> all = notifications();
        // With no notification posted, this index is -1 and the call throws, which fails the test.
        return all.get(all.size() - 1);
    }

    private static String text(Notification notification) {
        // String.valueOf returns "null" when the notification has no text.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static FragmentEvent event(Notification notification) {
        // The event is read from the intent saved inside the notification's PendingIntent.
        return (FragmentEvent) shadowOf(notification.contentIntent).getSavedIntent().getSerializableExtra("event");
    }

    private void tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        // Sending the intent only queues an activity start; the pump lets AppHost launch it.
        host.pump();
    }

    private static Fragment fragment(QUpMainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String plain(Context context, int html) {
        return android.text.Html.fromHtml(context.getString(html)).toString();
    }

    private Object received(String event) {
        try {
            // lastReceived throws a checked exception, so it is wrapped here to be usable inside a
            // waitFor lambda.
            return server.lastReceived(event);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
