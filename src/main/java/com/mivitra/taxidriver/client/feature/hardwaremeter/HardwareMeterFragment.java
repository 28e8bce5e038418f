/*
 * Lets the driver pick a meter model (Pulsar, two Galsaren models or TXG) and connect to or
 * disconnect from it over Bluetooth. On view creation the model saved in `DeviceDB` picks which
 * connection state is read, which radio is checked and what status is shown. The connect button
 * either disconnects the current meter or walks through enabling Bluetooth, picking a device and
 * sending a connect request with the chosen address. Bus events then update the status text and
 * lock or unlock the model radios. `disconnectRequested` is shared by the click handler and the
 * event handlers so that a user-initiated disconnect is not reported as a failure.
 */
package com.mivitra.taxidriver.client.feature.hardwaremeter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import ca.galsaren.meter.BtMeterApplication;

import com.peltafen.android.ble.constant.ConnectState;
import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.constants.Constants;
import com.mivitra.taxidriver.client.core.database.DeviceDB;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.feature.hardwaremeter.event.HardwareConnectionErrorEvent;
import com.mivitra.taxidriver.client.feature.hardwaremeter.event.HardwareStateEvent;
import com.squareup.otto.Subscribe;

public class HardwareMeterFragment extends DriverFragment {
    public static final String ARG_IS_PULSAR = "is_pulsar";
    /**
     * These codes are saved through `DeviceDB.addHwType` and switched on in `onViewCreated`. When
     * no radio is checked, the click handler saves 0, which matches none of them.
     */
    public static final int HW_GALSAREN_700 = 1;
    public static final int HW_GALSAREN_620 = 2;
    public static final int HW_PULSAR = 3;
    public static final int HW_TXG_BLUETOOTH = 5;
    /**
     * Request codes let `onActivityResult` tell the device-list result from the Bluetooth-enable
     * result.
     */
    private static final int REQUEST_DEVICE_LIST = 1;
    private static final int REQUEST_ENABLE_BLUETOOTH = 2;

    @InjectView(R.id.tvHWStatus)
    TextView tvHWStatus;

    @InjectView(R.id.btnHWConnect)
    TextView btnHWConnect;

    @InjectView(R.id.radio_hw)
    RadioGroup grHardware;

    @InjectView(R.id.radio_pulsar)
    RadioButton rdPulsar;

    @InjectView(R.id.rdbTXG)
    RadioButton rdbTXG;

    @InjectView(R.id.radio_galsaren700)
    RadioButton rdGalsaren700;

    @InjectView(R.id.radio_galsaren620)
    RadioButton rdGalsaren620;

    /**
     * Set just before the user asks for a disconnect. It is cleared by the next disconnected event
     * or connection error, so those handlers can tell a requested disconnect from a dropped link.
     */
    private boolean disconnectRequested;
    /**
     * Stops a second system enable-Bluetooth prompt from being started while one is still open.
     */
    private boolean enableRequestPending = false;

    @Override
    protected int getLayoutId() {
        return R.layout.hardwaremeter_activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleRes(R.string.hardware_meter);
        // In this mode only the TXG radio stays visible.
        if(Constants.TAXI_GROUP){
            rdPulsar.setVisibility(View.GONE);
            rdGalsaren620.setVisibility(View.GONE);
            rdGalsaren700.setVisibility(View.GONE);
        }
        DeviceDB deviceDB = DeviceDB.getInstance(getActivity());
        // Any other saved value, including 0, leaves the layout's default radio and status in
        // place.
        switch (deviceDB.getHwType()) {
            case HW_PULSAR:
                updatePulsarStatus();
                break;
            case HW_TXG_BLUETOOTH:
                updateTxgStatus();
                break;
            case HW_GALSAREN_620:
                updateGalsarenStatus(true);
                break;
            case HW_GALSAREN_700:
                updateGalsarenStatus(false);
                break;
        }
    }

    /**
     * Always checks the TXG radio, whatever the state. State 2 shows connected, 3 shows connecting
     * and any other value shows disconnected. The button text and radio locks are not changed
     * here.
     */
    private void updateTxgStatus() {
        rdbTXG.setChecked(true);
        switch (getHardwareConnectionState()) {
            case 2:
                tvHWStatus.setText(R.string.connected);
                break;
            case 3:
                tvHWStatus.setText(R.string.connecting);
                break;
            default:
                tvHWStatus.setText(R.string.disconnect);
                break;
        }
    }

    /**
     * isCT620 only picks which Galsaren radio gets checked. Both models read the same
     * BtMeterApplication connection state.
     */
    private void updateGalsarenStatus(boolean isCT620) {
        // connection states of the Galsaren meter: 0 and 3 not connected, 1 connecting, 2 connected
        switch (BtMeterApplication.getAppInstance().getConnectionState()) {
            case 0:
            case 3:
                // In the disconnected states no radio is checked from the saved model, so the user
                // picks again.
                enableHardwareSelection();
                tvHWStatus.setText(R.string.disconnect);
                btnHWConnect.setText(R.string.connect);
                break;
            case 2:
                if(!isCT620)rdGalsaren700.setChecked(true);
                else rdGalsaren620.setChecked(true);
                // While connecting or connected, the Pulsar and Galsaren radios can't be picked.
                disableHardwareSelection();
                // The stored device name is inserted into the connected text; the connecting
                // branch below does the same.
                tvHWStatus.setText(String.format(getString(R.string.hw_connected), BtMeterApplication.getAppInstance().getStoredDeviceName()));
                btnHWConnect.setText(R.string.disconnect);
                break;
            case 1:
                if(!isCT620)rdGalsaren700.setChecked(true);
                else rdGalsaren620.setChecked(true);
                disableHardwareSelection();
                tvHWStatus.setText(String.format(getString(R.string.hw_connecting), BtMeterApplication.getAppInstance().getStoredDeviceName()));
                btnHWConnect.setText(R.string.disconnect);
                break;
        }
    }

    /**
     * The Pulsar radio is checked only while connecting or connected. Any state other than the
     * three listed leaves the screen untouched.
     */
    private void updatePulsarStatus() {
        switch (getHardwareConnectionState()) {

            case BluetoothDeviceConnector.STATE_NONE:

                enableHardwareSelection();
                tvHWStatus.setText(R.string.disconnect);
                btnHWConnect.setText(R.string.connect);
                break;
            case BluetoothDeviceConnector.STATE_CONNECTING:
                rdPulsar.setChecked(true);
                disableHardwareSelection();
                tvHWStatus.setText(String.format(getString(R.string.hw_connecting), getHardwareName()));
                btnHWConnect.setText(R.string.disconnect);
                break;
            case BluetoothDeviceConnector.STATE_CONNECTED:
                rdPulsar.setChecked(true);
                disableHardwareSelection();
                tvHWStatus.setText(String.format(getString(R.string.hw_connected), getHardwareName()));
                btnHWConnect.setText(R.string.disconnect);
                break;
        }
    }

    /**
     * The TXG radio is never locked or unlocked by this pair.
     */
    private void enableHardwareSelection() {
        rdPulsar.setClickable(true);
        rdGalsaren700.setClickable(true);
        rdGalsaren620.setClickable(true);
    }

    private void disableHardwareSelection() {
        rdPulsar.setClickable(false);
        rdGalsaren700.setClickable(false);
        rdGalsaren620.setClickable(false);
    }


    /**
     * Acts as a toggle for the checked model, and the retry prompt in
     * `onHardwareConnectionErrorEvent` also calls it. For Pulsar, a connecting state does nothing;
     * for TXG there is no disconnect path, so it always goes to device picking. For example, with
     * Galsaren 700 checked and its meter connected, `disconnectRequested` becomes true, the
     * disconnect broadcast is sent and 1 is saved as the model.
     */
    @OnClick(R.id.btnHWConnect)
    void onHWConnectClick() {
        int hwType = 0;
        switch (grHardware.getCheckedRadioButtonId()) {
            case R.id.radio_pulsar: {
                hwType=HW_PULSAR;
                switch (getHardwareConnectionState()) {
                    case BluetoothDeviceConnector.STATE_NONE:
                        ensureBluetoothEnabled();
                        break;
                    case BluetoothDeviceConnector.STATE_CONNECTED:
                        disconnectRequested = true;
                        // The event's name is "disconnect" and it carries code 14. The resulting
                        // disconnected event is shown as a plain disconnect because the flag was
                        // set first.
                        callSocket(new RequestEvent("disconnect", 14, null));
                        break;
                }
            }
            break;
            case R.id.radio_galsaren700:{
                hwType=HW_GALSAREN_700;
                if (BtMeterApplication.getAppInstance().isMeterConnected()) {
                    disconnectRequested = true;
                    // The Galsaren link is closed through a local broadcast, not by a direct
                    // call.
                    Intent intent = new Intent("galsaren.disconnect");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                } else {
                    ensureBluetoothEnabled();
                }
            }
            break;
            case R.id.radio_galsaren620:{
                hwType=HW_GALSAREN_620;
                if (BtMeterApplication.getAppInstance().isMeterConnected()) {
                    disconnectRequested = true;
                    Intent intent = new Intent("galsaren.disconnect");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                } else {
                    ensureBluetoothEnabled();
                }
            }
            break;
            case R.id.rdbTXG:{
                hwType=HW_TXG_BLUETOOTH;
                ensureBluetoothEnabled();
            }
            break;
        }
        // The model is saved whichever branch ran, even on a disconnect, so `onViewCreated` later
        // restores this selection.
        DeviceDB deviceDB = DeviceDB.getInstance(getActivity());
        deviceDB.addHwType(hwType);
    }

    /**
     * If Bluetooth is already on, this goes straight to the device list. Otherwise it starts the
     * system enable prompt, and the device list follows from `onActivityResult`.
     */
    private void ensureBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isEnabled()) {
            startDeviceList();
        } else if (!bluetoothAdapter.isEnabled() && !enableRequestPending) {
            enableRequestPending = true;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
        }
    }

    private void startDeviceList() {
        startActivityForResult(new Intent(getActivity(), DeviceListActivity.class), REQUEST_DEVICE_LIST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
            case REQUEST_DEVICE_LIST:
                // A cancelled picker leaves everything as it was. The progress shown here is
                // closed by `Messages.closeMessage` in the state and connection event handlers.
                if (resultCode == Activity.RESULT_OK) {
                    Messages.showProgress(getActivity());
                    String btAddress = data.getStringExtra(DeviceListActivity.Message.BluetoothAddress.toString());
                    // The address is persisted before the connect request is sent.
                    DeviceDB.getInstance(getActivity()).addHWAddress(btAddress);
                    RequestEvent e = new RequestEvent(btAddress, null);
                    // The request carries the chosen address and is sent with mode 13.
                    e.setMode(13);
                    callSocket(e);
                }
                break;
            case REQUEST_ENABLE_BLUETOOTH:
                // Cleared whatever the result, so the next click can prompt again.
                enableRequestPending = false;
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // On success the device list opens right away, so the user does not need to
                    // press connect a second time.
                    startDeviceList();
                    Log.i(TAG, "BT is enabled");
                }
                break;
        }
    }

    @Subscribe
    public void onHardwareState(HardwareStateEvent msg) {
        Log.i(TAG, "msg :" + msg.getAction());
        // All view changes for this event run inside `runOnActivityThread`.
        runOnActivityThread(()->{
            // actions: 11 connecting, 12 connected, 13 disconnected
            switch (msg.getAction()) {
                // The connected state closes the progress opened after device picking and turns
                // the button into a disconnect button.
                case 12:
                    disableHardwareSelection();
                    Messages.closeMessage();
                    tvHWStatus.setText(String.format(getString(R.string.hw_connected), msg.getData()));
                    btnHWConnect.setText(R.string.disconnect);
                    break;
                // While connecting, the radios are locked but the button text is left as it is.
                case 11:
                    disableHardwareSelection();
                    tvHWStatus.setText(String.format(getString(R.string.hw_connecting), msg.getData()));
                    break;
                case 13:
                    enableHardwareSelection();
                    // No pending request means the link failed, so a failure text is shown. For
                    // example, after a Pulsar disconnect click the flag is true, this event shows
                    // the plain disconnected text and resets the flag to false.
                    if (!disconnectRequested) {
                        Messages.closeMessage();
                        tvHWStatus.setText(R.string.hw_connect_failed);
                        btnHWConnect.setText(R.string.connect);
                    } else {
                        disconnectRequested = false;
                        tvHWStatus.setText(R.string.disconnect);
                        btnHWConnect.setText(R.string.connect);
                    }
                    break;
            }
        });
    }

    @Subscribe
    public void onHardwareState(ConnectState msg) {
        switch (msg) {
            case BLACKBOX_CONNECTED:
                tvHWStatus.setText(R.string.connected);
                break;
            case BLACKBOX_CONNECTING:
                tvHWStatus.setText(R.string.connecting);
                break;
            default:
                tvHWStatus.setText(R.string.disconnect);
                break;
        }
        Messages.closeMessage();
    }

    @Subscribe
    public void onHardwareConnectionErrorEvent(HardwareConnectionErrorEvent msg) {
        tvHWStatus.setText(R.string.disconnect);
        btnHWConnect.setText(R.string.connect);
        enableHardwareSelection();
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        if (!disconnectRequested) {
            // An unexpected loss offers a retry, which runs `onHWConnectClick` again with the
            // radio that is currently checked.
            Messages.showMessageConfirm(activity, R.string.hw_lost_connection, R.string.cancel, R.string.try_again, this::onHWConnectClick);
        } else {
            disconnectRequested = false;
        }
    }
}
