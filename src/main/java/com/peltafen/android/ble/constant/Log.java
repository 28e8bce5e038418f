/*
 * Static logging for the black-box code. Every method writes under the one tag: errors at error
 * level, and both plain and traffic (bb) messages at debug level, so those two differ only by call
 * site.
 */
package com.peltafen.android.ble.constant;

import com.peltafen.android.ble.message.BBMessage;

/**
 * The black-box library's log, under one tag. Messages may be null (e.g. a Throwable's message).
 */
public final class Log {

    private static final String TAG = "BlackBox";

    private Log() {
    }

    public static void d(String message) {
        // String.valueOf turns a null message into the text "null" before it reaches
        // android.util.Log.
        android.util.Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        android.util.Log.e(TAG, String.valueOf(message));
    }

    public static void e(String message, Throwable throwable) {
        android.util.Log.e(TAG, String.valueOf(message), throwable);
    }

    public static void e(Class<?> source, String message) {
        // A null source throws NullPointerException, while a null message prints as null.
        android.util.Log.e(TAG, source.getSimpleName() + ": " + message);
    }

    public static void e(Throwable throwable) {
        // The throwable itself must not be null.
        android.util.Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    /** Traffic with the black box (send thread, frames). */
    public static void bb(String message) {
        android.util.Log.d(TAG, String.valueOf(message));
    }

    public static void bb(String message, Throwable throwable) {
        android.util.Log.d(TAG, String.valueOf(message), throwable);
    }

    /** The message can be null when the frame did not parse. */
    public static void logReceivedBBMessage(BBMessage message) {
        bb("Received: " + message);
    }
}
