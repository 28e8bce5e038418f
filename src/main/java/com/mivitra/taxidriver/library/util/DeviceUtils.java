/*
 * Static queries about the device and the app's own processes, each made through a Context: the
 * Android id from secure settings, whether the app's main process is in the foreground, whether
 * the keyguard is locked, and whether a service class is running. No state is kept between calls.
 */
package com.mivitra.taxidriver.library.util;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.provider.Settings;

import java.util.List;

/**
 * Facts about the device and this app's processes.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * The device's Android id, sent to the server as "ime".
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * True while this app's process runs in the foreground.
     */
    public static boolean isAppVisible(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which counts as not visible.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only a process named exactly as the package can match, so a process whose name
                // adds a suffix to the package never counts.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.processName.equals(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isDeviceLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardLocked();
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares class names only; Integer.MAX_VALUE asks for the whole list rather than a
        // capped count.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
