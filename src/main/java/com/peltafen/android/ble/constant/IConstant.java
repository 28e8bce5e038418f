package com.peltafen.android.ble.constant;

/**
 * <p> Interface hằng số xuyên suốt ứng dụng.
 */
@SuppressWarnings("JavaDoc")
public interface IConstant {
}
