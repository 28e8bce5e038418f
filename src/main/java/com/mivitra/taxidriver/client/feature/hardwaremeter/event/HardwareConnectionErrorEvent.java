/*
 * Immutable event with one flag, set at construction, that tells receivers which meter type lost
 * its link.
 */
package com.mivitra.taxidriver.client.feature.hardwaremeter.event;

/**
 * The meter link was lost; isPulsar tells the Bluetooth Pulsar meter from the Galsaren one.
 */
public class HardwareConnectionErrorEvent {
    private final boolean isPulsar;

    public HardwareConnectionErrorEvent(boolean isPulsar) {
        this.isPulsar = isPulsar;
    }

    public boolean isPulsar() {
        return isPulsar;
    }
}
