/*
 * Screen that shows bonded devices in one list and discovered unbonded devices in another, each
 * row being a name and an address on two lines. The scan button clears the found list and starts
 * discovery; the receiver fills that list and re-enables the button when discovery finishes.
 * Tapping a row in either list stops discovery, returns the address and closes the screen.
 */
package com.mivitra.taxidriver.client.feature.hardwaremeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.mivitra.taxidriver.R;

/**
 * Lists the paired Bluetooth devices and, after a scan, the other devices found. The chosen
 * device's address comes back with RESULT_OK under Message.BluetoothAddress.toString().
 */
public class DeviceListActivity extends AppCompatActivity {
    /** Keys of the result extras. */
    public enum Message {
        BluetoothAddress
    }

    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<String> foundDevices;
    private Button btnScan;

    /**
     * Registered only for ACTION_FOUND and ACTION_DISCOVERY_FINISHED, so the else branch means
     * discovery has finished.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Paired devices are listed already.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    foundDevices.add(device.getName() + "\n" + device.getAddress());
                }
            } else {
                btnScan.setEnabled(true);
                btnScan.setText(R.string.device_list_scan);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list_activity);
        // Backing out returns no device.
        setResult(RESULT_CANCELED);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Each row is the name, then the address on its own line.
        ArrayAdapter<String> pairedDevices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        // Read once here; devices bonded while the screen is open are not added.
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            pairedDevices.add(device.getName() + "\n" + device.getAddress());
        }
        foundDevices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        // Each list shows its text view instead when its adapter is empty.
        showDevices(R.id.lvPairedDevices, R.id.tvNoPairedDevices, pairedDevices);
        showDevices(R.id.lvFoundDevices, R.id.tvNoFoundDevices, foundDevices);

        btnScan = findViewById(R.id.btnScanDevices);
        btnScan.setOnClickListener(v -> {
            // Stays disabled until the finished broadcast re-enables it, so a second scan cannot
            // start while one runs.
            btnScan.setEnabled(false);
            btnScan.setText(R.string.device_list_scanning);
            // Without clearing, a second scan would list the same devices again.
            foundDevices.clear();
            bluetoothAdapter.startDiscovery();
        });
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(discoveryReceiver, filter);
    }

    private void showDevices(int listId, int emptyId, ArrayAdapter<String> devices) {
        ListView list = findViewById(listId);
        list.setEmptyView(findViewById(emptyId));
        list.setAdapter(devices);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Stops any scan this screen started before the result goes back.
            bluetoothAdapter.cancelDiscovery();
            String row = devices.getItem(position);
            Intent result = new Intent();
            // The address is the text after the last line break, so it is read correctly even when
            // getName returned null and the row begins with "null".
            result.putExtra(Message.BluetoothAddress.toString(), row.substring(row.lastIndexOf('\n') + 1));
            setResult(RESULT_OK, result);
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver registered in onCreate must be unregistered here, or the activity leaks it.
        bluetoothAdapter.cancelDiscovery();
        unregisterReceiver(discoveryReceiver);
    }
}
