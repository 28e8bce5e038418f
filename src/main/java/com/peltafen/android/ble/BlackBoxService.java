/*
 * Runs the black-box link as a started Android service. On start it reads the saved Bluetooth
 * config and, for types 2 and 3, creates a BleConnection as the handler; otherwise it posts
 * HW_TURN_OFF statuses and stops. EventBus events from the app then go to the handler, and
 * STOP_SERVICE stops the service.
 */
package com.peltafen.android.ble;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.peltafen.android.ble.bluetooth.BleConnection;
import com.peltafen.android.ble.bluetooth.BluetoothHandler;
import com.peltafen.android.ble.constant.AlertType;
import com.peltafen.android.ble.constant.BBStatus;
import com.peltafen.android.ble.constant.BluetoothConfig;
import com.peltafen.android.ble.constant.ConnectState;
import com.peltafen.android.ble.constant.Log;
import com.peltafen.android.ble.message.sent.AbstractSendMessage;
import com.peltafen.android.ble.model.BBMessageFromApp;
import com.peltafen.android.ble.model.ValueFromApp;

import org.greenrobot.eventbus.Subscribe;

/**
 * kết nối với hộp đen trong service
 *
 */
public class BlackBoxService extends Service {

	/**
	 * Set at most once per service instance and stays null when setup fails, which is why every
	 * event handler checks it before use.
	 */
	private BluetoothHandler bluetoothHandler;

	@Override
	public void onCreate() {
		Log.e(getClass(), "Service on create......");
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e(getClass(), "Service onStartCommand......");
		AppServiceConnection.eventBusRegister(this);
		// A null intent or an existing handler skips setup, so a repeated start does not open a
		// second connection.
		if (intent != null && bluetoothHandler == null) {
			// kiểm tra thiết lập bluetooth
			final BluetoothConfig config = SharedCacheService.getBluetoothConfig(this);
			if (config != null && !TextUtils.isEmpty(config.addressMAC)) {
				Log.e("Địa chỉ MAC: " + config.addressMAC +"; Loại: " +config.type);
				if (config.type == 2 |
						config.type == 3) {
					bluetoothHandler = new BleConnection(this, intent);
					bluetoothHandler.onStartCommand(intent);
				} else {
					AppServiceConnection.sendBBStatusToApp(new BBStatus(ConnectState.HW_TURN_OFF, AlertType.UNSUPPORTED));
					stopSelf();
				}
			} else {
				// A missing config or empty MAC posts two statuses, the illegal-address alert and
				// then STOP_SERVICE, before stopping.
				AppServiceConnection.sendBBStatusToApp(new BBStatus(ConnectState.HW_TURN_OFF, AlertType.BLUETOOTH_ILLEGAL_ADDRESS));
				AppServiceConnection.sendBBStatusToApp(new BBStatus(ConnectState.HW_TURN_OFF, AlertType.STOP_SERVICE));
				stopSelf();
			}
		}
		// The system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.e("BlackBoxService onDestroy ###############################");
		if (bluetoothHandler != null) {
			bluetoothHandler.release();
		}
		AppServiceConnection.eventBusUnregister(this);
		super.onDestroy();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.e("BlackBoxService onTaskRemoved ###############################");
		// Unregisters before stopping so app events stop arriving during shutdown; the second
		// unregister in onDestroy is then skipped by its guard.
		AppServiceConnection.eventBusUnregister(this);
		stopSelf();
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * nhận các sự kiện
	 */
	@Subscribe
	public void onEvent(ValueFromApp value) {
		switch (value.valueFromAppKey) {
		// STOP_SERVICE is handled even without a handler; other keys are dropped unless setup
		// succeeded.
		case STOP_SERVICE:
			AppServiceConnection.sendBBStatusToApp(new BBStatus(ConnectState.HW_TURN_OFF, AlertType.STOP_SERVICE));
			stopSelf();
			break;
		default:
			if (bluetoothHandler != null) {
				bluetoothHandler.onValueFromApp(value);				
			}
			break;
		}
	}
	
	/**
	 * chuyển đối tượng 'AbstractSendMessage' từ 'BBMessageFromApp'
	 */
	@Subscribe
	public void onEvent(BBMessageFromApp value) {
		if (bluetoothHandler == null) {
			return;
		}
		// A null wrapped message is ignored, so the handler only receives an AbstractSendMessage.
		final AbstractSendMessage m = value.getWrapMessage();
		if (m == null) {
			return;
		}
		bluetoothHandler.onMessageSent(m);
	}
}
