/*
 * Two static helpers, one that trims an app identifier and one that checks for a connected
 * network.
 */
package com.mivitra.analytics.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Util {

    /**
     * The identifier without surrounding blanks; null when nothing is left.
     */
    public static String sanitizeAppIdentifier(String appIdentifier) {
        // e.g. "  abc " gives "abc", while "   " or null gives null.
        if (appIdentifier == null || appIdentifier.trim().isEmpty()) {
            return null;
        }
        return appIdentifier.trim();
    }

    public static boolean isConnectedToNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // When there is no active network the manager returns null, which is read here as not
        // connected.
        return network != null && network.isConnected();
    }
}
