/*
 * Static helpers for the Bluetooth layer: shared time and coordinate formats, and reflective calls
 * to BluetoothDevice createBond and removeBond and to BluetoothGatt refresh. It also finds a
 * method by its MethodMask annotation, checks whether a service is running, and offers small bit
 * and boolean helpers. The reflective calls catch every exception and only log it, so callers get
 * no error signal except the false result of refreshDeviceCache.
 */
package com.peltafen.android.ble.constant;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.peltafen.android.serializer.annotation.MethodMask;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * <p> Tiện ích ứng dụng.
 */
public final class BBUtils {
    //----------------------------------------------------------------------------------------------------------------------
    // CONSTANTS
    //----------------------------------------------------------------------------------------------------------------------
    public static final SimpleDateFormat mDateFormat = new SimpleDateFormat("H:m:ss.SSS", Locale.getDefault());
    /** Format ngày giờ chuẩn cho toàn ứng dụng. */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-d H:m:ss.SSS", Locale.getDefault());
    /**
     * The "#.######" pattern keeps at most six decimal places and drops trailing zeros, so 21.0285
     * prints as 21.0285 and 105.85421234 prints as 105.854212.
     */
    public static final DecimalFormat mLatLngFormat = new DecimalFormat("#.######");

    //----------------------------------------------------------------------------------------------------------------------
    // STATIC METHODS
    //----------------------------------------------------------------------------------------------------------------------
    /**
     * Chuẩn ngày giờ cho toàn ứng dụng.
     */
    public static SimpleDateFormat getDateFormat() {
        // In this pattern the day, hour and minute are not zero-padded, while month, seconds and
        // milliseconds are.
        return dateTimeFormat;
    }

    // PUBLIC METHODS

    public static void pairBluetoothDevice(BluetoothDevice device) {
        try {
            Class<?> classBluetooth = BluetoothDevice.class;
            // getMethod finds the public no-argument createBond, and invoke starts bonding. Any
            // failure, such as a missing method or a null device, is caught, and only its message
            // is logged.
            Method methodCreateBond = classBluetooth.getMethod("createBond");
            methodCreateBond.invoke(device);
        } catch (Exception e) {
            Log.d("pairBluetoothDevice", String.valueOf(e.getMessage()));
        }
    }

    public static void unpairBluetoothDevice(BluetoothDevice device) {
        try {
            Class<?> classBluetooth = BluetoothDevice.class;
            // Same reflective pattern as pairing, but calls removeBond to drop the bond.
            Method removeBondMethod = classBluetooth.getMethod("removeBond");
            removeBondMethod.invoke(device);
        } catch (Exception e) {
            Log.d("unpairBluetoothDevice", String.valueOf(e.getMessage()));
        }
    }

    /**
     * <p>Xóa cache của {@link BluetoothGatt} qua hàm ẩn refresh.</p>
     */
    @SuppressWarnings("JavaReflectionMemberAccess")
    public static boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            final Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                // The result is the boolean that refresh returns. Any exception, including one
                // from a null gatt, ends in the final false.
                return (boolean) refresh.invoke(gatt);
            }
        } catch (Exception localException) {
            Log.d("refreshDeviceCache", "Lỗi xảy ra khi refresh thiết bị bluetooth BLE");
        }
        return false;
    }

    public static String formatDate(Object date) {
        try {
            // DateFormat.format(Object) accepts a Date or a Number of milliseconds and prints a
            // time such as 9:7:05.042. Any other type throws, and the method returns "#".
            return mDateFormat.format(date);
        } catch (Exception ignored) {
            return "#";
        }
    }

    public static String formatLatlng(LatLng latlng) {
        if (latlng == null) {
            // A null position gives the placeholder "[#_#]". Otherwise, for example, 21.0285 and
            // 105.8542 give "[21.0285_105.8542]".
            return "[#_#]";
        }

        try {
            return "[" + mLatLngFormat.format(latlng.latitude) + "_" + mLatLngFormat.format(latlng.longitude) + "]";
        } catch (Exception ignored) {
            return "[#_#]";
        }
    }

    // UTILS
    @Nullable
    public static Method getMethod(@NonNull Class<?> clazz, @NonNull String methodMask) {
        // getDeclaredMethods returns only methods declared in clazz itself, of any visibility, not
        // inherited ones. The first method whose MethodMask value matches is returned, and because
        // the array order is unspecified, duplicate masks give no fixed winner. If nothing
        // matches, the result is null.
        final Method[] methods = clazz.getDeclaredMethods();
        MethodMask methodAnnotation;
        for (Method method : methods) {
            methodAnnotation = method.getAnnotation(MethodMask.class);
            if (methodAnnotation != null && methodAnnotation.value().equals(methodMask)) {
                return method;
            }
        }

        return null;
    }

    /**
     * Check service có đang chạy hay không
     *
     * @param serviceClass - ten class
     * @return true - nếu đang chạy
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        // If the ActivityManager is null the method answers false.
        // getRunningServices(Integer.MAX_VALUE) asks for every running service, which is then
        // matched by fully qualified class name.
        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEnableBluetooth(Activity activity) {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    public static int getStateClock(int clockState) {
        // Keeps only bits 0 and 1 of clockState, which is the same as clockState & 3. For example,
        // 6 (binary 110) gives 0 + 2 = 2, and 7 gives 3.
        return (clockState & 1) + (((clockState >> 1) & 1) << 1);
    }

    public static boolean isEquals(boolean b1, boolean b2) {
        // True when both values match, the same as b1 == b2. For example, false and false give
        // true.
        return (b1 && b2) || (!b1 && !b2);
    }
}
