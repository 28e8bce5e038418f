/*
 * Drives the main screen against the DispatchServer test server. Each test signs in as a seeded
 * driver and acts through the views or through an event pushed by the server. It then checks both
 * the visible texts and what the server recorded. driver looks up a driver's record in
 * server.state() by userId, and received returns the last payload of an event, or null. setUp
 * resets the server before every test, so statuses and queue ids start from the seed.
 */
package com.mivitra.taxidriver.client.feature.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.feature.drop.DropOffFragment;
import com.mivitra.taxidriver.client.feature.profile.PlateNumberActivity;
import com.mivitra.taxidriver.host.AppHost;
import com.mivitra.taxidriver.host.DispatchServer;
import com.mivitra.taxidriver.library.map.QUpMap;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs (HomeFragment) and car selection, against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private DispatchServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = DispatchServer.start();
        server.reset();
        host = new AppHost();
    }

    @Test
    public void bookOffAndBackInFromTheActionBar() throws Exception {
        Activity main = host.signIn(server, "2025550101", "secret1");
        // The same menu item toggles: the first press books off and the second books back in.
        shadowOf(main).clickMenuItem(R.id.action_bookIn);
        host.waitFor("booked off", () -> host.visibleTexts().contains("[Not available]"));
        assertEquals("bookOff", driver("d1001").getString("status"));
        shadowOf(main).clickMenuItem(R.id.action_bookIn);
        host.waitFor("booked in", () -> host.visibleTexts().contains("[Available]"));
        assertEquals("bookIn", driver("d1001").getString("status"));
    }

    @Test
    public void bookInOutsideTheShiftIsRefused() throws Exception {
        Activity main = host.signIn(server, "2025550103", "secret3");
        shadowOf(main).clickMenuItem(R.id.action_bookIn);
        host.waitFor("booked off", () -> host.visibleTexts().contains("[Not available]"));
        // Outside this driver's shift, booking in is answered with the over-shift toast, and the
        // status stays Not available.
        shadowOf(main).clickMenuItem(R.id.action_bookIn);
        host.waitFor("over-shift reply", () -> main.getString(R.string.error_over_shift).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(host.visibleTexts().contains("[Not available]"));
    }

    @Test
    public void standInAQueueAndLeaveIt() throws Exception {
        Activity main = host.signIn(server, "2025550101", "secret1");
        // The position is set before the queue button is pressed, so the offered list holds the
        // nearby rank.
        host.moveTo(38.8973, -77.0063);
        main.findViewById(R.id.btnStandQueue).performClick();
        host.waitFor("queue list", () -> host.visibleTexts().contains("[Union Station rank]"));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor("joined", () -> host.visibleTexts().contains("[Position: 1]"));
        assertEquals("q1", driver("d1001").getString("queueId"));
        // received stays null until the app has polled its queue position at least once.
        host.waitFor("position polled", () -> received("getPosition") != null);

        // Pressing the button again while queued and confirming leaves the queue; the server then
        // clears queueId to an empty string.
        main.findViewById(R.id.btnStandQueue).performClick();
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor("left", () -> host.visibleTexts().contains("[Stand in queue]"));
        assertEquals("", driver("d1001").getString("queueId"));
    }

    @Test
    public void streetHailingOpensTheDropOffScreen() throws Exception {
        Activity main = host.signIn(server, "2025550101", "secret1");
        host.moveTo(38.8973, -77.0063);
        // Google's geocoder can't be reached here: the fleet's location server (the stand-in, as the
        // hidden server setting stores it) answers, as it does once Google has failed.
        DeviceDB.getInstance(main).addTestingInfo(server.url, "taxigroup", 0, true, server.url);
        // Makes the app take its fleet-server path for geocoding straight away.
        DriverActivity.isGeocodeError = true;
        main.findViewById(R.id.btnHailing).performClick();
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor("drop-off screen", () -> ((FragmentActivity) host.current()).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof DropOffFragment);
        // The hail's pickup address comes from that geocode.
        JSONObject pickup = ((JSONObject) received("cabHailing")).getJSONObject("pickup");
        assertTrue(pickup.getString("address"), pickup.getString("address").startsWith("50 Massachusetts Ave NE"));
    }

    @Test
    public void hailingWithTheMeterForcedOnlyShowsAMessage() throws Exception {
        JSONObject seed = DispatchServer.seed();
        seed.getJSONArray("fleets").getJSONObject(0).getJSONObject("info").put("hardwareMeter", true);
        // Both the fleet's hardwareMeter flag and this driver's isForceMeter are on.
        seed.getJSONArray("drivers").getJSONObject(0).put("isForceMeter", true);
        server.reset(seed);
        Activity main = host.signIn(server, "2025550101", "secret1");
        host.moveTo(38.8973, -77.0063);
        main.findViewById(R.id.btnHailing).performClick();
        host.pump();
        assertTrue(host.visibleTexts(), host.visibleTexts().contains(main.getString(R.string.printer_not_connect_start_trip)));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Dismissing the message sends no hail, so nothing reached cabHailing.
        assertNull(received("cabHailing"));
    }

    @Test
    public void bannerOverlayOpensItsLinkAndCloses() throws Exception {
        Activity main = host.signIn(server, "2025550101", "secret1");
        host.waitFor("banner shown", () -> main.findViewById(R.id.imvAds) != null && main.findViewById(R.id.imvAds).isShown());
        main.findViewById(R.id.imvAds).performClick();
        host.pump();
        // The last intent the app sent outside itself is the banner's link.
        Intent link = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.example.com/welcome", link.getDataString());
        main.findViewById(R.id.btnClose).performClick();
        host.pump();
        // Closing removes the banner from the layout, not just hides it.
        assertNull(main.findViewById(R.id.imvAds));
    }

    @Test
    public void mapCentresOnTheDriverAndThePositionGoesToTheServer() throws Exception {
        Activity main = host.signIn(server, "2025550101", "secret1");
        QUpMap map = main.findViewById(R.id.map);
        host.moveTo(38.8973, -77.0063);
        main.findViewById(R.id.btnLocation).performClick();
        host.pump();
        // Map targets are compared within 1e-6 degrees.
        assertEquals(38.8973, map.target().latitude, 1e-6);
        // The provider reports a move at most every 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.moveTo(38.8983, -77.0068);
        // The f1 payload is the position as [lat,lng]; the wait ends once it holds the second
        // position.
        host.waitFor("f1", () -> "[38.8983,-77.0068]".equals(String.valueOf(received("f1"))));
        assertEquals(38.8983, map.target().latitude, 1e-6);
    }

    @Test
    public void fleetConfigChangeRedrawsTheButtons() throws Exception {
        Activity main = host.signIn(server, "2025550101", "secret1");
        assertTrue(main.findViewById(R.id.llQueue).isShown());
        server.push("changeConfigDrv", new JSONObject("{carHailing: true, licensePlate: true, standInQueue: false, hardwareMeter: false,"
                + " format24Hour: false, multipleOptions: 0, googleAddress: 0, arrive: {value: 300, isLimited: false}, showEnterCard: true}"));
        // standInQueue false in the pushed config hides the queue button.
        host.waitFor("queue button gone", () -> !main.findViewById(R.id.llQueue).isShown());
    }

    @Test
    public void carTypeDroppedByTheFleetSendsTheDriverToCarSelection() throws Exception {
        host.signIn(server, "2025550101", "secret1");
        // A car-type settings push sends the driver to SelectCarActivity with the not-set-up
        // message and books them off.
        server.push("changeSettingVT", new JSONArray().put(new JSONObject().put("ty", "Van").put("ch", true)));
        host.waitForScreen(SelectCarActivity.class);
        assertTrue(host.visibleTexts(), host.visibleTexts().contains(host.app.getString(R.string.car_type_do_not_setup)));
        host.waitFor("book-off sent", () -> "bookOff".equals(driver("d1001").optString("status")));
    }

    @Test
    public void selectCarOpensThePlateList() throws Exception {
        Activity select = host.signIn(server, "2025550102", "secret2");
        // For this driver, sign-in ends on car selection rather than the main screen.
        assertTrue(select instanceof SelectCarActivity);
        select.findViewById(R.id.btnSelectCar).performClick();
        host.waitForScreen(PlateNumberActivity.class);
    }

    private Object received(String event) {
        try {
            return server.lastReceived(event);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The "no driver" AssertionError is an Error, so the catch below lets it through unchanged;
     * only JSON failures get wrapped.
     */
    private JSONObject driver(String userId) {
        try {
            JSONArray drivers = server.state().getJSONObject("state").getJSONArray("drivers");
            for (int i = 0; i < drivers.length(); i++) {
                if (userId.equals(drivers.getJSONObject(i).getString("userId"))) {
                    return drivers.getJSONObject(i);
                }
            }
            throw new AssertionError("no driver " + userId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
