/*
 * Runs the on-board and drop-off stages of a trip end to end under Robolectric, with AppHost
 * acting as the system and DispatchServer recording what the app sends. Most tests call onBoard,
 * which signs the driver in at a chosen GPS position and accepts the pickup, leaving the app on
 * the passenger-on-board screen. Each test then feeds location fixes, taps, pushes or meter
 * reports. Checks read the server's last payload per event or map path, the texts on screen, the
 * stores, and the overlays on a screen's map. setUp gives each test a reset server and a fresh
 * AppHost, so stores and session flags start empty.
 */
package com.mivitra.taxidriver.client.feature.drop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.BookDB;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.database.ReceiptDB;
import com.mivitra.taxidriver.client.feature.home.HomeFragment;
import com.mivitra.taxidriver.host.AppHost;
import com.mivitra.taxidriver.host.DispatchServer;
import com.mivitra.taximeter.Kingcom.CarInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The passenger on board: Drew Park (2025550106) picks up Taylor Reed (booking 1006) and drops
 * her off. Google's map services can't be reached here; in China (Beijing) the app then asks the
 * fleet's map server, which the stand-in serves.
 */
@RunWith(RobolectricTestRunner.class)
public class DropOffTest {
    /**
     * Both are rebuilt by setUp before every test; onBoard takes them as arguments so it can be
     * called from elsewhere.
     */
    private DispatchServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = DispatchServer.start();
        // Resetting comes before the app is built, so lastReceived only sees what this test's app
        // sends.
        server.reset();
        // The AppHost constructor ends any earlier app and nulls the stores' static instances, so
        // the device store must be written after it, not before.
        host = new AppHost();
        // The sign-in screen's server switch: dispatch and map servers.
        DeviceDB.getInstance(host.app).addTestingInfo(server.url, "taxigroup", 0, true, server.url);
    }

    @Test
    public void dropOffSendsTheDistancesAndOpensTheReceipt() throws Exception {
        // A position in China, which makes the app take addresses from the fleet's map server when
        // Google can't be reached.
        Activity main = onBoard(host, server, 39.9042, 116.4074);
        driveToWangfujingAndDropOff(main);
        JSONObject drop = (JSONObject) host.sent(server, "drop");
        assertEquals("138 Wangfujing St, Beijing, Beijing 100006", drop.getString("address"));
        assertEquals("1006", drop.getString("bookId"));
        // Both distances come from location fixes, so they are compared within a delta of 10
        // rather than exactly.
        assertEquals("the track after pick-up", 794, drop.getDouble("distanceTour"), 10);
        assertEquals("pick-up to drop-off", 1215, drop.getDouble("distanceGG"), 10);
        // The provider the app named in its geocoding request shows which branch was taken for a
        // position in China.
        assertEquals("tencent", ((JSONObject) host.sent(server, "/api/mapProvider/geoCoding")).getString("provider"));
        host.waitFor("receipt", () -> host.visibleTexts().startsWith("[Dropped Off]"));
        // The receipt store keeps the address that went out with the drop event as its
        // destination.
        assertEquals(drop.getString("address"), ReceiptDB.getInstance(main).getReceipt().getDestination());
    }

    @Test
    public void withoutGoogleOutsideChinaNothingIsSent() throws Exception {
        // A position outside China: with Google unreachable there is no fallback, so the drop-off
        // stops at a connection toast.
        Activity main = onBoard(host, server, 38.8990, -77.0100);
        main.findViewById(R.id.btnDropOff).performClick();
        host.pump();
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No connection to the server.", ShadowToast.getTextOfLatestToast());
        // Neither the drop event nor a geocoding request may reach the server in this case.
        assertNull(server.lastReceived("drop"));
        assertNull(server.lastReceived("/api/mapProvider/geoCoding"));
    }

    @Test
    public void directionsThatFailForGoodEndTheDropOffAttempt() throws Exception {
        Activity main = onBoard(host, server, 38.8990, -77.0100);
        // An earlier Google look-up failed, so the address comes from the fleet's map server, and
        // the route is asked of Google, which can't be reached.
        DriverActivity.isGeocodeError = true;
        main.findViewById(R.id.btnDropOff).performClick();
        host.pump();
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No connection to the server.", ShadowToast.getTextOfLatestToast());
        assertEquals("google", ((JSONObject) host.sent(server, "/api/mapProvider/geoCoding")).getString("provider"));
        assertNull(server.lastReceived("drop"));
        // The flag must be cleared on failure, otherwise a later end-of-trip report from the meter
        // would be ignored.
        assertFalse("a meter's end of trip can start the drop-off again", DriverActivity.isProcessingReceipt);
    }

    @Test
    public void continueNotificationTappedAfterTheTripEndedOpensHome() throws Exception {
        QUpMainActivity main = (QUpMainActivity) onBoard(host, server, 39.9042, 116.4074);
        // With the app in the background, the dispatch centre keeps the trip going, then cancels it.
        host.toBackground();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        server.push("continue", null);
        host.waitFor("notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // Kept before the cancel so that its intent can be sent after the booking is gone.
        Notification continued = shadowOf(notifications).getAllNotifications().get(0);
        server.push("cancel", null);
        host.waitFor("trip ended", () -> BookDB.getInstance(main).getBooking() == null);
        continued.contentIntent.send();
        host.pump();
        // The stale notification must lead to the home fragment, not to a booking that no longer
        // exists.
        host.waitFor("home", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
    }

    @Test
    public void meterStopAsksTheFleetFareAndKeepsTheMetersFare() throws Exception {
        onBoard(host, server, 39.9042, 116.4074);
        CarInfo stop = new CarInfo();
        stop.setCarStatus(4);
        stop.setMoney(23.5);
        stop.setDistance(4200);
        // A meter report is built by hand and handed straight to the running service, as the meter
        // connection would deliver it.
        host.service().onCarChanged(stop, "txghw_c");
        // The payload is compared as a string, so the key order the app builds it in matters, and
        // it may hold only these two keys.
        assertEquals("{\"fleetId\":\"taxigroup\",\"bookId\":\"1006\"}", host.sent(server, "getFleetFareForHW").toString());
        // The receipt shows the meter's 23.5 formatted as $23.50, so the fleet fare reply does not
        // replace it.
        host.waitFor("receipt", () -> host.visibleTexts().contains("[Fare] [$23.50]"));
    }

    @Test
    public void navigationDrawsTheRouteAndTimeToThePassengerThenReRoutes() throws Exception {
        host.moveTo(39.9042, 116.4074);
        host.signIn(server, "2025550106", "secret6").findViewById(R.id.btnNavigation).performClick();
        NavigationActivity navigation = host.waitForScreen(NavigationActivity.class);
        JSONObject route = (JSONObject) host.sent(server, "/api/mapProvider/directions");
        // The first route goes from the device's position to the booking's pickup, under the
        // channel name the app sends.
        assertEquals("39.9042,116.4074 to 38.8973,-77.0063 for android_v3_taxigroupdrivermobile",
                route.getString("origin") + " to " + route.getString("destination") + " for " + route.getString("channel"));
        // The route counts as drawn once the map holds a polyline and a marker titled with whole
        // minutes.
        host.waitFor("route and time", () -> map(navigation).stream().anyMatch(o -> o instanceof Polyline)
                && map(navigation).stream().anyMatch(o -> o instanceof Marker && String.valueOf(((Marker) o).getTitle()).matches("\\d+ min")));

        // From 39.9042 these fixes lie about 0.09, 0.69 and 1.29 km north (0.0116° × about 111 km
        // per degree), so only the last is more than a kilometre away.
        drive(39.9050, 116.4074);
        drive(39.9104, 116.4074);
        drive(39.9158, 116.4074);
        // The newest directions request must start at the last fix for the re-route to count.
        host.waitFor("a new route after a kilometre", () -> "39.9158,116.4074".equals(
                ((JSONObject) host.sent(server, "/api/mapProvider/directions")).optString("origin")));
    }

    @Test
    public void trackLogOfTheReceiptShowsTheTripsPoints() throws Exception {
        Activity main = onBoard(host, server, 39.9042, 116.4074);
        driveToWangfujingAndDropOff(main);
        host.waitFor("receipt", () -> host.visibleTexts().startsWith("[Dropped Off]"));
        // This opens a popup window rather than a screen; its track-log button is reached through
        // the latest popup.
        main.findViewById(R.id.actionNoShow).performClick();
        host.pump();
        shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.btnTrackLog).performClick();
        NavigationActivity log = host.waitForScreen(NavigationActivity.class);
        assertTrue(host.visibleTexts(), host.visibleTexts().startsWith("[Track log]"));
        List<String> shown = new ArrayList<>();
        host.waitFor("the points", () -> {
            // Cleared on every poll, because waitFor calls this block again until it returns true.
            shown.clear();
            map(log).stream().filter(o -> o instanceof Marker).forEach(o -> shown.add(((Marker) o).getPosition().latitude + "," + ((Marker) o).getPosition().longitude));
            return shown.size() >= 3;
        });
        // The three positions are the fixes of driveToWangfujingAndDropOff, as Double.toString
        // prints them (39.9080 becomes 39.908).
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("39.908,116.408", "39.912,116.409", "39.9149,116.4103")));
    }

    /** Drew Park signs in where the device is and picks Taylor Reed up. */
    public static Activity onBoard(AppHost host, DispatchServer server, double latitude, double longitude) {
        // The first fix is set before sign-in, so the app has a position from the start.
        host.moveTo(latitude, longitude);
        Activity main = host.signIn(server, "2025550106", "secret6");
        host.waitFor("pickup screen", () -> host.visibleTexts().contains("[Taylor Reed"));
        main.findViewById(R.id.btnPickUp).performClick();
        host.pump();
        // Accepts the confirmation dialog that the pick-up button opens.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor("drop-off screen", () -> host.visibleTexts().contains("[Passenger On Board]"));
        // Waits for the fleet's trip timer as well, since the screen's text appears before that
        // view is shown.
        host.waitFor("trip timer the fleet shows", () -> main.findViewById(R.id.tvDurationNM).isShown());
        return main;
    }

    private void driveToWangfujingAndDropOff(Activity main) {
        // Three fixes a second apart give the trip a track to measure before the drop-off is
        // confirmed.
        drive(39.9080, 116.4080);
        drive(39.9120, 116.4090);
        drive(39.9149, 116.4103);
        main.findViewById(R.id.btnDropOff).performClick();
        host.pump();
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** A second on the road, then the next fix. */
    private void drive(double latitude, double longitude) {
        // Advances the main looper's clock so that the app's timers see time pass between fixes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.moveTo(latitude, longitude);
    }

    /** The markers and lines on the screen's Google map. */
    @SuppressWarnings("unchecked")
    private List<Object> map(NavigationActivity navigation) {
        // A one-slot array lets the lambda hand back the map.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) navigation.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // The getMapAsync callback runs on the main looper, so it must be idled before map[0] is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // The overlays are read from a private field by reflection; copying the list keeps
            // later map changes out of the result.
            Field overlays = GoogleMap.class.getDeclaredField("overlays");
            overlays.setAccessible(true);
            return new ArrayList<>((List<Object>) overlays.get(map[0]));
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test as an assertion rather than as a checked exception.
            throw new AssertionError(e);
        }
    }
}
