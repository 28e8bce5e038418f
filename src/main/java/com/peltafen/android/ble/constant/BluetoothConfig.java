/*
 * Holds a saved Bluetooth device config: MAC address, name, type and a register flag. toJson and
 * fromJson use the same four keys, so a string written by one can be read back by the other.
 * isEnable treats the config as set only when an address is present.
 */
package com.peltafen.android.ble.constant;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/** Cấu hình thiết bị bluetooth. */
public final class BluetoothConfig implements IConstant {
    //----------------------------------------------------------------------------------------------------------------------
    // CONSTANTS
    //----------------------------------------------------------------------------------------------------------------------
    private static final String ADDRESS_MAC_KEY = "addressMAC";
    private static final String NAME_KEY = "name";
    private static final String TYPE_KEY = "type";
    private static final String REGISTER_KEY = "register";

    //----------------------------------------------------------------------------------------------------------------------
    // ATTRIBUTES
    //----------------------------------------------------------------------------------------------------------------------
    public String addressMAC = "";
    public String name = "";
    public int type;
    public boolean isRegisterServer;

    // PUBLIC
    public final boolean isEnable() {
        // TextUtils.isEmpty is true for null or "", so a null address also counts as not enabled.
        return !TextUtils.isEmpty(addressMAC);
    }

    public final String toJson() {
        try {
            JSONObject paramObject = new JSONObject();
            paramObject.put(ADDRESS_MAC_KEY, addressMAC);
            paramObject.put(NAME_KEY, name);
            paramObject.put(TYPE_KEY, type);
            paramObject.put(REGISTER_KEY, isRegisterServer);
            // On JSONException the error is logged and "" is returned, and fromJson ignores "", so
            // no field changes.
            return paramObject.toString();
        } catch (JSONException e) {
            Log.d("BluetoothConfig", "toJson: ", e);
        }

        return "";
    }

    public final void fromJson(String json) {
        // Null or empty input leaves every field as it was.
        if (TextUtils.isEmpty(json)) return;
        try {
            JSONObject paramObject = new JSONObject(json);
            // The opt getters do not throw on missing keys: a missing address or name becomes "",
            // type becomes 0 and the register flag becomes false, so partial JSON resets the
            // fields it lacks. Malformed JSON throws in the constructor before any field is set,
            // so the old values stay.
            addressMAC = paramObject.optString(ADDRESS_MAC_KEY);
            name = paramObject.optString(NAME_KEY);
            type = paramObject.optInt(TYPE_KEY);
            isRegisterServer = paramObject.optBoolean(REGISTER_KEY);
        } catch (JSONException e) {
            Log.d("BluetoothConfig", "fromJson: ", e);
        }
    }
}
