/*
 * Defines app type int codes, NONE or CLOCK, and AppTypeDef lets lint check them.
 */
package com.peltafen.android.ble.constant;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * App style
 */
public class AppType {
    public static final int NONE = 0;
    public static final int CLOCK = 1;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NONE, CLOCK})
    public @interface AppTypeDef {
    }
}
