/*
 * Single method returning a String log form of the implementer.
 */
package com.peltafen.android.ble.message;

public interface ILog {
    String toLog();
}
