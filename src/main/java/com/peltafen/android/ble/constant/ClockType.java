/*
 * Enumerates clock makers, each carrying string resource ids for a display name and a description.
 */
package com.peltafen.android.ble.constant;

import android.support.annotation.StringRes;

import com.peltafen.android.bable.R;

/**
 * Hãng đồng hồ.
 */
@SuppressWarnings({"unused", "JavaDoc"})
public enum ClockType {
    // name and desc hold resource ids, not text; they need a Context to be resolved into strings.
    BINH_ANH(R.string.setting_clock_peltafen, R.string.setting_clock_peltafen_desc),
    NOT_BINH_ANH(R.string.setting_clock_not_peltafen, R.string.setting_clock_not_peltafen_desc);

    public
    @StringRes
    int name;
    public
    @StringRes int desc;

    ClockType(@StringRes int name, @StringRes int desc) {
        this.name = name;
        this.desc = desc;
    }
}
