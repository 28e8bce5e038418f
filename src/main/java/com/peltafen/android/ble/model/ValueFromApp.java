package com.peltafen.android.ble.model;

import com.peltafen.android.ble.constant.IConstant;

/**
 * Store all values from Application. This values will
 * be processed into Service
 */
public class ValueFromApp implements IConstant {

    /**
     * The key to know which field of value should it assign
     * to
     */
    public ValueFromAppKey valueFromAppKey;

    /**
     * Untyped; the one-argument constructor leaves it null, so readers cast by key and check for
     * null.
     */
    public Object value;

    public ValueFromApp(ValueFromAppKey valueFromAppKey) {
        this.valueFromAppKey = valueFromAppKey;
    }

    public ValueFromApp(ValueFromAppKey valueFromAppKey, Object value) {
        this.valueFromAppKey = valueFromAppKey;
        this.value = value;
    }

}
