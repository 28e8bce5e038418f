/*
 * Tests the driver's way to the passenger and the screens reached from it: arriving, picking up,
 * starting a reserved trip, calling, navigating, chat, no-show and cancelling. onTheWay() signs in
 * the driver whose seeded booking 1006 is already under way, at coordinates set before sign-in.
 * reservation() opens another driver's booking 1007 from My Trips. Each test taps a view and
 * answers the dialog that follows. It then checks both the JSON the server received and the screen
 * that results, with home() and myTrips() waiting for where a flow ends.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.database.FleetInfoDB;
import com.mivitra.taxidriver.host.AppHost;
import com.mivitra.taxidriver.host.DispatchServer;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The way to the passenger. Drew Park (2025550106) signs in while on the way to Taylor Reed
 * (booking 1006); Jesse Ford (2025550107) has the reservation 1007 for Morgan Blake in My Trips.
 */
@RunWith(RobolectricTestRunner.class)
public class PickUpTest {
    private DispatchServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = DispatchServer.start();
        server.reset();
        host = new AppHost();
    }

    @Test
    public void arriveWaitsTheFleetsDelayThenPickUpOpensDropOff() throws Exception {
        Activity main = onTheWay();
        View arrived = main.findViewById(R.id.btnArrived);
        arrived.performClick();
        host.waitFor("arrived", () -> host.visibleTexts().contains("[Arrived, Waiting]"));
        // arrive carries the booking and the driver's position as longitude, latitude. f1 carries
        // latitude, longitude and then the booking id.
        assertEquals("{\"bookId\":\"1006\",\"geo\":[-77.01,38.899]}", host.sent(server, "arrive").toString());
        assertEquals("[38.899,-77.01,\"1006\"]", host.sent(server, "f1").toString());
        assertFalse(arrived.isClickable());
        // Arrive stays disabled until 300 seconds of main-looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        assertTrue("the fleet's arrive range is 300 s", arrived.isClickable());

        main.findViewById(R.id.btnPickUp).performClick();
        host.pump();
        // Pick up asks for confirmation first; the positive button sends pickup and opens the
        // drop-off screen.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor("drop-off screen", () -> host.visibleTexts().contains("[Passenger On Board]"));
        assertEquals("{\"bookId\":\"1006\",\"geo\":[-77.01,38.899]}", host.sent(server, "pickup").toString());
    }

    @Test
    public void startReservedTripThenShowTheNameBoard() throws Exception {
        Activity main = reservation();
        // The pick-up controls stay hidden until the reserved trip is started.
        assertFalse(main.findViewById(R.id.containPickUp).isShown());
        main.findViewById(R.id.startTrip).performClick();
        host.pump();
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor("trip started", () -> main.findViewById(R.id.containPickUp).isShown());
        // startTrip carries only the booking id, and the Start trip button is hidden afterwards.
        assertEquals("{\"bookId\":\"1007\"}", host.sent(server, "startTrip").toString());
        assertFalse(main.findViewById(R.id.startTrip).isShown());

        main.findViewById(R.id.btnMeetGreat).performClick();
        host.waitForScreen(MeetGreatActivity.class);
        // The name board screen shows only the passenger's name and the trip status.
        assertEquals("[Morgan Blake] [On the way] ", host.visibleTexts());
    }

    @Test
    public void callGoesThroughTheFleetsMaskedNumber() throws Exception {
        Activity main = onTheWay();
        // With CALL_PHONE granted the call goes out as ACTION_CALL, and the test reads it back
        // from host.outside.
        shadowOf(host.app).grantPermissions(Manifest.permission.CALL_PHONE);
        host.sent(server, "getMaskedPhoneNumber");
        // The reply changes no view: give it the moment a round trip on this machine takes.
        long asked = System.currentTimeMillis();
        host.waitFor("the masked number", () -> System.currentTimeMillis() - asked > 500);
        main.findViewById(R.id.btnCall).performClick();
        host.pump();
        // The confirm dialog shows the masked number from the server, and the call intent dials
        // that same number.
        assertTrue(host.visibleTexts(), host.visibleTexts().contains("[+12025550199]"));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent call = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel: +12025550199", call.getData().toString());
    }

    @Test
    public void withSeveralNavigatorsTheDriverPicksGoogleMaps() throws Exception {
        Activity main = onTheWay();
        // The config push sets multipleOptions to 1, which checkMultiNavigation reports once it is
        // stored. With it, Navigation offers a list of apps to choose from.
        server.push("changeConfigDrv", new JSONObject("{carHailing: true, licensePlate: true, standInQueue: true, hardwareMeter: false,"
                + " format24Hour: false, multipleOptions: 1, googleAddress: 0, arrive: {value: 300, isLimited: true}, showEnterCard: true}"));
        host.waitFor("new fleet setting", () -> FleetInfoDB.getInstance(host.app).checkMultiNavigation() == 1);
        main.findViewById(R.id.btnNavigation).performClick();
        host.pump();
        ((AlertDialog) host.latestDialog()).getListView().performItemClick(null, 1, 1);
        host.pump();
        assertEquals("https://maps.google.com/maps?saddr=38.899,-77.01&daddr=38.8973,-77.0063&output=classic&dg=brw",
                host.outside.get(host.outside.size() - 1).getData().toString());
    }

    @Test
    public void chatWithThePassenger() throws Exception {
        onTheWay().findViewById(R.id.btnMessage).performClick();
        MessagesActivity chat = host.waitForScreen(MessagesActivity.class);
        ((EditText) chat.findViewById(R.id.edtMessage)).setText("At the gate");
        chat.findViewById(R.id.btnSendMessage).performClick();
        // A sent line shows " · Sent" once the server has acknowledged it.
        host.waitFor("server's ack", () -> host.visibleTexts().contains(" · Sent]"));
        // The chat event carries the body, the passenger's user id and a client-made id that
        // starts with chat-.
        JSONObject line = (JSONObject) host.sent(server, "chat");
        assertEquals("At the gate", line.getString("body"));
        assertEquals("p9006", line.getString("userId"));
        assertTrue(line.getString("id").startsWith("chat-"));

        // A chat push for the same booking appears as the passenger's line.
        server.push("chat", new JSONObject().put("bookId", "1006").put("body", "Blue coat"));
        host.waitFor("passenger's line", () -> host.visibleTexts().contains("[Blue coat]"));
    }

    @Test
    public void noShowOnShiftLeavesTheDriverAvailable() throws Exception {
        Activity main = onTheWay();
        noShow(main);
        // On shift, a no-show returns the driver to the home screen as Available.
        home(main, "[Available]");
        assertEquals("{\"bookId\":\"1006\",\"geo\":[-77.01,38.899]}", host.sent(server, "noShow").toString());
    }

    @Test
    public void noShowAfterTheShiftIsOverBooksOff() throws Exception {
        JSONObject seed = DispatchServer.seed();
        JSONArray drivers = seed.getJSONArray("drivers");
        // Gives driver d1006's seed shift a full of 0, the case this test treats as a finished
        // shift. After the no-show, the home status then reads Not available.
        for (int i = 0; i < drivers.length(); i++) {
            if (drivers.getJSONObject(i).getString("userId").equals("d1006")) {
                drivers.getJSONObject(i).put("shift", new JSONObject().put("full", 0));
            }
        }
        server.reset(seed);
        Activity main = onTheWay();
        noShow(main);
        home(main, "[Not available]");
    }

    @Test
    public void cancelBeforeTheTripStartedOpensMyTrips() throws Exception {
        Activity main = reservation();
        View popup = more(main);
        assertFalse("no show waits for the trip to start", popup.findViewById(R.id.btnNoShow).isShown());
        popup.findViewById(R.id.btnCancel).performClick();
        host.pump();
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        myTrips(main);
        // Cancelling before the trip starts sends isTimeout true with the booking id.
        assertEquals("{\"bookId\":\"1007\",\"isTimeout\":true}", host.sent(server, "cancel").toString());
    }

    @Test
    public void cancelledByThePassengerOpensMyTrips() throws Exception {
        Activity main = onTheWay();
        // The test pairs code 2 with a cancel made by the passenger; confirming the message opens
        // My Trips.
        server.push("cancelResult", new JSONObject().put("code", 2).put("bookId", "1006"));
        host.waitFor("message", () -> host.visibleTexts().contains("cancelled by the passenger"));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        myTrips(main);
    }

    @Test
    public void cancelTooLateOffersToCallTheFleet() throws Exception {
        onTheWay();
        shadowOf(host.app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Code 3 shows a question offering Call or Continue ride. The negative button is Call
        // here, and it dials the fleet's number.
        server.push("cancelResult", new JSONObject().put("code", 3));
        host.waitFor("question", () -> host.visibleTexts().contains("[Call] [Continue ride]"));
        host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("tel: +12025550100", host.outside.get(host.outside.size() - 1).getData().toString());
    }

    private Activity onTheWay() {
        // Moves the device before sign-in so that every later request carries these coordinates.
        // The wait matches the passenger's name only as the start of a view's text.
        host.moveTo(38.8990, -77.0100);
        Activity main = host.signIn(server, "2025550106", "secret6");
        host.waitFor("pickup screen", () -> host.visibleTexts().contains("[Taylor Reed"));
        return main;
    }

    /** Opens Jesse Ford's reservation from My Trips. */
    private Activity reservation() {
        // This driver has no trip under way, so sign-in lands on the Available home screen. The
        // drawer then opens My Trips, and its first row is the reservation.
        Activity main = host.signIn(server, "2025550107", "secret7");
        home(main, "[Available]");
        host.openDrawerItem(R.string.menu_my_trip);
        ListView trips = main.findViewById(R.id.lvMyBook);
        host.waitFor("the reservation", () -> trips.getCount() > 0);
        trips.performItemClick(null, 0, 0);
        host.waitFor("pickup screen", () -> host.visibleTexts().contains("[Morgan Blake"));
        return main;
    }

    /** Waits for the home screen with the driver's status and the fleet's banner. */
    private void home(Activity main, String status) {
        // Also waits for the banner view to exist, so the home screen has finished building.
        host.waitFor("home " + status, () -> host.visibleTexts().contains(status) && main.findViewById(R.id.imvAds) != null);
    }

    /** Waits for My Trips and its list. */
    private void myTrips(Activity main) {
        // My Trips counts as loaded when its list has rows or its empty view shows, so this wait
        // works either way.
        host.waitFor("My Trips", () -> host.visibleTexts().startsWith("[My trips]")
                && (((ListView) main.findViewById(R.id.lvMyBook)).getCount() > 0 || main.findViewById(R.id.tvEmpty).isShown()));
    }

    /** The no-show and cancel popup of the toolbar's More. */
    private View more(Activity main) {
        // The toolbar item opens a popup holding both No show and Cancel, read back as
        // Robolectric's latest popup window.
        main.findViewById(R.id.actionNoShow).performClick();
        host.pump();
        return shadowOf(host.app).getLatestPopupWindow().getContentView();
    }

    private void noShow(Activity main) {
        // No show asks for confirmation; the positive button sends noShow to the server.
        more(main).findViewById(R.id.btnNoShow).performClick();
        host.pump();
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
    }
}
