/*
 * Drives the app's hardware meter screen against a BlackBox device and the DispatchServer test
 * server, and records every text the screen's status view takes. Each test signs in and picks the
 * box through pickBox. pickBox hooks a TextWatcher on the status view before Connect is pressed,
 * so states holds the whole sequence that follows. The assertions compare states from the first
 * occurrence of a chosen text onward, so only the transitions after that point count. tearDown
 * always ends the link, so no sending thread outlives a test.
 */
package com.mivitra.taxidriver.client.feature.hardwaremeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.feature.drop.DropOffFragment;
import com.mivitra.taxidriver.host.AppHost;
import com.mivitra.taxidriver.host.DispatchServer;
import com.peltafen.android.device.BlackBox;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlackBoxTest {
    private static final String ADDRESS = "0C:1A:10:00:00:05";
    private DispatchServer server;
    private AppHost host;
    /** The fleet's box, with the app's default access code. */
    private BlackBox box;
    /** Each text the hardware meter screen showed for the box's state. */
    private final List<String> states = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = DispatchServer.start();
        // Reset before every test, so driver and trip state start from the seed each time.
        server.reset();
        host = new AppHost();
        // boxOfAnotherFleetCodeLeavesTheMeterOff replaces this box before it picks one.
        box = new BlackBox(ADDRESS, "TXG 29A-12345", "6666");
    }

    @After
    public void tearDown() {
        // Ends the link and its sending thread, as the app does when it leaves the meter.
        host.service().disconnectHardware();
        host.pump();
    }

    @Test
    public void hardwareMeterScreenShowsTheBoxConnectingConnectedAndLost() throws Exception {
        host.signIn(server, "2025550101", "secret1");
        connect();
        box.powerOff();
        // The clock stands still meanwhile, so the app doesn't try to reconnect yet.
        for (long end = System.currentTimeMillis() + 10000;
                !states.get(states.size() - 1).equals("Disconnect") && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("Connecting…", "Connected", "Disconnect"), states.subList(states.indexOf("Connecting…"), states.size()));
    }

    @Test
    public void tripEventsOfTheBoxReachDropOffWithTheBoxFare() throws Exception {
        // Tests reach no Google server: in China the app turns to the fleet's map server when Google's fails.
        DeviceDB.getInstance(host.app).addTestingInfo(server.url, "taxigroup", 0, true, server.url);
        host.moveTo(39.9042, 116.4074);
        // Drew Park is on the way to pick up Taylor Reed.
        host.signIn(server, "2025550106", "secret6");
        connect();
        box.driverInfo("Drew Park", "RF-1006", "TXG 29A-12345");
        box.clockOn(39.9042, 116.4074);
        host.waitFor("the passenger on board", () -> content() instanceof DropOffFragment);
        box.clockStop(39.9120, 116.4150, 4300, 18500);
        host.waitFor("the receipt", () -> !(content() instanceof DropOffFragment));
        // The fare report is the last getFleetFareForHW payload: hwDFare carries the 18500 given
        // to clockStop, and hwData carries its 4300 m distance.
        JSONObject fare = (JSONObject) server.lastReceived("getFleetFareForHW");
        assertEquals(18500, fare.getInt("hwDFare"));
        assertTrue(fare.getString("hwData"), fare.getString("hwData").contains(";Khoảng cách: 4300 m;"));
        // The same 18500 appears on the receipt screen formatted as $18,500.00.
        assertTrue(host.visibleTexts(), host.visibleTexts().contains("[Fare] [$18,500.00]"));
        // The app confirmed each event of the box.
        host.waitFor("6703, 6705, 6705", () -> box.received.stream().filter(type -> type != 6700 && type != 6701)
                .collect(Collectors.toList()).equals(List.of(6703, 6705, 6705)));
    }

    @Test
    public void boxOfAnotherFleetCodeLeavesTheMeterOff() throws Exception {
        // A box with another plate and access code, which the app's default code doesn't match.
        box = new BlackBox(ADDRESS, "TXG 30B-67890", "4321");
        host.signIn(server, "2025550101", "secret1");
        pickBox();
        host.waitFor("the box's answer", () -> states.contains("Disconnect"));
        // Connected never appears: after Connecting… the very next and last text is Disconnect.
        assertEquals(List.of("Connecting…", "Disconnect"), states.subList(states.indexOf("Connecting…"), states.size()));
    }

    @Test
    public void boxRestartDropsTheLinkAndTheAppStartsWorkAgain() throws Exception {
        host.signIn(server, "2025550101", "secret1");
        connect();
        box.reset();
        // lastIndexOf exceeds indexOf only once a second Connected has been recorded.
        host.waitFor("the box connected again", () -> states.lastIndexOf("Connected") > states.indexOf("Connected"));
        assertEquals(List.of("Connected", "Disconnect", "Connecting…", "Connected"), states.subList(states.indexOf("Connected"), states.size()));
        // One reset gives two links, and the box has received type 6700 exactly twice over them.
        assertEquals(2, box.received.stream().filter(type -> type == 6700).count());
    }

    /** Chooses the box on the hardware meter screen as a driver does, and waits until it shows Connected. */
    private void connect() {
        pickBox();
        host.waitFor("the box connected", () -> states.contains("Connected"));
    }

    /**
     * Opens the meter screen, attaches the watcher before anything is clicked, chooses TXG and
     * Connect, then clicks an entry in DeviceListActivity's paired list.
     */
    private void pickBox() {
        host.openDrawerItem(R.string.hardware_meter);
        TextView status = host.current().findViewById(R.id.tvHWStatus);
        status.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                states.add(s.toString());
            }
        });
        host.current().findViewById(R.id.rdbTXG).performClick();
        host.current().findViewById(R.id.btnHWConnect).performClick();
        host.pump();
        ListView paired = host.waitForScreen(DeviceListActivity.class).findViewById(R.id.lvPairedDevices);
        // Position 0 is clicked, so the box must be the first paired device.
        paired.performItemClick(null, 0, 0);
        host.pump();
    }

    /**
     * Tells which fragment fills content_frame; the cast requires the current screen to be a
     * FragmentActivity.
     */
    private android.support.v4.app.Fragment content() {
        return ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
