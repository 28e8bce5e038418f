/*
 * Maps each meter state to the int code carried in the intent extra, read back through getValue.
 */
package ca.galsaren.meter.enums;

/**
 * The meter's state as it sends it in the ACTIVE_STATE extra of "galsaren.receivedMeterState".
 */
public enum MeterState {
    VACANT(0),
    HIRED(1),
    TIME_OFF(2);

    private final int value;

    MeterState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
