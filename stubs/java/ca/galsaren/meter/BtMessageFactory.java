// Stands for the Galsaren meter library's command builder; the meter's command bytes are not in
// this tree, so the CMD_* codes are the stand-in's own. Each command is a Utils.buildCommand
// frame handed to the meter, which BtMeterApplication plays.
package ca.galsaren.meter;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import ca.galsaren.meter.util.Utils;

public class BtMessageFactory {
    static final byte CMD_ENABLE = 0x01;
    static final byte CMD_DISABLE = 0x02;
    static final byte CMD_STATUS = 0x03;
    static final byte CMD_PRINT = 0x04;
    /** Text per print frame: a whole number of 24- and 16-column lines, under the 255-byte length. */
    private static final int PRINT_CHUNK = 240;

    public static void init(Context context) {
        BtMeterApplication.getAppInstance().attach(context);
    }

    public static void enableMeter() {
        send(CMD_ENABLE, new byte[0]);
    }

    public static void disableMeter() {
        send(CMD_DISABLE, new byte[0]);
    }

    public static void getMeterStatus() {
        send(CMD_STATUS, new byte[0]);
    }

    public static void printLargeBlock(String text) {
        for (String chunk : Utils.SplitIntoChunks(text, PRINT_CHUNK)) {
            send(CMD_PRINT, Utils.getTextBlock(chunk).getBytes(StandardCharsets.US_ASCII));
        }
    }

    private static void send(byte cmd, byte[] data) {
        BtMeterApplication.getAppInstance().receive(Utils.buildCommand(cmd, data));
    }
}
