/*
 * Declares one handler for each decoded incoming message type, and each handler takes a long time
 * together with the typed payload. It also has hooks for Bluetooth and connection state changes
 * and for each outgoing AbstractSendMessage. Implementations supply the XN code and the
 * ServiceBundle.
 */
package com.peltafen.android.ble.interf;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltafen.android.ble.ServiceBundle;
import com.peltafen.android.ble.constant.ConnectState;
import com.peltafen.android.ble.message.recv.ACKPing7601;
import com.peltafen.android.ble.message.recv.ACKStart7600;
import com.peltafen.android.ble.message.recv.AckBackBoxTrip7607;
import com.peltafen.android.ble.message.recv.AckInfo7602;
import com.peltafen.android.ble.message.recv.BlackBoxReset7606;
import com.peltafen.android.ble.message.recv.EventInfo7603;
import com.peltafen.android.ble.message.recv.EventStateTrip7605;
import com.peltafen.android.ble.message.sent.AbstractSendMessage;

public interface OnSingleUpdateListener {

    public void doAckInfo(final long time, AckInfo7602 ackInfoMessage);

    public void doAckPing(final long time, @NonNull ACKPing7601 ackPing);

    public void doAckStart(final long time, @NonNull ACKStart7600 ackStart);

    public void doEventInfo(final long time, @NonNull EventInfo7603 eventInfo);

    public void doEventStateTrip(final long time, @NonNull EventStateTrip7605 eventStateTrip);

    /**
     * A null blackBoxReset is allowed, so implementations must check before use.
     */
    public void doBlackBoxReset(final long time, @Nullable BlackBoxReset7606 blackBoxReset);

    public void doAckBlackBoxTrip(final long time, AckBackBoxTrip7607 ackBackBoxTrip);

    /**
     * Bluetooth state arrives as a raw int rather than as a ConnectState.
     */
    public void onChangeBluetoothStatus(final int state);

    public void onChangeConnectionStatus(ConnectState connectionState);

    public void handleSentMessage(AbstractSendMessage abstractSendMessage);

    public String getXnCode();

    ServiceBundle getServiceBundle();
}
