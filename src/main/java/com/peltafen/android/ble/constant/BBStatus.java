/*
 * Mutable holder pairing a device ConnectState with an AlertType flag set, defaulting to
 * HW_TURN_OFF and NONE. set copies both fields from another instance, so a shared object can be
 * updated in place.
 */
package com.peltafen.android.ble.constant;

/**
 * Trạng thái kết nối và loại cảnh báo.
 */
public final class BBStatus implements IConstant {
    //----------------------------------------------------------------------------------------------------------------------
    // ATTRIBUTES
    //----------------------------------------------------------------------------------------------------------------------
    /** Trạng thái kết nối của thiết bị. */
    public ConnectState connectState = ConnectState.HW_TURN_OFF;
    /**
     * alertType may hold several AlertType bits OR-ed together, because AlertTypeDef is declared
     * with flag = true.
     */
    public
    @AlertType.AlertTypeDef
    int alertType = AlertType.NONE;

    //----------------------------------------------------------------------------------------------------------------------
    // CONSTRUCTOR
    //----------------------------------------------------------------------------------------------------------------------
    public BBStatus() {
    }

    public BBStatus(ConnectState connectState) {
        this.connectState = connectState;
    }

    public BBStatus(ConnectState connectState, @AlertType.AlertTypeDef int alertType) {
        this.connectState = connectState;
        this.alertType = alertType;
    }

    // PUBLIC

    public final void set(BBStatus status) {
        // status must be non-null. Both fields are an enum and an int, so later changes to status
        // do not reach this object.
        connectState = status.connectState;
        alertType = status.alertType;
    }
}
