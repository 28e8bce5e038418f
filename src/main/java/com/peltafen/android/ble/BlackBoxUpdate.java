/*
 * Abstract Activity-bound version of the blackbox client. It sends app messages to BlackBoxService
 * through AppServiceConnection and turns replies and status into calls on the
 * IBlackBoxUpdateAdapter methods that subclasses implement. The constructor registers on the event
 * bus and runWithActivityDestroy unregisters. connect, runWithActivityResume and close start and
 * stop the loop monitor and the service. Retried messages wait in pendingMessage, and a posted
 * runnable on the handler covers the timeout. onEvent sends a matching reply to the message's
 * callback, and any other message through dispatchMessage. Ping acknowledgements update the
 * clock-connection flag, the cached user state and a best-known Location built from the blackbox
 * GPS fields.
 */
package com.peltafen.android.ble;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.support.annotation.WorkerThread;

import com.peltafen.android.ble.constant.AlertType;
import com.peltafen.android.ble.constant.BBStatus;
import com.peltafen.android.ble.constant.BBUtils;
import com.peltafen.android.ble.constant.ConnectState;
import com.peltafen.android.ble.constant.IConstant;
import com.peltafen.android.ble.constant.Log;
import com.peltafen.android.ble.constant.ReceivedCallbackErrorType;
import com.peltafen.android.ble.interf.IBlackBoxUpdateAdapter;
import com.peltafen.android.ble.interf.OnReceivedCallback;
import com.peltafen.android.ble.message.BBMessage;
import com.peltafen.android.ble.message.BBMessageType;
import com.peltafen.android.ble.message.recv.ACKPing7601;
import com.peltafen.android.ble.message.recv.ACKStart7600;
import com.peltafen.android.ble.message.recv.AckBackBoxTrip7607;
import com.peltafen.android.ble.message.recv.AckInfo7602;
import com.peltafen.android.ble.message.recv.AckStartStatus;
import com.peltafen.android.ble.message.recv.BlackBoxReset7606;
import com.peltafen.android.ble.message.recv.EventStateTrip7605;
import com.peltafen.android.ble.message.sent.AbstractSendMessage;
import com.peltafen.android.ble.model.BBMessageFromApp;
import com.peltafen.android.ble.model.ValueFromApp;
import com.peltafen.android.ble.model.ValueFromAppKey;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BlackBoxUpdate implements IConstant, IBlackBoxUpdateAdapter {

	public static final int PING_DELAY = 3000;

	/**
	 * True while the last ping or ACK_START reported a connected clock. It changes only through
	 * setConnectedClock, so the adapter hears only about transitions.
	 */
	public boolean isConnectedClock;

	protected Activity activity;
	/**
	 * Bound to the thread that built this object, normally the Activity's main thread. Clearing it
	 * with null removes every posted timeout runnable at once.
	 */
	Handler handler;
	protected BBStatus status = new BBStatus();

	protected BBMessageFromApp pingMessage;
	private AbstractSendMessage pendingMessage;
	/**
	 * A single CHECK_CONNECTION value carrying PING_DELAY (3000), reused on every loop tick that
	 * the view does not handle.
	 */
	private ValueFromApp checkConnectionMessage;
	private UpdateLoopHandler connectionMonitor;

	/**
	 * Copy of the latest accepted blackbox position; null until the first ping with non-zero
	 * coordinates that isBetterLocation accepts.
	 */
	protected Location bestLocation;
	/**
	 * Scratch location refilled on each ping with a position. Its time starts at construction,
	 * which getLocationLastTime returns before any fix.
	 */
	private Location pingLocation;

	private Intent serviceIntent;

	public BlackBoxUpdate(Activity activity) {
		this.activity = activity;
		status.connectState = ConnectState.BLACKBOX_DISCONNECT;

		pingLocation = new Location("BLACKBOX");
		pingLocation.setTime(System.currentTimeMillis());

		handler = new Handler();
		// Registration happens at construction rather than in connect, so events arrive as soon as
		// the object exists, until runWithActivityDestroy.
		AppServiceConnection.eventBusRegister(this);
		checkConnectionMessage = new ValueFromApp(ValueFromAppKey.CHECK_CONNECTION, PING_DELAY);
		connectionMonitor = new UpdateLoopHandler(this);
	}

	/**
	 * Same restart sequence as the single-update client. The 200 ms sleep blocks the caller,
	 * failures are only logged, and the service start still follows.
	 */
	public void connect() {
		try {
			if (connectionMonitor != null && !connectionMonitor.isRunning()) {
				connectionMonitor.stop();
				Thread.sleep(200);
				connectionMonitor.start();
			}
		} catch (Exception e) {
			Log.e(e);
		}
		startService(getXnCode());
	}

	public void close() {
		stopService();
	}
	
	/**
	 * If BlackBoxService is not running, it is started with the xn code and the adapter's
	 * ServiceBundle as extras. If it is running, RESTART_WORKING with the code is sent instead.
	 */
	public void startService(String xnCode) {
		if (!BBUtils.isMyServiceRunning(activity, BlackBoxService.class)) {
			serviceIntent = new Intent(activity.getApplicationContext(), BlackBoxService.class);
			serviceIntent.putExtra(ServiceBundle.XN_CODE, xnCode);
			serviceIntent.putExtra(ServiceBundle.BLACKBOX_SERVICE_BUNDLE_KEY, getServiceBundle().getBundle());
			activity.startService(serviceIntent);
			Log.e("startService blackbox...........................");
		} else {
			Log.e("startWorking blackbox...........................");	
			sendValueFromApp(new ValueFromApp(ValueFromAppKey.RESTART_WORKING, xnCode));
		}
	}

	/**
	 * STOP_SERVICE goes out even when serviceIntent is null. Event-bus registration is kept; only
	 * runWithActivityDestroy removes it.
	 */
	public void stopService() {
		Log.e("stopService blackbox...........................");
		sendValueFromApp(new ValueFromApp(ValueFromAppKey.STOP_SERVICE));
		if (serviceIntent == null) {
			return;
		}
		activity.stopService(serviceIntent);
	}

	public void runWithActivityDestroy() {
		AppServiceConnection.eventBusUnregister(this);
	}

	/**
	 * Reconnects on resume only when not connected, so a live link is not restarted.
	 */
	public void runWithActivityResume() {
		if (status.connectState != ConnectState.BLACKBOX_CONNECTED) {
			connect();
		}
	}

	/**
	 * Send message to blackbox
	 * 
	 * @param message
	 * @return true if send message is succes or otherwise
	 */
	public boolean sendMessage(AbstractSendMessage message) {
		// Refused while not connected, returning false. NUMBER_SEND counts successful sends of the
		// same message object.
		if (status.connectState != ConnectState.BLACKBOX_CONNECTED) {
			return false;
		}
		message.NUMBER_SEND++;
		AppServiceConnection.sendBBMessageToBlackBox(new BBMessageFromApp(message));
		return true;
	}

	/**
	 * Cancel message gửi và chưa nhận được phản hồi
	 * 
	 * @param messageType
	 */
	public void cancelMessage(BBMessageType messageType) {
		// Drops the posted runnable and marks the pending message answered, so its late reply is
		// ignored by onEvent and not dispatched.
		handler.removeCallbacksAndMessages(null);
		if (pendingMessage != null) {
			pendingMessage.isHasRecvMessage = true;
		}
	}

	/**
	 * Refused once the service reports STOP_SERVICE. Otherwise the single pingMessage wrapper is
	 * created on first use and re-wrapped afterwards.
	 */
	public boolean sendPingMessageToService(AbstractSendMessage message) {
		if (status.alertType == AlertType.STOP_SERVICE) {
			return false;
		}
		if (pingMessage == null) {
			pingMessage = new BBMessageFromApp(message);
		} else {
			pingMessage.setWrapMessage(message);
		}
		AppServiceConnection.sendBBMessageToBlackBox(pingMessage);
		return true;
	}

	/**
	 * Send message if have replied not send other message
	 * 
	 * @param message
	 */
	public void sendMessageHasRetry(AbstractSendMessage message) {
		if (message == null) {
			return;
		}
		this.handler.removeCallbacksAndMessages(null);
		pendingMessage = null; // cancel pending message
		message.isHasRecvMessage = false; // no receive message
		message.NUMBER_SEND = 0;
		// Any PING-typed message takes the ping path, whatever its class.
		if (message.getMessageType() == BBMessageType.PING) {
			sendPingHasRetry(message);
		} else {
			postMessage(message);
		}
	}

	private void postMessage(AbstractSendMessage message) {
		// Only messages with an awaited reply type occupy the pending slot. Others are posted but
		// are never matched in onEvent.
		if (message.getReceivedMessageType() != null) {
			pendingMessage = message; // set pending message
		}
		this.handler.post(new UpdateTimeoutRunnable(this, message));
	}

	public void sendPingHasRetry(AbstractSendMessage message) {
		pendingMessage = message; // set pending message
		handler.post(new PingTimeoutRunnable(this, message));
	}

	/**
	 * The pending slot is cleared only when the ping has a callback, and the error always reports
	 * PING as the type.
	 */
	public void onHandlePingTimeout(AbstractSendMessage message) {
		OnReceivedCallback callback = message.getOnReceivedCallback();
		if (callback != null) {
			if (!callback.isCancel(activity)) {
				callback.onError(activity, ReceivedCallbackErrorType.TIMEOUT, BBMessageType.PING);
			}
			pendingMessage = null;
		}
	}

	// xử lý message timeout
	public void onHandleTimeout(AbstractSendMessage message) {
		// Marking it answered makes onEvent drop a reply that comes after the timeout.
		message.isHasRecvMessage = true;	// cancel this message waiting receive
		OnReceivedCallback callback = message.getOnReceivedCallback();
		if (callback != null) {
			if (callback.isCancel(activity)) {
				return;
			}
			callback.onError(activity, ReceivedCallbackErrorType.TIMEOUT, message.getMessageType());
		} else {
			// With no callback, the timeout goes to the onTimeoutType hook, so subclasses can
			// react by type.
			onTimeoutType(message.getMessageType());
		}
	}

	/**
	 * Called when a message times out and has no received callback
	 * @param messageType message type
	 * @see #onHandleTimeout(AbstractSendMessage)
	 */
	protected void onTimeoutType(BBMessageType messageType) {
		// override here and handle your logic
	}

	/**
	 * send data from app to blackbox
	 * 
	 * @param value data
	 */
	public void sendValueFromApp(ValueFromApp value) {
		AppServiceConnection.sendValueFromApp(value);
	}

	public void onReceivedBBMessage(BBMessage message) {
		dispatchMessage(message);
	}

	protected void dispatchMessage(BBMessage message) {
		// ACK_BLACKBOX_TRIP and ACK_INFO are only passed on. BLACKBOX_RESET is handled and then
		// also falls through to onUnhandledMessage, like every type not listed.
		switch (message.messageType) {
			case ACK_START:
				doACKStart(message);
				break;
			case ACK_PING:
				doAckPing(message);
				break;
			case EVENT_INFO:
				doEventInfo(message);
				break;
			case EVENT_STATE_TRIP:
				doEventStateTrip(message);
				break;
			case ACK_BLACKBOX_TRIP:
				doAckBlackBoxTrip((AckBackBoxTrip7607) message.receivedData);
				break;
			case ACK_INFO:
				doAckInfo((AckInfo7602) message.receivedData);
				break;
			case BLACKBOX_RESET:
				doBlackBoxReset((BlackBoxReset7606) message.receivedData);
				// falls through
			default:
				onUnhandledMessage(message);
				break;
		}

	}

	/**
	 * not handler message
	 * 
	 * @param message
	 */
	protected void onUnhandledMessage(BBMessage message) {
		// override here and handled logic relate to message here

	}

	/**
	 * Stops with false at the first failing step: a wrong enterprise code goes to wrongXNCode,
	 * then the clock state is applied. A true result means both steps passed.
	 */
	public boolean doACKStart(BBMessage message) {
		ACKStart7600 ackS = (ACKStart7600) message.receivedData;
		if (!checkAckStart(ackS)) {
			return false;
		}
		if (!applyConnectClock(ackS)) {
			return false;
		}
		if (isEnableDeveloper()) {
			// Shown only in developer mode. With the default checkAckStart, only a correct-code
			// state gets this far.
			toastMessage((ackS.state == AckStartStatus.UNKNOWN ? "Sai mã xí nghiệp": "đúng mã xí nghiệp")
					+ "Tên mã xí nghiệp : " + ackS.xnCode
					+ "Biển số : " + ackS.plate
					+ "Tên lái xe : " + ackS.driverName
					+ "Mã bằng lái : " + ackS.driverCertificateId);
		}
		return true;
	}

	/**
	 * check ackStart not correctly xnCode
	 * @param ackS ackSstart
	 * @return true if ackStart correctly or otherwise
	 * @see #wrongXNCode(ACKStart7600)
	 */
	protected boolean checkAckStart(ACKStart7600 ackS) {
		if (ackS.state != AckStartStatus.CORRECTLY_XNCODE) {
			wrongXNCode(ackS);
			return false;
		}
		return true;
	}

	/**
	 * apply connected clock state from ack start
	 * @param ackS ack start message
	 * @return always true
	 */
	protected boolean applyConnectClock(ACKStart7600 ackS) {
		setConnectedClock(ackS.stateConnectClock);
		return true;
	}

	/**
	 * Each ping refreshes the cached ping, the user-on-clock state and the location before the
	 * clock check. The view update runs only while the ping reports a connected clock.
	 */
	public synchronized void doAckPing(BBMessage message) {
		ACKPing7601 ACKPing = (ACKPing7601) message.receivedData;
		ACKPing.time = message.getTime();

		updateBBPingMessage(ACKPing);

		updateCachedUserStatus(ACKPing);

		updateLocation(ACKPing);

		// A disconnected clock is applied only if it was connected before, and the view is not
		// updated for this ping.
		if (!ACKPing.isConnectedClock()) {
			if (isConnectedClock) {
				setConnectedClock(false);
			}
			return;
		}
		if (!isConnectedClock) {
			setConnectedClock(true);
		}
		doUpdateAckPingOnView(message);
	}

	/**
	 * check status connection clock
	 * @return true if clock connected or otherwise
	 */
	public boolean isConnectionClock() {
		// Requires both a connected Bluetooth link and a connected clock; either one alone gives
		// false.
		return getConnectState() == ConnectState.BLACKBOX_CONNECTED && isConnectedClock;
	}

	protected void setConnectedClock(boolean isConnectedClock) {
		this.isConnectedClock = isConnectedClock;
		updateConnectionClockState(isConnectedClock);
	}

	public void doEventStateTrip(BBMessage message) {
		EventStateTrip7605 eventState = (EventStateTrip7605) message.receivedData;
		// Trip events are forwarded only while the clock is connected, so the true passed below
		// always matches the event.
		if (!eventState.stateConnectedClock) {
			return;
		}
		doEventStateTripMessage(true, message);
	}

	public void doEventInfo(BBMessage message) {
		doEventInfoMessage(message);
	}

	public ConnectState getConnectState() {
		return status.connectState;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BBMessage message) {
		// Same matching as the single-update client. Only an unanswered pending message whose
		// awaited type equals the incoming type takes the callback path, and a message without a
		// callback still reaches onReceivedBBMessage.
		if (this.pendingMessage != null && this.pendingMessage.getReceivedMessageType() == message.getMessageType()) {
			if (pendingMessage.isHasRecvMessage) {
				return;
			}
			pendingMessage.isHasRecvMessage = true;
			this.handler.removeCallbacksAndMessages(null);	// no handle timeout receive message
			OnReceivedCallback callback = pendingMessage.getOnReceivedCallback();
			if (callback != null) {
				if (!callback.isCancel(activity)) {
					callback.onReceived(activity, message);
				}
				pendingMessage.setOnReceivedCallback(null);
				if (pendingMessage.getMessageType() == BBMessageType.PING) {
					pendingMessage = null;
				}
				return;
			}
		}
		onReceivedBBMessage(message);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BBStatus status) {
		// The whole stored status goes to updateBlackBoxStatus, but only when the alert type
		// changed. A repeated status causes no call.
		if (status.alertType != this.status.alertType) {
			this.status.alertType = status.alertType;
			updateBlackBoxStatus(this.status);
		}

		// The connection state is copied and reported only on change. This stored value is what
		// sendMessage and runWithActivityResume check.
		if (status.connectState != this.status.connectState) {
			this.status.connectState = status.connectState;
			updateBBLocalConnectionState(status.connectState);
		}
	}

	/**
	 * update status connect blackbox device
	 * @param state connect state
	 * @return always true
	 */
	public synchronized boolean updateBBLocalConnectionState(ConnectState state) {
		updateConnectionBBState(state);
		return true;
	}

	/**
	 * A ping whose latitude or longitude is exactly zero leaves both locations and their times
	 * unchanged.
	 */
	public void updateLocation(ACKPing7601 ACKPing) {
		// a zero latitude or longitude means no position from the blackbox
		if (ACKPing.latLng.latitude == 0d || ACKPing.latLng.longitude == 0d) {
			return;
		}
		pingLocation.setLatitude(ACKPing.latLng.latitude);
		pingLocation.setLongitude(ACKPing.latLng.longitude);
		// The low eight bits are read as 0 to 255 and converted from km/h to m/s with integer
		// division. For example, 200 gives 200*1000/3600 = 55, with the fraction dropped.
		pingLocation.setSpeed((ACKPing.speedGPS & 0x000000FF) * 1000 / 3600); // don vi m/s
		pingLocation.setAccuracy(0);
		pingLocation.setTime(ACKPing.time);
		// bestLocation is created on the first accepted fix and then overwritten field by field,
		// so it stays a separate object from pingLocation, which is reused on each ping.
		if (isBetterLocation(pingLocation, bestLocation)) {
			if (bestLocation == null) {
				bestLocation = new Location("BLACKBOX");
			}
			bestLocation.setLatitude(pingLocation.getLatitude());
			bestLocation.setLongitude(pingLocation.getLongitude());
			bestLocation.setSpeed(pingLocation.getSpeed());
			bestLocation.setTime(pingLocation.getTime());
			bestLocation.setAccuracy(0);
			updateLocationChanged(bestLocation);
		}
	}

	public long getLocationLastTime() {
		// Before any accepted fix, this is the scratch location's time: the construction time
		// until a ping with a position arrives, then that ping's time.
		return (bestLocation == null ? pingLocation : bestLocation).getTime();
	}

	/**
	 * @param ACKPing
	 *            ping message
	 * @return true if user on clock or otherwise
	 */
	public boolean updateCachedUserStatus(ACKPing7601 ACKPing) {
		// The user-on-clock state is passed to updateCaughtUserState on every ping, whether it
		// changed or not.
		boolean onClock = ACKPing.hasUserOnClock();
		updateCaughtUserState(onClock);
		return onClock;
	}

	public void reconnect() {
		doReconnect();
	}

	public void onHandleLoopTimer(int millis) {
		// The view gets the tick first. Only when it returns false is the shared CHECK_CONNECTION
		// value sent to the service.
		if (!doHandleLoopTimerOnView(millis)) {
			sendValueFromApp(checkConnectionMessage);
		}
	}

	/**
	 * you need override this method to invoke ping message to periodic
	 *
	 * @param millis
	 *            delay time
	 */
	@WorkerThread
	abstract public void onLoopTimer(int millis);

	/**
	 * Always true in this class.
	 */
	public boolean isEnable() {
		return true;
	}

}
