/*
 * Maps each printer state to its int code in the extra; getValue gives the code to compare with a
 * received value.
 */
package ca.galsaren.meter.enums;

/**
 * The meter printer's state as it sends it in the PRINTER_STATUS extra. None is 0, so a missing
 * extra matches no status.
 */
public enum PrinterStatus {
    UNAVAILABLE(1),
    BUSY(2),
    READY(3);

    private final int value;

    PrinterStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
