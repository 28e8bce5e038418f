/*
 * Checks whether the app may use location and reports what is missing. check collects the missing
 * requirements and, if there are any, hands them to a Callback and returns false.
 * checkWithDefaultDialogs supplies a RequirementsCallback that opens the request screen.
 * hasAnyLocationPermission feeds check, while isProviderEnabled separately reports whether device
 * location is switched on.
 */
package com.mivitra.taxidriver.library.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.common.base.Preconditions;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class SystemRequirements {

    public interface Callback {
        /**
         * Called when there are requirements that are missing. Requirements can be displayed and fixed
         * using {@link SystemRequirements} or a custom implementation.
         */
        public void onRequirementsMissing(EnumSet<Requirement> requirements);
    }

    public static boolean check(Context context, Callback callback) {
        Preconditions.checkNotNull(callback, "callback == null");

        Set<Requirement> missingRequirements = new HashSet<>();
        if (!hasAnyLocationPermission(context)) {
            // Below API 23 (Android 6.0) runtime permission requests are not available, so a
            // missing permission is not reported and check returns true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                missingRequirements.add(Requirement.LOCATION_PERMISSION);
            }
        }

        if (!missingRequirements.isEmpty()) {
            // EnumSet.copyOf needs a non-empty collection when given a plain Set, which the
            // isEmpty test guarantees.
            callback.onRequirementsMissing(EnumSet.copyOf(missingRequirements));
            return false;
        }
        return true;
    }

    public static boolean checkWithDefaultDialogs(Activity activity, RequirementsCallback.onRequestPermissionsResult listener) {
        // Each call builds a fresh RequirementsCallback, and its listener replaces the static one
        // shared by all instances.
        return check(activity, new RequirementsCallback().setActivity(activity).setListener(listener));
    }

    public static boolean isProviderEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Starting from off means a missing setting counts as disabled; only sensors-only and
            // high-accuracy modes count as enabled, so battery-saving mode returns false.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY || locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } else {
            // Before KitKat the allowed-providers string lists the enabled providers; null or
            // empty means none.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    public static boolean hasAnyLocationPermission(Context context) {
        int fineLocationPermission = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        int coarsePermission = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Either fine or coarse access is enough.
        return fineLocationPermission == PackageManager.PERMISSION_GRANTED ||
                coarsePermission == PackageManager.PERMISSION_GRANTED;
    }

    enum Requirement {
        LOCATION_PERMISSION,
    }
}
