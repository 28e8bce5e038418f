/*
 * Keeps settings in one private SharedPreferences file: a Bluetooth configuration stored as a JSON
 * string and an alert type stored as an int. Every accessor goes through getSharedPreferences,
 * which opens the file on first use and then reuses the static instance.
 */
package com.peltafen.android.ble;

import android.content.Context;
import android.content.SharedPreferences;

import com.peltafen.android.ble.constant.AlertType;
import com.peltafen.android.ble.constant.BluetoothConfig;
import com.peltafen.android.ble.constant.IConstant;

public class SharedCacheService implements IConstant {

  private static final String prefsName   = "PREFS_STAXI_SERVICE";

  protected static final String bluetoothConfigKey    = "BLUETOOTH_CONFIG";
  protected static final String blackboxConnectionTypeKey = "BLACKBOX_CONNECTION_TYPE";
  protected static final String alertTypeKey = "ALERT_TYPE";

  /**
   * Static and set only once, so only the Context of the first call is used to open the file.
   */
  protected static SharedPreferences sharedPreferences;

  private static void initSharedPreferences(Context context) {
    if (sharedPreferences == null) {
      sharedPreferences = context.getSharedPreferences(prefsName,
          Context.MODE_PRIVATE);
    }
  }

  public static SharedPreferences getSharedPreferences(Context context) {
    initSharedPreferences(context);
    return sharedPreferences;
  }

  public static BluetoothConfig getBluetoothConfig(Context context) {
    final SharedPreferences prefs = getSharedPreferences(context);
    // With nothing saved, null is passed to fromJson, and the result depends on BluetoothConfig.
    String json = prefs.getString(bluetoothConfigKey, null);
    BluetoothConfig bluetoothConfig = new BluetoothConfig();
    bluetoothConfig.fromJson(json);

    return bluetoothConfig;
  }

  public static void setAlertType(Context context, int alertType){
    SharedPreferences prefs = getSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();

    editor.putInt(alertTypeKey,alertType);
    // apply writes to disk in the background, while the new value is visible to getAlertType at
    // once.
    editor.apply();
  }

  public static int getAlertType(Context context)
  {
    SharedPreferences prefs = getSharedPreferences(context);

    // Returns AlertType.NONE when no alert type has been saved.
    return prefs.getInt(alertTypeKey, AlertType.NONE);
  }

  public static void setBluetoothConfig(Context context,
      BluetoothConfig bluetoothConfig) {
    // A null config returns early and leaves the saved one in place.
    if (bluetoothConfig == null) {
      return;
    }
    SharedPreferences prefs = getSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    String json = bluetoothConfig.toJson();

    editor.putString(bluetoothConfigKey, json);
    editor.apply();
  }

}
