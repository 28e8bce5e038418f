/*
 * Plays three kinds of hardware meter end to end. The first is a serial-link meter behind
 * Robolectric's shadow Bluetooth socket. The second is played through BtMeterApplication. The
 * third gets its car and ride changes pushed through KingcomDevice. setUp enables the shadow
 * adapter, names two remote devices and bonds only the first, so connect must scan to find the
 * second. For the socket meter, meterSends feeds lines into what the app reads, and waitForCommand
 * drains what the app wrote into commands. waitForCommand also idles the main looper half a second
 * on each poll, so delayed sends come due. Server-side effects are read back through received.
 */
package com.mivitra.taxidriver.client.feature.hardwaremeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.feature.receipt.PaymentCompletedActivity;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.client.feature.splash.SplashActivity;
import com.mivitra.taxidriver.host.AppHost;
import com.mivitra.taxidriver.host.DispatchServer;
import com.mivitra.taximeter.Kingcom.CarInfo;
import com.mivitra.taximeter.Kingcom.KingcomDevice;
import com.mivitra.taximeter.Kingcom.RideInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import ca.galsaren.meter.BtMeterApplication;
import ca.galsaren.meter.enums.MeterState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The hardware meters: the Pulsar meter played on Robolectric's Bluetooth socket, the Galsaren and
 * Kingcom meters played by their stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareMeterTest {
    private static final String PULSAR = "Pulsar P1";
    private static final String GALSAREN = "Galsaren CT700";
    private DispatchServer server;
    private AppHost host;
    private BluetoothDevice pulsar;
    private BluetoothDevice galsaren;
    /** The Pulsar meter's end of the serial link, and the commands it has read. */
    private BluetoothSocket meter;
    /**
     * Cleared with every new socket, so a wait only matches what the current link carried.
     */
    private final StringBuilder commands = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        server = DispatchServer.start();
        server.reset();
        host = new AppHost();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        pulsar = adapter.getRemoteDevice("00:11:22:33:44:03");
        shadowOf(pulsar).setName(PULSAR);
        galsaren = adapter.getRemoteDevice("00:11:22:33:44:01");
        shadowOf(galsaren).setName(GALSAREN);
        // Only the first device is bonded and listed as paired; the other appears only after the
        // scan broadcast in connect.
        shadowOf(adapter).setBondedDevices(Collections.singleton(pulsar));
        // Prepares the socket that the first connection attempt will be handed.
        newPulsarSocket();
    }

    @Test
    public void pulsarChosenOnTheScreenIsEnabledAndConnectedAgainAtTheNextStart() throws Exception {
        host.signIn(server, "2025550101", "secret1");
        connect(R.id.radio_pulsar, PULSAR);
        host.waitFor("connected", () -> host.visibleTexts().contains("[Connected to " + PULSAR + "]"));
        assertTrue(host.visibleTexts(), host.visibleTexts().contains("[Meter: Connected]"));
        waitForCommand("|CE");

        // The same button disconnects once linked.
        host.current().findViewById(R.id.btnHWConnect).performClick();
        host.waitFor("disconnected", () -> host.visibleTexts().contains("[Disconnect] [TXG] [Connect]"));
        // A disconnect the driver asked for opens no dialog, unlike a lost link.
        assertNull("a disconnect the driver asked for", host.latestDialog());

        newPulsarSocket();
        // A fresh host launched from the splash screen: the app links to the stored meter on its
        // own, and |CE reaching the new socket shows it.
        host = new AppHost();
        host.launch(SplashActivity.class);
        host.waitForScreen(QUpMainActivity.class);
        waitForCommand("|CE");
    }

    @Test
    public void pulsarConnectFailureThenLostLinkOffersToTryAgain() throws Exception {
        host.signIn(server, "2025550101", "secret1");
        // The next connect on this socket throws, so the first attempt fails.
        shadowOf(meter).setConnectException(new IOException("meter off"));
        meter.close();
        connect(R.id.radio_pulsar, PULSAR);
        host.waitFor("failed", () -> host.visibleTexts().contains("[Could not connect to the meter.]"));

        newPulsarSocket();
        connect(R.id.radio_pulsar, PULSAR);
        host.waitFor("connected", () -> host.visibleTexts().contains("[Connected to " + PULSAR + "]"));
        // Closing the feeder ends the stream the app reads, which the app reports as a lost link.
        shadowOf(meter).getInputStreamFeeder().close();
        host.waitFor("lost", () -> host.visibleTexts().contains("[The connection to the meter was lost.] [Cancel] [Try again]"));
        assertTrue(host.visibleTexts(), host.visibleTexts().contains("[Meter: Disconnected]"));
        // Try again reopens the device list; backing out of it leaves no screen pending when the
        // test ends.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitForScreen(DeviceListActivity.class).onBackPressed();
        host.pump();
    }

    @Test
    public void serverDisablesPulsarMeterAndSignsTheDriverOut() throws Exception {
        // Only a fleet with hardwareMeter set takes this path.
        server.reset(seedWithHardwareMeter());
        host.signIn(server, "2025550101", "secret1");
        connect(R.id.radio_pulsar, PULSAR);
        host.waitFor("connected", () -> host.visibleTexts().contains("[Connected to " + PULSAR + "]"));
        server.push("doAnything", new JSONObject("{action:'kickOut', code:'inActive'}"));
        waitForCommand("|CD");
        // The meter's reply is fed before the test waits for the sign-in screen.
        meterSends("|AK");
        host.waitForScreen(SignInActivity.class);
        // The server recorded the disable with status true.
        assertEquals("{\"status\":true}", received("disableMeter"));
    }

    @Test
    public void pulsarPrintsThePaidReceipt() throws Exception {
        server.reset(seedWithHardwareMeter());
        host.signIn(server, "2025550105", "secret5");
        connect(R.id.radio_pulsar, PULSAR);
        // The app enables the meter three times, a second apart; a reply to it isn't the printer's.
        waitForCommand("|CE\n|CE\n|CE\n");
        payCashAndPrint();
        waitForCommand("|RP");
        meterSends("|PA");
        // The print run pauses between chunks, which waitForCommand's half-second idles let pass.
        waitForCommand("|CK");
        waitForCommand("|CL");
        String sent = commands.toString();
        // If |CP was never read, its indexOf is -1 and the order check fails. (?s) lets .* cross
        // line breaks, and B? accepts the booking number with or without its prefix.
        assertTrue(sent, sent.indexOf("|CK") < sent.indexOf("|CP") && sent.matches("(?s).*TRIP: +B?1005.*"));
    }

    @Test
    public void galsarenMeterStartsHailingAndEndsTheTripWithItsFare() throws Exception {
        useFleetMapServer();
        host.signIn(server, "2025550101", "secret1");
        connect(R.id.radio_galsaren700, GALSAREN);
        enableGalsaren();
        // A HIRED state with all values zero is enough to start a street hail.
        BtMeterApplication.getAppInstance().playMeterState(MeterState.HIRED, 0, 0, 0, 0);
        host.waitFor("hailing", () -> host.visibleTexts().contains("[Passenger On Board]"));
        assertTrue(received("cabHailing").contains("\"pickup\""));
        BtMeterApplication.getAppInstance().playMeterState(MeterState.VACANT, 2575, 0, 0, 0);
        // The VACANT state's 2575 shows as $25.75, so the meter's value is read in hundredths.
        host.waitFor("receipt", () -> host.visibleTexts().contains("[Dropped Off]") && host.visibleTexts().contains("[Fare] [$25.75]"));
    }

    @Test
    public void galsarenLostLinkOffersTheMeterScreen() throws Exception {
        host.signIn(server, "2025550101", "secret1");
        connect(R.id.radio_galsaren700, GALSAREN);
        host.waitFor("connected", () -> host.visibleTexts().contains("[Connected to Galsaren meter]"));
        // The loss happens while the driver is on another screen.
        host.openDrawerItem(R.string.menuMyJob);
        BtMeterApplication.getAppInstance().playConnectionLost();
        host.waitFor("lost", () -> host.visibleTexts().contains("[The connection to the meter was lost.]"));
        assertTrue(host.visibleTexts(), host.visibleTexts().contains("[Meter: Disconnected]"));
        // The positive button leads back to the meter screen, now showing Disconnect.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitFor("meter screen", () -> host.visibleTexts().contains("[Hardware meter] [Disconnect] [TXG] [Connect]"));
    }

    @Test
    public void galsarenPrintsThePaidReceiptIn24Columns() throws Exception {
        server.reset(seedWithHardwareMeter());
        host.signIn(server, "2025550105", "secret5");
        connect(R.id.radio_galsaren700, GALSAREN);
        host.waitFor("connected", () -> host.visibleTexts().contains("[Connected to Galsaren meter]"));
        payCashAndPrint();
        String printed = BtMeterApplication.getAppInstance().getPrintedText();
        assertTrue(printed, printed.matches("(?s).*TRIP: +B?1005.*") && printed.contains("-".repeat(24)));
        // The printout's length is a whole multiple of 24, as it is when every line fills exactly
        // 24 columns.
        assertEquals(printed, 0, printed.length() % 24);
    }

    @Test
    public void kingcomMeterPicksUpAndDropsOffWithItsFareAndReportsItsStatus() throws Exception {
        useFleetMapServer();
        host.signIn(server, "2025550106", "secret6");
        host.waitFor("pick-up", () -> host.visibleTexts().contains("[Taylor Reed]"));
        // A car change from KingcomDevice makes the app pick up the job shown.
        KingcomDevice.playCarChanged(car(0x03), "txghw_c");
        host.waitFor("picked up", () -> host.visibleTexts().contains("[Passenger On Board]"));
        // The pick-up carries only the booking id, 1006, with or without a B prefix.
        assertTrue(received("pickup"), received("pickup").matches("\\{\"bookId\":\"B?1006\"}"));
        assertEquals("{\"status\":true}", received("hwMeterStatus"));
        // The ride's 18.5 shows as $18.50, and its "KC-1" becomes hwData in the fare report.
        KingcomDevice.playRideChanged(new RideInfo(5200, 18.5, 0, 0, "KC-1"));
        host.waitFor("receipt", () -> host.visibleTexts().contains("[Dropped Off]") && host.visibleTexts().contains("[Fare] [$18.50]"));
        assertTrue(received("getFleetFareForHW"), received("getFleetFareForHW").endsWith("1006\",\"hwData\":\"KC-1\",\"hwDFare\":18.5}"));
        // No car info reports the meter as off: hwMeterStatus becomes false.
        KingcomDevice.playCarChanged(null, "txghw_not_c");
        host.waitFor("reported", () -> "{\"status\":false}".equals(received("hwMeterStatus")));
        assertTrue(host.visibleTexts(), host.visibleTexts().contains("[Meter: Disconnected]"));
    }

    @Test
    public void meterReportWhileOfflineWaitsForTheConnection() throws Exception {
        host.signIn(server, "2025550106", "secret6");
        host.waitFor("pick-up", () -> host.visibleTexts().contains("[Taylor Reed]"));
        // The server link is cut so the car change happens while offline.
        server.drop();
        host.waitFor("offline", () -> !host.service().isConnectToServer());
        KingcomDevice.playCarChanged(car(0x03), "txghw_c");
        host.waitFor("online", () -> host.service().isConnectToServer() && host.service().isAuthenticate);
        // Once the link is back, no pick-up has reached the server and the job screen is
        // unchanged. The change is played again, and only that one completes the pick-up.
        assertEquals("null", received("pickup"));
        assertTrue(host.visibleTexts(), host.visibleTexts().contains("[Taylor Reed]"));
        KingcomDevice.playCarChanged(car(0x03), "txghw_c");
        host.waitFor("picked up", () -> host.visibleTexts().contains("[Passenger On Board]"));
    }

    /** Picks the meter type on the hardware meter screen and the meter in the device list. */
    private void connect(int type, String name) {
        host.openDrawerItem(R.string.hardware_meter);
        // This build hides every type but TXG; a build that shows them is played.
        host.current().findViewById(type).performClick();
        host.current().findViewById(R.id.btnHWConnect).performClick();
        host.pump();
        DeviceListActivity list = host.waitForScreen(DeviceListActivity.class);
        ListView devices = list.findViewById(R.id.lvPairedDevices);
        // The device found by the scan is listed in lvFoundDevices, not in the paired list.
        if (name.equals(GALSAREN)) {
            // Not paired: the driver scans, and Bluetooth reports the meter it finds.
            list.findViewById(R.id.btnScanDevices).performClick();
            host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, galsaren));
            host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            host.pump();
            devices = list.findViewById(R.id.lvFoundDevices);
        }
        // Every entry whose text starts with the name is clicked, so two matching devices would
        // both be chosen.
        for (int i = 0; i < devices.getCount(); i++) {
            if (devices.getItemAtPosition(i).toString().startsWith(name)) {
                devices.performItemClick(null, i, i);
            }
        }
        host.pump();
    }

    /** The app enables the Galsaren meter half a second after the link is up; it reports from then on. */
    private void enableGalsaren() {
        host.waitFor("connected", () -> host.visibleTexts().contains("[Connected to Galsaren meter]"));
        // Advances the main looper's clock by the half second, so the delayed enable runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The paid receipt's Print button, after paying the pending receipt in cash. */
    private void payCashAndPrint() {
        host.openDrawerItem(R.string.menuMyJob);
        host.current().findViewById(R.id.btnCash).performClick();
        host.pump();
        // Confirms the cash payment, which opens PaymentCompletedActivity.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.waitForScreen(PaymentCompletedActivity.class).findViewById(R.id.btnCompletedPrint).performClick();
        host.pump();
    }

    /**
     * Google's map service can't be reached from here; in China the app falls back to the map
     * server of the sign-in screen's server setting, which the stand-in serves.
     */
    private void useFleetMapServer() {
        // The server entry is stored before the position is set, so the lookups that follow the
        // move already use it.
        DeviceDB.getInstance(host.app).addTestingInfo(server.url, "taxigroup", 0, true, server.url);
        host.moveTo(39.9042, 116.4074);
    }

    /** What the app last sent the server under the event name, "null" for nothing. */
    private String received(String event) {
        try {
            // String.valueOf turns a missing payload into the text "null".
            return String.valueOf(server.lastReceived(event));
        } catch (Exception e) {
            // Checked exceptions become AssertionError, so the waits' lambdas can call this.
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the default seed with hardwareMeter turned on for its first fleet; tests reset the
     * server with it before signing in.
     */
    private static JSONObject seedWithHardwareMeter() throws Exception {
        JSONObject seed = DispatchServer.seed();
        seed.getJSONArray("fleets").getJSONObject(0).getJSONObject("info").put("hardwareMeter", true);
        return seed;
    }

    private static CarInfo car(int status) {
        CarInfo car = new CarInfo();
        car.setCarStatus(status);
        return car;
    }

    /** Robolectric's Bluetooth hands out one socket until reset: the next link's. */
    private void newPulsarSocket() throws IOException {
        // Without this reset, Robolectric would hand the app the old, already used socket again.
        ShadowBluetoothDevice.reset();
        meter = pulsar.createRfcommSocketToServiceRecord(UUID.randomUUID());
        commands.setLength(0);
    }

    private void meterSends(String line) throws IOException {
        // A newline ends the line, and the bytes are US-ASCII.
        shadowOf(meter).getInputStreamFeeder().write((line + "\n").getBytes(StandardCharsets.US_ASCII));
        // Flushed so the app's reader sees the line now.
        shadowOf(meter).getInputStreamFeeder().flush();
    }

    /** Waits for the command among the lines the meter read; the app's printing waits seconds between chunks. */
    private void waitForCommand(String command) {
        host.waitFor(command, () -> {
            try {
                InputStream sink = shadowOf(meter).getOutputStreamSink();
                // Drains every byte available so far and appends each byte as one char; the link
                // carries ASCII.
                while (sink.available() > 0) {
                    commands.append((char) sink.read());
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Matches anywhere in everything this socket has carried. An earlier command therefore
            // still counts, and "|CE\n|CE\n|CE\n" needs three enables in a row.
            return commands.indexOf(command) >= 0;
        });
    }
}
