// Stands for the Galsaren meter library's application object together with the meter it drives;
// the library and the meter's command bytes are not in this tree. It keeps the connection state
// and the stored device, takes the frames BtMessageFactory builds (Utils framing) as the meter
// would, and speaks the library's local broadcasts: "galsaren.connect" {extra
// "android.bluetooth.kingcomDevice.extra.DEVICE"} and "galsaren.disconnect" in;
// "galsaren.connectionChanged" {CONNECTION_STATE}, "galsaren.receivedMeterState" {ACTIVE_STATE,
// TOTAL_FARE, RATE, FARE, EXTRAS, money in hundredths}, "galsaren.receivedMeterStatus" and
// "galsaren.receivedPrinterStatus" {PRINTER_STATUS} out. The play* methods play the meter's side.
package ca.galsaren.meter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.nio.charset.StandardCharsets;

import ca.galsaren.meter.enums.MeterState;
import ca.galsaren.meter.enums.PrinterStatus;
import ca.galsaren.meter.util.Utils;

public class BtMeterApplication {
    private static BtMeterApplication appInstance;

    private Context context;
    /** BluetoothProfile states: 0 disconnected, 1 connecting, 2 connected. */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    private String storedMeterAddress;
    private String storedDeviceName;
    // The meter
    private boolean meterEnabled;
    private int activeState = MeterState.VACANT.getValue();
    private int totalFare, rate, fare, extras;
    private PrinterStatus printerStatus = PrinterStatus.READY;
    private final StringBuilder printedText = new StringBuilder();

    private final BroadcastReceiver linkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("galsaren.connect".equals(intent.getAction())) {
                setConnectionState(BluetoothProfile.STATE_CONNECTING);
                // The meter answers once Bluetooth is on.
                setConnectionState(BluetoothAdapter.getDefaultAdapter().isEnabled()
                        ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED);
            } else {
                setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
            }
        }
    };

    public static synchronized BtMeterApplication getAppInstance() {
        if (appInstance == null) {
            appInstance = new BtMeterApplication();
        }
        return appInstance;
    }

    /** Forgets the meter and its link, as a new process does; tests share one JVM. */
    public static synchronized void reset() {
        if (appInstance != null && appInstance.context != null) {
            LocalBroadcastManager.getInstance(appInstance.context).unregisterReceiver(appInstance.linkReceiver);
        }
        appInstance = null;
    }

    public boolean isMeterConnected() {
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public String getStoredDeviceName() {
        return storedDeviceName;
    }

    public void setStoredDeviceName(String storedDeviceName) {
        this.storedDeviceName = storedDeviceName;
    }

    public void setStoredMeterAddress(String storedMeterAddress) {
        this.storedMeterAddress = storedMeterAddress;
    }

    /**
     * The library starts the service that owns the meter link here. The stand-in's link is the
     * receiver BtMessageFactory.init registers, so there is nothing more to start.
     */
    public void startMeterService() {
    }

    /** Takes the library's context and listens for the app's connect and disconnect requests. */
    void attach(Context context) {
        this.context = context.getApplicationContext();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this.context);
        manager.unregisterReceiver(linkReceiver);
        IntentFilter filter = new IntentFilter("galsaren.connect");
        filter.addAction("galsaren.disconnect");
        manager.registerReceiver(linkReceiver, filter);
    }

    /** The meter receiving a frame: STX cmd len data BCC ETX. Nothing arrives unless connected. */
    void receive(byte[] frame) {
        if (!isMeterConnected()) {
            return;
        }
        byte[] data = Utils.copyRange(frame, 3, frame[2] & 0xFF);
        switch (frame[1]) {
            case BtMessageFactory.CMD_ENABLE:
                meterEnabled = true;
                break;
            case BtMessageFactory.CMD_DISABLE:
                meterEnabled = false;
                break;
            case BtMessageFactory.CMD_STATUS:
                send(new Intent("galsaren.receivedMeterStatus"));
                sendMeterState();
                break;
            case BtMessageFactory.CMD_PRINT:
                // A text block is '2' and the text (Utils.getTextBlock).
                if (printerStatus == PrinterStatus.READY) {
                    printedText.append(new String(data, 1, data.length - 1, StandardCharsets.US_ASCII));
                }
                sendPrinterStatus();
                break;
        }
    }

    /** Plays the meter changing state; an enabled meter reports it. Money is in hundredths. */
    public void playMeterState(MeterState state, int totalFare, int rate, int fare, int extras) {
        this.activeState = state.getValue();
        this.totalFare = totalFare;
        this.rate = rate;
        this.fare = fare;
        this.extras = extras;
        if (isMeterConnected()) {
            sendMeterState();
        }
    }

    /** Plays the meter's printer changing state. */
    public void playPrinterStatus(PrinterStatus status) {
        printerStatus = status;
        if (isMeterConnected()) {
            sendPrinterStatus();
        }
    }

    /** Plays the meter dropping the link. */
    public void playConnectionLost() {
        if (isMeterConnected()) {
            setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /** What the meter's printer has printed. */
    public String getPrintedText() {
        return printedText.toString();
    }

    private void sendMeterState() {
        if (!meterEnabled) {
            return;
        }
        Intent intent = new Intent("galsaren.receivedMeterState");
        intent.putExtra("ACTIVE_STATE", activeState);
        intent.putExtra("TOTAL_FARE", totalFare);
        intent.putExtra("RATE", rate);
        intent.putExtra("FARE", fare);
        intent.putExtra("EXTRAS", extras);
        send(intent);
    }

    private void sendPrinterStatus() {
        send(new Intent("galsaren.receivedPrinterStatus").putExtra("PRINTER_STATUS", printerStatus.getValue()));
    }

    private void setConnectionState(int state) {
        connectionState = state;
        send(new Intent("galsaren.connectionChanged").putExtra("CONNECTION_STATE", state));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
