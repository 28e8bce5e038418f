/*
 * Lists app states by customer status as plain int codes, not flags, and toLog gives each a
 * Vietnamese label for logging.
 */
package com.peltafen.android.ble.constant;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AppState {
    public static final int NONE = 0;
    public static final int HAS_CUSTOMER = 1;
    public static final int HAS_CUSTOMER_STOP_WAIT = 2;
    public static final int NO_CUSTOMER = 3;


    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NONE, HAS_CUSTOMER, HAS_CUSTOMER_STOP_WAIT, NO_CUSTOMER})
    public @interface AppStateDef {
    }

    /**
     * Any value other than the three customer states, NONE included, falls through to the "Mặc
     * định" label.
     */
    public static String toLog(@AppStateDef int state) {
        return state == HAS_CUSTOMER ? "Có khách" : state == HAS_CUSTOMER_STOP_WAIT ? "Có khách dừng chờ" : state == NO_CUSTOMER ? "Không khách" : "Mặc định";
    }
}
