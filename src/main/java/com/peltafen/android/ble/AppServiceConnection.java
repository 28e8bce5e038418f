/*
 * Routes every exchange between the app and the service through the default EventBus, so senders
 * and receivers hold no references to each other. Each send method posts its argument unchanged,
 * and the bus delivers it by event type to matching @Subscribe methods, such as BlackBoxService's
 * handlers for ValueFromApp and BBMessageFromApp.
 */
package com.peltafen.android.ble;

import com.peltafen.android.ble.constant.BBStatus;
import com.peltafen.android.ble.constant.IConstant;
import com.peltafen.android.ble.message.BBMessage;
import com.peltafen.android.ble.message.sent.AbstractSendMessage;
import com.peltafen.android.ble.model.BBMessageFromApp;
import com.peltafen.android.ble.model.ValueFromApp;

/**
 * kết nối giữa Main App và Service
 */
public class AppServiceConnection implements IConstant {

	/**
	 * Checks isRegistered first, so a subscriber registered on every onStartCommand is not
	 * registered twice.
	 */
	public static void eventBusRegister(Object subscriber) {
		if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(subscriber)) {
			org.greenrobot.eventbus.EventBus.getDefault().register(subscriber);
		}
	}

	/**
	 * Guarded the same way, so unregistering from both onTaskRemoved and onDestroy is harmless.
	 */
	public static void eventBusUnregister(Object subscriber) {
		if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(subscriber)) {
			org.greenrobot.eventbus.EventBus.getDefault().unregister(subscriber);
		}
	}

	// Send to App
	public static void sendBBMessageToApp(BBMessage value) {
		org.greenrobot.eventbus.EventBus.getDefault().post(value);
	}

	public static void sendAbstractSendMessageToApp(AbstractSendMessage value) {
		org.greenrobot.eventbus.EventBus.getDefault().post(value);
	}

	// Send to Black Box
	public static void sendBBMessageToBlackBox(BBMessageFromApp value) {
		org.greenrobot.eventbus.EventBus.getDefault().post(value);
	}
	
	public static void sendValueFromApp(ValueFromApp value) {
		org.greenrobot.eventbus.EventBus.getDefault().post(value);
	}
	
	public static void sendBBStatusToApp(BBStatus value) {
		org.greenrobot.eventbus.EventBus.getDefault().post(value);
	}
}
