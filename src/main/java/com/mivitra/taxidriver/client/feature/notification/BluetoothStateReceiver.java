/*
 * Logs Bluetooth adapter state transitions under the "GCM" tag. It acts only on the adapter
 * state-changed broadcast and maps its four states to messages. It posts nothing, stores nothing
 * and changes no state.
 */
package com.mivitra.taxidriver.client.feature.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivitra.taxidriver.library.util.Log;

public class BluetoothStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("GCM", "BluetoothStateReceiver");
        String action = intent.getAction();
        // getAction() is dereferenced directly, so this expects every delivered intent to carry an
        // action.
        if(action.equals(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED))
        {
            // ERROR is the fallback when the extra is absent; it matches no case below, so only
            // the first log line appears.
            final int state = intent.getIntExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, android.bluetooth.BluetoothAdapter.ERROR);
            switch(state){
                case android.bluetooth.BluetoothAdapter.STATE_OFF:
                    Log.e("GCM", "BluetoothStateReceiver Bluetooth off");
                    break;
                case android.bluetooth.BluetoothAdapter.STATE_TURNING_OFF:
                    Log.e("GCM", "BluetoothStateReceiver Turning Bluetooth off");
                    break;
                case android.bluetooth.BluetoothAdapter.STATE_ON:
                    Log.e("GCM", "BluetoothStateReceiver Bluetooth on");
                    break;
                case android.bluetooth.BluetoothAdapter.STATE_TURNING_ON:
                    Log.e("GCM", "BluetoothStateReceiver Turning Bluetooth on");
                    break;
            }
        }
    }
}
