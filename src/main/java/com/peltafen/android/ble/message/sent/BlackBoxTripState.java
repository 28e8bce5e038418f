package com.peltafen.android.ble.message.sent;

import android.renderscript.Element;

import com.peltafen.android.serializer.annotation.ClassMask;

/**
 * The value is sent from Smartphone -> Smartwatch
 */
@ClassMask(length = Element.DataType.SIGNED_8)
public enum BlackBoxTripState {

    /**
     * The serialized width comes from the ClassMask annotation on the enum.
     */
    NONE,

    START,

    STOP_WAIT,

    END;

}
