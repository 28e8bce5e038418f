/*
 * Thin static wrappers that pass each tag and message straight to android.util.Log at debug, info
 * or error level, keeping no state.
 */
package com.mivitra.taxidriver.library.util;

/**
 * The app's log calls, handed to android.util.Log.
 */
public final class Log {

    private Log() {
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
