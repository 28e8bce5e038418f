/*
 * Source-retained marker annotation with no members, discarded at compile time.
 */
package com.peltafen.android.ble.bluetooth;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface BluetoothConnection$ScanType$ScanTypeDef {}
