/*
 * Callbacks that a black box client implements to receive location, ping, status, connection,
 * clock and decoded-message updates, and through which it supplies the XN code, a developer-mode
 * flag and the ServiceBundle. Some messages arrive as typed ack objects and others as the
 * BBMessage wrapper, whose receivedData holds the decoded payload.
 */
package com.peltafen.android.ble.interf;

import android.location.Location;
import android.support.annotation.Nullable;

import com.peltafen.android.ble.ServiceBundle;
import com.peltafen.android.ble.constant.BBStatus;
import com.peltafen.android.ble.constant.ConnectState;
import com.peltafen.android.ble.message.BBMessage;
import com.peltafen.android.ble.message.recv.ACKPing7601;
import com.peltafen.android.ble.message.recv.ACKStart7600;
import com.peltafen.android.ble.message.recv.AckBackBoxTrip7607;
import com.peltafen.android.ble.message.recv.AckInfo7602;
import com.peltafen.android.ble.message.recv.BlackBoxReset7606;

public interface IBlackBoxUpdateAdapter {

    public boolean doHandleLoopTimerOnView(int timer);

    public void updateLocationChanged(Location location);

    public void updateBBPingMessage(ACKPing7601 value);

    /**
     * T is unbounded, so callers may pass any object as the message.
     */
    public <T> void toastMessage(final T message);

    public void updateCaughtUserState(boolean caughtTrip);

    public void updateBlackBoxStatus(BBStatus bbState);

    public boolean updateConnectionBBState(ConnectState connectionState);

    public void updateConnectionClockState(boolean connected);

    public void doReconnect();

    public void doEventInfoMessage(BBMessage bbMessage);

    public void doUpdateAckPingOnView(BBMessage bbMessage);

    public void doEventStateTripMessage(boolean hasTrip, BBMessage bbMessage);

    public boolean isBetterLocation(Location location, Location currentBestLocation);

    public void wrongXNCode(ACKStart7600 ackStart);

    /**
     * A null reset message is allowed, so implementations must check before use.
     */
    public void doBlackBoxReset(@Nullable BlackBoxReset7606 bbReset);

    public void doAckBlackBoxTrip(AckBackBoxTrip7607 ackBackBoxTrip);

    public void doAckInfo(AckInfo7602 ackInfo);

    public String getXnCode();

    public boolean isEnableDeveloper();

    ServiceBundle getServiceBundle();
}
