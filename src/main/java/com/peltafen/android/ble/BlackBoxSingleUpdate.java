/*
 * Connects a host that is not an Activity, through an OnSingleUpdateListener, to the blackbox
 * Bluetooth service: connect starts the loop worker and either starts BlackBoxService or tells the
 * running one to restart, and disconnect stops it. Messages go out through AppServiceConnection,
 * and replies and status changes come back as EventBus events on the main thread. A message sent
 * with retry becomes pendingMessage, and its runnable is posted on the handler. When the matching
 * reply arrives, onEvent clears the handler and passes the reply to the message's own callback, or
 * to the listener if the message has none. startService registers this object on the event bus and
 * stopService unregisters it, so events arrive only between connect and disconnect.
 */
package com.peltafen.android.ble;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.peltafen.android.ble.constant.AlertType;
import com.peltafen.android.ble.constant.BBStatus;
import com.peltafen.android.ble.constant.BBUtils;
import com.peltafen.android.ble.constant.ConnectState;
import com.peltafen.android.ble.constant.IConstant;
import com.peltafen.android.ble.constant.Log;
import com.peltafen.android.ble.constant.ReceivedCallbackErrorType;
import com.peltafen.android.ble.interf.OnKeepAlive;
import com.peltafen.android.ble.interf.OnReceivedCallback;
import com.peltafen.android.ble.interf.OnSingleUpdateListener;
import com.peltafen.android.ble.message.BBMessage;
import com.peltafen.android.ble.message.BBMessageType;
import com.peltafen.android.ble.message.recv.ACKPing7601;
import com.peltafen.android.ble.message.recv.ACKStart7600;
import com.peltafen.android.ble.message.recv.AckBackBoxTrip7607;
import com.peltafen.android.ble.message.recv.AckInfo7602;
import com.peltafen.android.ble.message.recv.BlackBoxReset7606;
import com.peltafen.android.ble.message.recv.EventInfo7603;
import com.peltafen.android.ble.message.recv.EventStateTrip7605;
import com.peltafen.android.ble.message.sent.AbstractSendMessage;
import com.peltafen.android.ble.message.sent.Ping6701;
import com.peltafen.android.ble.model.BBMessageFromApp;
import com.peltafen.android.ble.model.ValueFromApp;
import com.peltafen.android.ble.model.ValueFromAppKey;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BlackBoxSingleUpdate implements IConstant {

	/**
	 * Fallback ping interval in milliseconds, returned by getPingDelay while no keep-alive is set.
	 */
	public static final int PING_DELAY = 3000;

	protected Context context;
	/**
	 * Created with the no-argument constructor, so it runs posted runnables on the thread that
	 * built this object. removeCallbacksAndMessages(null) drops every runnable it holds at once,
	 * which means only one retried message can be waiting at a time.
	 */
	Handler handler;
	protected BBStatus status;

	/**
	 * One wrapper reused for every ping: sendPingMessage swaps the wrapped Ping6701 instead of
	 * building a new wrapper each time.
	 */
	protected BBMessageFromApp pingMessage;
	/**
	 * The sent message whose reply is awaited. onEvent compares its getReceivedMessageType with
	 * each incoming message, and its isHasRecvMessage flag marks it as answered, timed out or
	 * cancelled.
	 */
	private AbstractSendMessage pendingMessage;
	private OnKeepAlive keepAlive;
	private Intent serviceIntent;
	private SingleUpdateLoopHandler connectionWorker;

	private OnSingleUpdateListener listener;

	/**
	 * Starts in BLACKBOX_DISCONNECT until a BBStatus event reports otherwise. The default
	 * keep-alive and loop worker both get this instance so they can call back into it.
	 */
	public BlackBoxSingleUpdate(Context context, OnSingleUpdateListener listener) {
		this.context = context;
		this.listener = listener;
		status = new BBStatus();
		status.connectState = ConnectState.BLACKBOX_DISCONNECT;

		handler = new Handler();
		pingMessage = new BBMessageFromApp(new Ping6701());
		keepAlive = new SingleUpdateKeepAlive(this);
		connectionWorker = new SingleUpdateLoopHandler(this);
	}

	public void connect() {
		try {
			// The worker is restarted only when it is not already running. A stop comes first so
			// the start begins from a reset worker.
			if (connectionWorker != null && !connectionWorker.isRunning()) {
				connectionWorker.stop();
				// Blocks the calling thread for 200 ms between stop and start. An
				// InterruptedException or any failure here is only logged, and the service is
				// still started below.
				Thread.sleep(200);
				connectionWorker.start();
			}
		} catch (Exception e) {
			Log.e(e);
		}
		// The xn code comes from the listener each time, so a changed code reaches the service on
		// the next connect or reconnect.
		startService(listener.getXnCode());
	}
	
	public void reconnect() {
		if (status.connectState != ConnectState.BLACKBOX_CONNECTED) {
			connect();
		}
	}
	
	public void disconnect() {
		stopService();
	}
	
	/**
	 * If BlackBoxService is not running, it is started with the xn code and the listener's
	 * ServiceBundle as extras, which ServiceBundle(Intent) reads back. If it is running, only a
	 * RESTART_WORKING value carrying the code is sent.
	 */
	private void startService(String xnCode) {
		AppServiceConnection.eventBusRegister(this);
		if (!BBUtils.isMyServiceRunning(context, BlackBoxService.class)) {
			serviceIntent = new Intent(context.getApplicationContext(), BlackBoxService.class);
			serviceIntent.putExtra(ServiceBundle.XN_CODE, xnCode);
			serviceIntent.putExtra(ServiceBundle.BLACKBOX_SERVICE_BUNDLE_KEY, listener.getServiceBundle().getBundle());
			context.startService(serviceIntent);
			Log.d("startService với trạng thái service is Off");
		} else {
			Log.d("startService startWorking blackbox...........................");
			sendValueFromApp(new ValueFromApp(ValueFromAppKey.RESTART_WORKING, xnCode));
		}
	}

	/**
	 * STOP_SERVICE is sent before stopping, so a running service is told to stop even when this
	 * instance never started it and serviceIntent is still null.
	 */
	private void stopService() {
		Log.d("stopService blackbox...........................");
		sendValueFromApp(new ValueFromApp(ValueFromAppKey.STOP_SERVICE));
		if (serviceIntent != null) {
			context.stopService(serviceIntent);
		}
		AppServiceConnection.eventBusUnregister(this);
	}

	/**
	 * Send message to blackbox
	 * 
	 * @param message
	 * @return true if send message is succes or otherwise
	 */
	public boolean sendMessage(AbstractSendMessage message) {
		// Nothing is sent while not connected; the false result is the only signal. NUMBER_SEND
		// counts successful sends of this message object.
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
		// Clears every posted runnable and marks the pending message as answered. A late reply of
		// its awaited type is then dropped in onEvent instead of being dispatched.
		handler.removeCallbacksAndMessages(null);
		if (pendingMessage != null) {
			pendingMessage.isHasRecvMessage = true;
		}
	}

	public boolean sendPingMessage(Ping6701 ping) {
		if (status.alertType == AlertType.STOP_SERVICE) {
			return false;
		}
		// The wrapper can only be null if a subclass clears it, because the constructor always
		// creates one.
		if (pingMessage == null) {
			pingMessage = new BBMessageFromApp(ping);
		} else {
			pingMessage.setWrapMessage(ping);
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
		// Any earlier retried message is dropped, along with its posted runnable, before this one
		// takes over the single pending slot.
		handler.removeCallbacksAndMessages(null);
		pendingMessage = null; // cancel pending message
		message.isHasRecvMessage = false; // no receive message
		message.NUMBER_SEND = 0;
		// Both checks are needed for the cast. A PING-typed message that is not a Ping6701 goes
		// through postMessage like any other message.
		if (message.getMessageType() == BBMessageType.PING && message instanceof Ping6701) {
			sendPingHasRetry((Ping6701) message);
		} else {
			postMessage(message);
		}
	}

	private void postMessage(AbstractSendMessage message) {
		// Only messages that expect a reply type are tracked. Others are still posted, but onEvent
		// never matches them.
		if (message.getReceivedMessageType() != null) {
			pendingMessage = message; // set pending message
		}
		this.handler.post(new SingleUpdateSendRunnable(this, message));
	}

	public void sendPingHasRetry(Ping6701 ping) {
		pendingMessage = ping; // set pending message
		handler.post(new SingleUpdatePingRunnable(this, ping));
	}

	/**
	 * Clears the pending slot only when the ping carries a callback. A ping without one stays
	 * pending.
	 */
	void handlePingTimeout(Ping6701 message) {
		OnReceivedCallback callback = message.getOnReceivedCallback();
		if (callback != null) {
			if (!callback.isCancel(context)) {
				callback.onError(context, ReceivedCallbackErrorType.TIMEOUT, BBMessageType.PING);
			}
			pendingMessage = null;
		}
	}

	// xử lý message timeout
	void handleTimeout(AbstractSendMessage sendMessage) {
		// Marked answered first, so a reply that arrives after the timeout is dropped by onEvent.
		// pendingMessage itself is left set.
		sendMessage.isHasRecvMessage = true; // cancel this message waiting receive
		OnReceivedCallback callback = sendMessage.getOnReceivedCallback();
		if (callback != null) {
			if (callback.isCancel(context)) {
				return;
			}
			callback.onError(context, ReceivedCallbackErrorType.TIMEOUT, sendMessage.getMessageType());
		}
	}

	public void sendValueFromApp(ValueFromApp value) {
		AppServiceConnection.sendValueFromApp(value);
	}

	/**
	 * Routes an unmatched incoming message to the listener by type, casting receivedData to the
	 * payload class for that type. Types not listed are ignored.
	 */
	protected void dispatchMessage(BBMessage message) {
		switch (message.messageType) {
			case ACK_START:
				handleAckStart(message);
				break;
			case ACK_PING:
				handleAckPing(message);
				break;
			case EVENT_INFO:
				listener.doEventInfo(message.getTime(), (EventInfo7603) message.receivedData);
				break;
			case EVENT_STATE_TRIP:
				listener.doEventStateTrip(message.getTime(), (EventStateTrip7605) message.receivedData);
				break;
			case ACK_BLACKBOX_TRIP:
				listener.doAckBlackBoxTrip(message.getTime(), (AckBackBoxTrip7607) message.receivedData);
				break;
			case ACK_INFO:
				listener.doAckInfo(message.getTime(), (AckInfo7602) message.receivedData);
				break;
			case BLACKBOX_RESET:
				listener.doBlackBoxReset(message.getTime(), (BlackBoxReset7606) message.receivedData);
				break;
			default:
				break;
		}
	}

	private void handleAckStart(BBMessage message) {
		listener.doAckStart(message.getTime(), (ACKStart7600) message.receivedData);
	}

	private synchronized void handleAckPing(BBMessage message) {
		ACKPing7601 ACKPing = (ACKPing7601) message.receivedData;
		// The payload gets the envelope's time before the listener sees it, so the listener can
		// read it from either argument.
		ACKPing.time = message.getTime();
		listener.doAckPing(message.getTime(), ACKPing);
	}

	public ConnectState getConnectState() {
		return status.connectState;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BBMessage message) {
		// A reply counts for the pending message only when its type equals the awaited reply type.
		// Every other message goes straight to dispatchMessage.
		if (this.pendingMessage != null && this.pendingMessage.getReceivedMessageType() == message.getMessageType()) {
			if (pendingMessage.isHasRecvMessage) {
				return;
			}
			pendingMessage.isHasRecvMessage = true;
			// Removes the posted runnable so no timeout is reported for a message that has been
			// answered.
			this.handler.removeCallbacksAndMessages(null);		// no handle timeout receive message
			OnReceivedCallback callback = pendingMessage.getOnReceivedCallback();
			if (callback != null) {
				if (!callback.isCancel(context)) {
					callback.onReceived(context, message);
				}
				// The callback is detached so it can fire at most once. A ping also frees the
				// pending slot, and any message with a callback returns without being dispatched.
				pendingMessage.setOnReceivedCallback(null);
				if (pendingMessage.getMessageType() == BBMessageType.PING) {
					pendingMessage = null;
				}
				return;
			}
		}
		// Also reached when the pending message has no callback, so its reply goes to the listener
		// like any other message.
		dispatchMessage(message);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(AbstractSendMessage message) {
		listener.handleSentMessage(message);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BBStatus status) {
		// The stored status is updated field by field, and the listener is told only about fields
		// that changed. A repeated identical status does nothing.
		if (status.alertType != this.status.alertType) {
			this.status.alertType = status.alertType;
			Log.d("Trạng thái bluetooth: " + this.status.alertType);
			listener.onChangeBluetoothStatus(this.status.alertType);
		}

		if (status.connectState != this.status.connectState) {
			this.status.connectState = status.connectState;
			Log.d("Trạng thái kết nối: " + this.status.connectState);
			listener.onChangeConnectionStatus(this.status.connectState);
		}
	}

	public void enableBluetooth() {
		sendValueFromApp(new ValueFromApp(ValueFromAppKey.ENABLE_BLUETOOTH));
	}

	void notifyLoopTimer(int millis) {
		// notifyLoopTimer and getPingDelay both fall back safely when setOnKeepAlive(null) has
		// cleared the keep-alive.
		if (keepAlive == null) {
			return; // chưa khởi tạo
		}
		keepAlive.onLoopTimer(millis);
	}

	final int getPingDelay() {
		if (keepAlive == null) {
			return PING_DELAY;
		}
		return keepAlive.getDelayMillis();
	}

	public OnKeepAlive getOnKeepAlive() {
		return keepAlive;
	}

	/**
	 * Replaces the default SingleUpdateKeepAlive made in the constructor; from then on, loop ticks
	 * and the ping delay come from the new object.
	 */
	public void setOnKeepAlive(OnKeepAlive keepAlive) {
		this.keepAlive = keepAlive;
	}
}
