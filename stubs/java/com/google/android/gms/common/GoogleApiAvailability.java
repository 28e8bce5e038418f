// Stands for the check for the Play services app; the stand-ins in stubs/ are that app, so it is there.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /**
     * The context is ignored and SUCCESS comes back on every device, where the real check can
     * report the services app missing or out of date.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
