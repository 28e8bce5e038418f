/*
 * Status values read into ACKStart7600.state; ClassMask gives the length SIGNED_8.
 */
package com.peltafen.android.ble.message.recv;

import android.renderscript.Element;

import com.peltafen.android.serializer.annotation.ClassMask;

@ClassMask(length = Element.DataType.SIGNED_8)
public enum AckStartStatus {
    UNKNOWN,
    CORRECTLY_XNCODE
}
